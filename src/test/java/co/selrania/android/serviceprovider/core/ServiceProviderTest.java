/*
 * Checks two parts of the service registry. ServiceProvider.get returns an instance only under the
 * exact class it was registered with. ListLoggingService passes each of its three log calls to
 * every service added to it. RecordingLoggingService turns each call into one text line, so the
 * passed-on output can be compared as a list.
 */
package co.selrania.android.serviceprovider.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import co.selrania.android.serviceprovider.core.logging.ListLoggingService;
import co.selrania.android.serviceprovider.core.logging.LoggingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServiceProviderTest {

    interface Unregistered {
    }

    static class RecordingLoggingService implements LoggingService {
        final List<String> lines = new ArrayList<>();

        @Override
        public void log(String message) {
            lines.add(message);
        }

        @Override
        public void log(Object tag, String message) {
            lines.add(tag + ": " + message);
        }

        @Override
        public void log(Object tag, Throwable throwable) {
            // Only the throwable's message is kept, so the Push call below records "Push: no link"
            // and not the exception's class or stack.
            lines.add(tag + ": " + throwable.getMessage());
        }
    }

    @Test
    public void servicesAreFoundByTheTypeTheyAreRegisteredUnder() {
        assertNull(ServiceProvider.get(Unregistered.class));

        ListLoggingService logging = new ListLoggingService();
        ServiceProvider.register(LoggingService.class, logging);
        assertSame(logging, ServiceProvider.get(LoggingService.class));
        // Lookup goes by the registration key, not by the instance's runtime class, so the same
        // object is not found under ListLoggingService.
        assertNull(ServiceProvider.get(ListLoggingService.class));
    }

    @Test
    public void listLoggingHandsEveryCallToEachService() {
        RecordingLoggingService first = new RecordingLoggingService();
        RecordingLoggingService second = new RecordingLoggingService();
        ListLoggingService logging = new ListLoggingService();
        logging.add(first);
        logging.add(second);

        logging.log("sync start");
        logging.log("Map", "no heat points");
        logging.log("Push", new IllegalStateException("no link"));

        List<String> expected = List.of("sync start", "Map: no heat points", "Push: no link");
        assertEquals(expected, first.lines);
        assertEquals(expected, second.lines);
    }
}
