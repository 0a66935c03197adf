/*
 * Holds the settings one setup carries: a token, an app key, a secret, a status callback, optional
 * service notification text and icon, and a map of modules keyed by name. The constructor is
 * package-private, so code outside the package gets an instance from ConfigurationBuilder. The
 * class also has a static decoder that undoes a two-key XOR over characters.
 */
package net.pelvevik.android.core;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

public final class Configuration {
    /**
     * Starts as an empty map, so getModules returns null only after setModules(null). getModules
     * returns this same map, not a copy.
     */
    private Map<String, Module> modules = new HashMap<>();
    private String secret;
    private String token;
    private String appKey;
    private StatusCallback statusCallback;
    private String serviceNotificationText;
    /**
     * Zero unless set; the builder sets it only together with non-null text.
     */
    private int serviceNotificationIcon;

    Configuration() {
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getToken() {
        return this.token;
    }

    public StatusCallback getStatusCallback() {
        return this.statusCallback;
    }

    public void setServiceNotificationText(String serviceNotificationText) {
        this.serviceNotificationText = serviceNotificationText;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setServiceNotificationIcon(int serviceNotificationIcon) {
        this.serviceNotificationIcon = serviceNotificationIcon;
    }

    public int getServiceNotificationIcon() {
        return this.serviceNotificationIcon;
    }

    public void setStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public String getSecret() {
        return this.secret;
    }

    public Map<String, Module> getModules() {
        return this.modules;
    }

    public String getServiceNotificationText() {
        return this.serviceNotificationText;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setModules(Map<String, Module> modules) {
        this.modules = modules;
    }

    // Reverses an XOR mask applied with two alternating keys, walking from the last character.
    public static String decode(Object encoded) {
        // A non-String argument throws ClassCastException, and null throws NullPointerException at
        // length().
        String text = (String) encoded;
        int length = text.length();
        char[] chars = new char[length];
        int index = length - 1;
        while (index >= 0) {
            char current = text.charAt(index);
            int previous = index - 1;
            // The last character and every second one before it are XORed with 0x2f, the rest with
            // 0xb. For length 3, indices 2 and 0 use 0x2f and index 1 uses 0xb, so the key pattern
            // is anchored at the string's end.
            chars[index] = (char) (current ^ 0x2f);
            // Reached only for odd lengths, once index 0 has been written. Even lengths end
            // instead when index drops to -1.
            if (previous < 0) {
                break;
            }
            index = previous - 1;
            chars[previous] = (char) (text.charAt(previous) ^ 0xb);
        }
        return new String(chars);
    }
}
