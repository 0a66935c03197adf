/*
 * Wraps a date string from the API unchanged: the Gson adapter reads and writes it as a plain JSON
 * string, and toString gives back the same text. The nested ISO8601 helper turns such text into a
 * Calendar by first reducing its offset and fraction forms to the single pattern that
 * SimpleDateFormat parses.
 */
package co.selrania.android.orm.type;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * An ISO-8601 date as the API gives it, such as "2000-01-01T20:00:00+0100". It is read from and
 * written to JSON as that string, and stored in its column as that text.
 */
@JsonAdapter(ISO8601Date.Adapter.class)
public class ISO8601Date {

    private final String mValue;

    public ISO8601Date(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }

    public static class ISO8601 {
        /**
         * Takes the offset forms "+0100", "+01:00" and "Z", with or without fractional seconds.
         * The calendar is in the default time zone.
         *
         * @throws ParseException when the text is no such date
         */
        public static Calendar toCalendar(String iso8601) throws ParseException {
            // Normalises before parsing: "2000-01-01T19:00:00.123Z" becomes
            // "2000-01-01T19:00:00+0000", and a "+01:00" offset becomes "+0100", because the Z
            // pattern letter reads only the four-digit form.
            String text = iso8601.replaceFirst("Z$", "+0000")
                    .replaceFirst("\\.\\d+", "")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            Calendar calendar = Calendar.getInstance();
            // Locale.US keeps the parse independent of the device locale's digits and symbols; the
            // parsed instant is then shown in the calendar's default zone.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text));
            return calendar;
        }
    }

    public static class Adapter extends TypeAdapter<ISO8601Date> {
        @Override
        public void write(JsonWriter out, ISO8601Date value) throws IOException {
            out.value(value == null ? null : value.mValue);
        }

        @Override
        public ISO8601Date read(JsonReader in) throws IOException {
            // A JSON null is consumed and read as a null date, because nextString would fail on
            // it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new ISO8601Date(in.nextString());
        }
    }
}
