/*
 * Application class for Robolectric runs that prepares what a device's manifest providers and
 * runtime would prepare before BriterioApp starts. onCreate does this work in a fixed order: it
 * makes Retrofit detect Android, installs a WorkManager instance, initialises the Facebook SDK,
 * posts a battery state, clears Picasso's static instance and installs a media-info provider for
 * ShadowMediaPlayer. Only after all of that does it call super.onCreate, so the app's own start-up
 * finds everything in place.
 */
package com.briterio.run;

import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.briterio.BriterioApp;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * BriterioApp as the Android host starts it: the manifest's providers run before Application.onCreate,
 * among them WorkManager's and the Facebook SDK's initializers. Robolectric installs no providers, so this
 * does those first. Retrofit, too, finds the platform it runs on as it does on a device, so that its
 * callbacks come on the main thread there as well, not on OkHttp's threads. Android's media player plays the
 * http sources it is handed as a device's does: Robolectric's media player is told the length of the audio that
 * such a source answers, and refuses one that answers no audio it can read.
 */
public class HostedBriterioApp extends BriterioApp {
    @Override
    public void onCreate() {
        // Retrofit's Platform reads java.vm.name when its class is initialised; Class.forName with
        // initialize set to true runs that step while the property says "Dalvik", and the finally
        // block puts the real value back for all other code.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate installs this instance as the one WorkManager hands out, doing the job of
        // the initializer provider that Robolectric does not run.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        try {
            FacebookSdk.sdkInitialize(this);
        } catch (FacebookException e) {
            // as FacebookInitProvider: a failed auto-initialisation is only logged
        }
        // A sticky ACTION_BATTERY_CHANGED with level 80 of scale 100 (80%), so anyone registering
        // for battery state gets a value at once.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        try {
            // Picasso keeps its default instance in a static field named singleton; setting it to
            // null makes the next request build one for this application instead of reusing an
            // earlier one.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // ShadowMediaPlayer asks this provider for the duration of each data source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(HostedBriterioApp::httpMediaInfo);
        super.onCreate();
    }

    /**
     * Reads the address from DataSource's private dataSource field, answers only http and https
     * addresses, and reads the served bytes with javax.sound's AudioSystem. Duration in ms is
     * frameLength × 1000 / frameRate, so 88200 frames at 44100 frames per second give 2000 ms; the
     * second MediaInfo argument is 0, meaning no preparation delay.
     */
    private static ShadowMediaPlayer.MediaInfo httpMediaInfo(DataSource source) {
        try {
            Field uri = DataSource.class.getDeclaredField("dataSource");
            uri.setAccessible(true);
            String address = (String) uri.get(source);
            // Non-http sources get no media info from this provider.
            if (address == null || !address.matches("https?://.*")) return null;
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(new URL(address).openStream()))) {
                return new ShadowMediaPlayer.MediaInfo(
                        (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 0);
            }
        } catch (IOException | UnsupportedAudioFileException e) {
            return null; // unreachable, or no audio: the player refuses the source
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
