/*
 * Checks that strings put into Restring reach both views inflated through ViewPump and getString.
 * TranslatedActivity wraps its base context with Restring.wrapContext and replaces its
 * AppCompatDelegate with a ViewPumpAppCompatDelegate, so view creation passes through ViewPump.
 * The test initialises Restring and ViewPump with RewordInterceptor, puts an English app_name, and
 * creates a TextView whose text attribute points at that string.
 */
package dev.b3nedikt.restring;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.ViewPumpAppCompatDelegate;

import com.briterio.R;

import dev.b3nedikt.reword.RewordInterceptor;
import dev.b3nedikt.viewpump.ViewPump;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestringTest {

    /** Joins Restring and ViewPump as the app's activities do. */
    public static class TranslatedActivity extends AppCompatActivity {
        /**
         * Created on the first getDelegate call and reused afterwards, so every caller,
         * AppCompatActivity included, gets the same wrapping delegate.
         */
        private AppCompatDelegate delegate;

        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(Restring.wrapContext(base));
        }

        @Override
        public AppCompatDelegate getDelegate() {
            if (delegate == null) {
                delegate = new ViewPumpAppCompatDelegate(super.getDelegate(), this);
            }
            return delegate;
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // AppCompatActivity requires an AppCompat theme, so it is set before super.onCreate.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void stringsPutIntoRestringShowInInflatedViews() {
        Context app = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        // Initialisation and the string come before the activity is built, so its wrapped context
        // and delegate see them.
        Restring.init(app);
        ViewPump.init(RewordInterceptor.INSTANCE);
        Restring.putStrings(Locale.forLanguageTag("en"), Map.of("app_name", "Feestival"));

        TranslatedActivity activity = Robolectric.buildActivity(TranslatedActivity.class).setup().get();
        // Creating the view through the delegate with a @string text attribute runs it through the
        // interceptor, which must set the text from Restring.
        View view = activity.getDelegate().createView(null, "TextView", activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "@string/app_name").build());

        assertEquals("Feestival", ((TextView) view).getText().toString());
        assertEquals("Feestival", activity.getString(R.string.app_name));
    }
}
