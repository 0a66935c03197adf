/*
 * Supplies the Room type converters registered on AppDatabase. A List<String> is stored as one
 * text column by joining its elements with a separator and is restored by splitting that text, and
 * a BeaconType is stored by its constant name.
 */
package net.pelvevik.android.core.database;

import androidx.room.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.MonitoringInfo;

public final class DatabaseConverters {
	@TypeConverter
	public static List<String> fromString(String value) {
		// String.split on an empty string returns one empty element, so this branch keeps an empty
		// column from loading as a one-item list.
		if(value.isEmpty()) {
			return new ArrayList<String>();
		}
         // split treats the separator as a regular expression; wrapping the result in an ArrayList
         // gives a resizable list instead of the fixed-size Arrays.asList view.
         return new ArrayList<String>(Arrays.asList(value.split(MonitoringInfo.decode(""))));
    }

    @TypeConverter
    public static String fromArrayList(List<String> list) {
        // A null list is written as empty text, so after a save and load it comes back as an empty
        // list, not null.
        if(list == null || list.isEmpty()) {
        	return "";
        }

         StringBuilder res = new StringBuilder();
         for(String s: list){
             // Every element, including the last, is followed by a separator, so three elements
             // get three separators before the tail is cut.
             res.append(s).append(Beacon.decode(""));
         }
         final String joined = res.toString();
         if(joined.length() < 1) {
         	return "";
         }
         return joined.substring(0, joined.length()-1);
    }

	@TypeConverter
	public static String fromBeaconType(BeaconType type) {
		return type == null ? null : type.name();
	}

	@TypeConverter
	public static BeaconType toBeaconType(String name) {
		// valueOf throws IllegalArgumentException for a name with no matching constant, so
		// renaming a BeaconType constant makes rows stored under the old name fail to load.
		return name == null ? null : BeaconType.valueOf(name);
	}
}
