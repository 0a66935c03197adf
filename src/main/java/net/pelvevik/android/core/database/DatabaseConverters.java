package net.pelvevik.android.core.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.MonitoringInfo;

public final class DatabaseConverters {
	public static List<String> fromString(String value) {
         return new ArrayList<String>(Arrays.asList(value.split(MonitoringInfo.decode(""))));
    }

    public static String fromArrayList(List<String> list) {
        if(list == null || list.isEmpty()) {
        	return "";
        }

         StringBuilder res = new StringBuilder();
         for(String s: list){
             res.append(s).append(Beacon.decode(""));
         }
         final String res2 = res.toString();
         if(res2.length() < 1) {
         	return "";
         }
         return res2.substring(0, res2.length()-1);
    }
}
