/*
 * Holds the URLs of one image keyed by pixel width in a sorted map, so a lookup can pick the best
 * fit for a wanted width. The Gson adapter reads a JSON object whose names are widths and writes
 * the map back in ascending width order.
 */
package co.selrania.android.orm.type;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * One image in several widths. In JSON (and in its column) it is an object of width in pixels to
 * URL, such as {"300": "https://…/a-300.jpg", "600": "https://…/a-600.jpg"}.
 */
@JsonAdapter(ImageSet.Adapter.class)
public class ImageSet {

    /**
     * A TreeMap keeps the widths sorted, which the ceiling and last-entry lookups in getUrl depend
     * on.
     */
    private final TreeMap<Integer, String> mUrls = new TreeMap<>();

    /**
     * The narrowest image at least widthPx wide, else the widest; -1 gives the widest.
     *
     * @return null when the set is empty
     */
    public String getUrl(int widthPx) {
        // With widths 300 and 600: 250 gives 300, 300 gives 300, 400 gives 600, 800 finds no
        // ceiling and falls back to 600, and -1 skips the ceiling to give 600.
        Map.Entry<Integer, String> entry = widthPx < 0 ? null : mUrls.ceilingEntry(widthPx);
        if (entry == null) {
            entry = mUrls.lastEntry();
        }
        return entry == null ? null : entry.getValue();
    }

    public boolean isEmpty() {
        return mUrls.isEmpty();
    }

    public int size() {
        return mUrls.size();
    }

    public static class Adapter extends TypeAdapter<ImageSet> {
        @Override
        public void write(JsonWriter out, ImageSet value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            for (Map.Entry<Integer, String> entry : value.mUrls.entrySet()) {
                out.name(entry.getKey().toString()).value(entry.getValue());
            }
            out.endObject();
        }

        @Override
        public ImageSet read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            ImageSet set = new ImageSet();
            in.beginObject();
            while (in.hasNext()) {
                // Names must be integers; a name such as "large" makes parseInt throw a
                // NumberFormatException. If a width appears twice, the later URL is the one kept.
                int width = Integer.parseInt(in.nextName());
                // A null URL is skipped, so that width gets no entry instead of mapping to null.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                } else {
                    set.mUrls.put(width, in.nextString());
                }
            }
            in.endObject();
            return set;
        }
    }
}
