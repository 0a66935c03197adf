/*
 * Entry point for the start command. It starts FestivalApiServer, SnsServer, SpotifyServer and
 * CmDataPlatformServer, then runs LaunchApp through JUnitCore and exits with status 0 when the run
 * succeeded and 1 otherwise. The servers are never stopped here; they stay up until System.exit.
 */
package com.briterio.run;

import com.briterio.stubs.CmDataPlatformServer;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.stubs.SnsServer;
import com.briterio.stubs.SpotifyServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command's main(): starts the stand-in festival API, SNS, Spotify and CM data platform, then runs LaunchApp under Robolectric's runner (exec:exec@run-app). */
public final class Main {
    public static void main(String[] args) {
        try {
            String data = System.getProperty("run.data", ""); // the start command passes it empty when not given
            // An empty run.data means DEFAULT_DATA; any other value is taken as a file path.
            FestivalApiServer.start(data.isEmpty() ? FestivalApiServer.DEFAULT_DATA : new File(data));
            SnsServer.start();
            SpotifyServer.start();
            CmDataPlatformServer.start();
        } catch (IOException e) {
            // A server that fails to start aborts the run before LaunchApp begins.
            throw new UncheckedIOException(e);
        }
        Result result = new JUnitCore().run(LaunchApp.class);
        // Each failure's header, message and stack trace go to stderr, because JUnitCore prints
        // nothing by itself.
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getMessage());
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
