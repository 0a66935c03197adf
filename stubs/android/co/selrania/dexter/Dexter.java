// Stand-in for the maker's Dexter debug monitor (co.selrania.dexter), which can't be had: keeps
// each plugin's configuration; the network monitor plugin is DexterOkHttp3Adapter.
package co.selrania.dexter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Dexter {

    private static final Map<String, HashMap<String, Object>> CONFIGURATIONS = new ConcurrentHashMap<>();

    private Dexter() {
    }

    public static void configure(String pluginId, HashMap<String, Object> configuration) {
        CONFIGURATIONS.put(pluginId, configuration);
    }
}
