/*
 * Immutable session record of a revision, active and valid flags and a start time. toString writes
 * it as four separated fields and fromString reads them back, returning null for a null input or
 * one that does not split into exactly four parts.
 */
package net.pelvevik.android.core;

import net.pelvevik.android.core.modules.MonitoringInfo;

/**
 * Session state that is stored as a delimited string.
 */
public final class SessionInfo {
    private final int revision;
    private final boolean active;
    private final boolean valid;
    private final long startTime;

    public int getRevision() {
        return revision;
    }

    public SessionInfo(int revision, boolean active, boolean valid, long startTime) {
        this.revision = revision;
        this.active = active;
        this.valid = valid;
        this.startTime = startTime;
    }

    public boolean isActive() {
        return active;
    }

    public static SessionInfo fromString(String value) {
        // Decode from a string
        if (value == null) {
            return null;
        }

        // split takes a regular expression and drops trailing empty parts, so a value whose last
        // field is empty gives three parts and null. Parts 3, TRUE, x, 42 give revision 3, active
        // true, valid false and startTime 42; a non-numeric revision or start time throws
        // NumberFormatException.
        final String[] values = value.split(MonitoringInfo.decode(""));
        if (values.length == 4) {
            return new SessionInfo(
                    Integer.parseInt(values[0]),
                    Boolean.parseBoolean(values[1]),
                    Boolean.parseBoolean(values[2]),
                    Long.parseLong(values[3]));
        }

        return null;
    }

    public boolean isValid() {
        return valid;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // Convert to a string
        return revision +
                Location.decode("") +
                active +
                MonitoringInfo.decode("") +
                valid +
                Location.decode("") +
                startTime;
    }

    // Decodes an encoded string constant.
    public static String decode(Object o) {
        // Same backwards XOR walk as Location.decode, except that the last character and every
        // second one before it use 0x60 instead of 0x7d.
        String s = (String) o;
        int length = s.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char current = s.charAt(i);
            int next = i - 1;
            chars[i] = (char) (current ^ 0x60);
            if (next < 0) {
                break;
            }
            i = next - 1;
            chars[next] = (char) (s.charAt(next) ^ 0x34);
        }
        return new String(chars);
    }
}
