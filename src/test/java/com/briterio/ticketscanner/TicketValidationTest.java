package com.briterio.ticketscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.selrania.android.serviceprovider.core.ServiceProvider;
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.dataconnector.ticket.Ticket;
import com.briterio.dataconnector.ticket.TicketType;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.ticketscanner.repository.TicketDataProvider;
import com.briterio.ticketscanner.view.ValidationInputDialogFragment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adding a wallet ticket validates its code at the ticket API (the stand-in) and keeps only valid tickets. */
@RunWith(RobolectricTestRunner.class)
public class TicketValidationTest {

    private FestivalApiServer server;
    private FragmentActivity activity;
    private TicketDataProvider provider;
    private Object[] result;

    @Before
    public void setUp() throws IOException {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        ServiceProvider.register(CrashLoggingService.class, new CrashLoggingService() {
            public void start() {
            }

            public void set(String key, String value) {
            }

            public void logException(Throwable throwable) {
            }

            public void log(String message) {
            }
        });
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        provider = DataProviders.from(activity).get(TicketDataProvider.class);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void add(String code, TicketType type, List<String> fields) throws InterruptedException {
        result = null;
        provider.addTicket(activity, type, code, fields, (success, ticket, message) -> {
            result = new Object[]{success, ticket, message};
            return null;
        });
        for (int i = 0; i < 100 && result == null && dialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment dialog() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ValidationInputDialogFragment) return f;
        }
        return null;
    }

    @Test
    public void aValidCodeIsStoredWithItsTypeAndMetaData() throws InterruptedException {
        add("BF26-WEEKEND-0001", TicketType.QR_CODE, null);

        assertEquals(true, result[0]);
        Ticket ticket = provider.getTickets().get(0);
        assertEquals("order-1001", ticket.getOrderNumber());
        assertEquals(TicketType.QR_CODE, ticket.getType());
        assertEquals("Gate A", ticket.getCustomDataDetail().get(0).getValue());

        add("BF26-WEEKEND-0001", null, null);
        assertEquals(false, result[0]);
        assertEquals(1, provider.getTickets().size());
    }

    @Test
    public void aCodeNeedingFieldsAsksForThemAndIsStoredOnceTheyMatch() throws InterruptedException {
        add("BF26-DAY-0002", null, null);

        assertNull(result);
        ValidationInputDialogFragment dialog = (ValidationInputDialogFragment) dialog();
        assertEquals("E-mail address of the order", dialog.getValidationFields().get(0).getText());
        assertTrue(provider.getTickets().isEmpty());
        activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitNow();

        add("BF26-DAY-0002", null, Collections.singletonList("nobody@example.org"));
        assertEquals(false, result[0]);
        assertEquals("The details do not match this ticket.", result[2]);

        add("BF26-DAY-0002", null, Collections.singletonList("bo@example.org"));
        assertEquals(true, result[0]);
        assertTrue(provider.getTickets().get(0).getHideBarcode());
    }

    @Test
    public void anUnknownCodeFailsWithTheApiMessage() throws InterruptedException {
        add("NOT-A-TICKET", null, null);

        assertFalse((Boolean) result[0]);
        assertEquals("This ticket code is not known.", result[2]);
        assertTrue(provider.getTickets().isEmpty());
    }
}
