/*
 * Collects configuration values through chained setters and copies them into a new Configuration
 * in build. The module map is handed over as the same instance. Modules added after build
 * therefore also appear in every Configuration already built from this builder, and all of them
 * share one map. The class has its own copy of the XOR decoder, with different keys.
 */
package net.pelvevik.android.core;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

public final class ConfigurationBuilder {
    private String token;
    private String appKey;
    private String secret;
    private String serviceNotificationText;
    private int serviceNotificationIcon;
    private StatusCallback statusCallback;

    /**
     * Keyed by module name, so adding two modules with the same name keeps only the later one.
     */
    private final Map<String, Module> modules = new HashMap<>();

    public ConfigurationBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public Configuration build() {
        Configuration configuration = new Configuration();
        configuration.setAppKey(this.appKey);
        configuration.setToken(this.token);
        configuration.setSecret(this.secret);
        configuration.setStatusCallback(this.statusCallback);
        // Text and icon are copied only together and only when text is non-null. An icon given
        // with null text is dropped, and the Configuration keeps icon 0.
        if (this.serviceNotificationText != null) {
            configuration.setServiceNotificationText(this.serviceNotificationText);
            configuration.setServiceNotificationIcon(this.serviceNotificationIcon);
        }
        configuration.setModules(this.modules);
        return configuration;
    }

    public ConfigurationBuilder addModule(Module module) {
        // getName() is called directly, so a null module throws NullPointerException.
        this.modules.put(module.getName(), module);
        return this;
    }

    public ConfigurationBuilder withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public ConfigurationBuilder withServiceNotificationInfo(String text, int icon) {
        this.serviceNotificationText = text;
        this.serviceNotificationIcon = icon;
        return this;
    }

    public ConfigurationBuilder withSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public ConfigurationBuilder withStatusCallback(StatusCallback callback) {
        this.statusCallback = callback;
        return this;
    }

    // Reverses an XOR mask applied with two alternating keys, walking from the last character.
    public static String decode(Object encoded) {
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int previous = index - 1;
            // This is the same walk as Configuration.decode, but it uses 0x12 at the last index
            // and every second one before it, and 0x44 at the others. For length 2, index 1 uses
            // 0x12 and index 0 uses 0x44.
            chars[index] = (char) (current ^ 0x12);
            if (previous < 0) {
                break;
            }
            index = previous - 1;
            chars[previous] = (char) (text.charAt(previous) ^ 0x44);
        }
        return new String(chars);
    }

    // The cloud client's name for decode.
    public static String version1(String encoded) {
        // Passes straight through, so results and exceptions match decode exactly.
        return decode(encoded);
    }
}
