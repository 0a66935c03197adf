/*
 * Checks the corrections FirebaseAnalyticsLimitationsUtil applies. Event names lose the prefixes
 * google_ and ga_ (repeatedly), leading digits and non-alphanumeric characters, and become null
 * when nothing is left. Parameter keys are cleaned the same way, and values are cut to 100
 * characters.
 */
package co.selrania.android.analytics.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class FirebaseAnalyticsLimitationsUtilTest {
    private final FirebaseAnalyticsLimitationsUtil util = FirebaseAnalyticsLimitationsUtil.INSTANCE;

    @Test
    public void eventNamesAreCorrectedUntilTheyPassTheRules() {
        assertEquals("ab", util.correctEventName("google_1ab"));
        assertEquals("x", util.correctEventName("ga_ga_x"));
        assertEquals("artistselected", util.correctEventName("artist selected!"));
        assertNull(util.correctEventName("__"));
    }

    @Test
    public void parameterKeysAndValuesAreCut() {
        Map<String, String> corrected = util.correctParameters(
                Collections.singletonMap("firebase_artist-name", "x".repeat(120)));
        // The 120-character value comes back as its first 100 characters, and the key loses its
        // firebase_ prefix and hyphen.
        assertEquals(Collections.singletonMap("artistname", "x".repeat(100)), corrected);
    }
}
