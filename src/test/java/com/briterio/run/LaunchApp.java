/*
 * Runs the app from its launcher activity, the way a person would start it, and captures the
 * screen it ends on. The activity variable in launch always holds the activity currently on top.
 * waitAndFollow moves it along: it lets the clock run, then builds each activity whose start was
 * recorded. passIntake taps through the first-run pages when a later run is requested, and print
 * dumps the final activity's views and draws it into a PNG. The class-level settings fix a 360×640
 * dp xhdpi screen and use native graphics, so that drawing produces real pixels.
 */
package com.briterio.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as its host does: Robolectric creates the Application named in the manifest, the
 * launcher activity starts, the main looper and clock run on for -Drun.wait milliseconds (past the
 * splash timer) and until the splash has handed over, then an optional -Drun.uri is handed to the
 * app's router (CoreApp.open), and the views named in -Drun.tap (id names, comma-separated) are tapped in turn
 * on the activity on top, the clock running on after each. With
 * -Drun.later=true the first run's intake pages are passed as a user does (terms accepted, location
 * allowed with -Drun.grant=true, else skipped) and the launcher starts again: a later run. Prints the
 * view tree and the visible text of the activity on top and writes target/screen/{view-tree.txt,screen.png}.
 * Not matched by Surefire's includes: the start command runs it through Main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        // Null when the manifest declares no MAIN/LAUNCHER activity, which is reported as an
        // assertion failure.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        System.out.println("Launcher activity: " + cls.getName());
        // Permissions are granted before the activity is built, so it sees them from its first
        // lifecycle call.
        if (Boolean.getBoolean("run.grant")) {
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // setup runs the lifecycle up to resume, and visible attaches the window so that the views
        // are measured and laid out.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup().visible();
        Activity splash = controller.get();
        // The splash is kept in its own variable because the check below asks whether it has
        // finished, even after activity has moved on.
        Activity activity = waitAndFollow(splash);
        if (Boolean.getBoolean("run.later")) {
            passIntake(activity);
            System.out.println("Later run");
            // A second launcher activity in the same process, after the intake has been passed,
            // stands for a later start of the app.
            splash = Robolectric.buildActivity(cls, launch).setup().visible().get();
            activity = waitAndFollow(splash);
        }
        // When the clock alone has not finished the splash, AppWait sleeps in real time for up to
        // 10 s while pumping the looper, and the following then resumes from the current activity.
        if (!splash.isFinishing()) {
            // the splash hands over (and finishes) once its dynamic link lookup has answered from its own thread
            AppWait.until(splash::isFinishing, 10000);
            activity = waitAndFollow(activity);
        }

        // The empty default means that no link is opened.
        String uri = System.getProperty("run.uri", "");
        if (!uri.isEmpty()) {
            // Reached by reflection: CoreApp.from(activity) returns the object whose open(context,
            // uri) result is printed.
            Class<?> coreApp = Class.forName("com.briterio.base.CoreApp");
            Object core = coreApp.getMethod("from", Context.class).invoke(null, activity);
            Object handled = coreApp.getMethod("open", Context.class, Uri.class).invoke(core, activity, Uri.parse(uri));
            System.out.println("Opened " + uri + ": " + handled);
            activity = waitAndFollow(activity);
        }
        // An unset property splits into a single empty name, and the continue skips it; empty
        // entries such as the middle of "a,,b" are skipped the same way.
        for (String name : System.getProperty("run.tap", "").split(",")) {
            if (name.isEmpty()) continue;
            // An id name that does not resolve finds no view and ends the run with an
            // AssertionError naming the activity.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (view == null) throw new AssertionError("no view " + name + " on " + activity.getClass().getName());
            view.performClick();
            System.out.println("Tapped " + name);
            activity = waitAndFollow(activity);
        }
        print(activity);
    }

    /** Taps through the intake pages as a user does: ticks and accepts the terms, then allows or skips location. */
    private static void passIntake(Activity activity) {
        // The third tap depends on run.grant: btnAllow when permissions were granted, btnSkip
        // otherwise.
        String[] taps = {"btnPrivacyCheckbox", "btnAccept", Boolean.getBoolean("run.grant") ? "btnAllow" : "btnSkip"};
        for (String name : taps) {
            View button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            // A button that cannot be found ends the intake without an error, for example when
            // that page is not shown.
            if (button == null) return;
            button.performClick();
            // Half a second of clock after each tap lets the page transition run.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Lets the clock run on, then follows the activities that were started, to the one on top. */
    private static Activity waitAndFollow(Activity activity) throws Exception {
        // The default 5000 ms gives ten rounds of 500 ms each.
        long waitMs = Long.parseLong(System.getProperty("run.wait", "5000"));
        for (long t = 0; t < waitMs; t += 500) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            // getNextStartedActivity removes the recorded intent as it returns it. The inner loop
            // follows a chain of starts within one round and builds each activity in turn, so
            // activity ends on the newest one; an intent without a component ends the chain.
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                System.out.println("Started: " + cls.getName() + (next.getData() != null ? " " + next.getData() : ""));
                activity = Robolectric.buildActivity(cls, next).setup().visible().get();
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
        // Runs whatever is due at the current time without moving the clock further.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void print(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        String tree = ViewTreeDumper.dump(decor);
        String text = shadowOf(decor).innerText();
        System.out.println("---- " + activity.getClass().getName() + " ----\n" + tree + "---- visible text ----\n" + text);
        // Output goes to target/screen unless run.out names another directory.
        File out = new File(System.getProperty("run.out", "target/screen"));
        out.mkdirs();
        Files.write(new File(out, "view-tree.txt").toPath(), tree.getBytes(StandardCharsets.UTF_8));
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, which a
        // decor view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Wrote " + new File(out, "view-tree.txt") + " and screen.png");
    }
}
