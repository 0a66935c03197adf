/*
 * Checks that DataProviders gives one instance per provider class, made on the first get and
 * created only once. The instance keeps the application context even when it is looked up through
 * a wrapper.
 */
package com.briterio.base.model.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProvidersTest {

    public static class CountingProvider extends DataProvider {
        int created;

        @Override
        public void onCreate(Context context) {
            super.onCreate(context);
            // Counts onCreate runs, so the test can show that a second get does not create the
            // provider again.
            created++;
        }
    }

    public static class OtherProvider extends DataProvider {
    }

    @Test
    public void oneInstancePerClassMadeOnFirstGetAndCreatedOnceWithTheAppContext() {
        Context app = RuntimeEnvironment.getApplication();
        CountingProvider provider = DataProviders.from(app).get(CountingProvider.class);

        // A lookup through a ContextWrapper around the app returns the same instance as a lookup
        // through the app itself.
        assertSame(provider, DataProviders.from(new ContextWrapper(app)).get(CountingProvider.class));
        assertEquals(1, provider.created);
        assertSame(app, provider.getContext());
        // A different class gets its own instance.
        assertNotSame(provider, DataProviders.from(app).get(OtherProvider.class));
    }
}
