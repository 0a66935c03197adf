/*
 * Drives ticket links through CoreApp's router from MainActivity and checks what
 * TicketDataProvider stores and which screens and dialogs follow. setUp starts the
 * FestivalApiServer with DEFAULT_DATA, idles the main looper and builds MainActivity and the
 * provider. Each test opens a briterio link with open, waits with AppWait for the resulting
 * dialog, started activity or stored tickets, and asserts on them. detailStarted picks the
 * TicketDetailActivity intent out of everything the main screen started. weekendDetail and
 * detailOpenedAt build that activity, and detailOpenedAt leaves the opened id in chosen and the
 * activity in detail for shown and deleteShown.
 */
package com.briterio.ticketscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.tabs.MainActivity;
import com.briterio.dataconnector.ticket.Ticket;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.ticketscanner.repository.TicketDataProvider;
import com.briterio.ticketscanner.view.TicketDetailActivity;
import com.briterio.ticketscanner.view.TicketDetailFragment;
import com.briterio.ticketscanner.view.TicketViewPager;
import com.briterio.tickettypes.provider.TicketTypesDataProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

import com.briterio.run.AppWait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Ticket links as the main screen hands them to the app's router: codes validated at the ticket API (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    /**
     * Single-code add link for the weekend ticket; it is stored and opened without any dialog
     * asking for fields.
     */
    private static final String WEEKEND = "briterio://tickets/add?code=BF26-WEEKEND-0001";
    /**
     * Percent-encoded add-multiple link: %5B%5D is [], %3D is = and %40 is @. It carries two
     * tickets[] entries, code=BF26-WEEKEND-0001 and code=BF26-DAY-0002, plus one
     * validation_fields[] value, the order e-mail the day ticket needs.
     */
    private static final String BOTH = "briterio://tickets/add-multiple?tickets%5B%5D=code%3DBF26-WEEKEND-0001"
            + "&tickets%5B%5D=code%3DBF26-DAY-0002&validation_fields%5B%5D=bo%40example.org";

    private FestivalApiServer server;
    private MainActivity main;
    private TicketDataProvider provider;
    /**
     * Detail activity built by detailOpenedAt; deleteShown presses its delete button.
     */
    private TicketDetailActivity detail;
    /**
     * Ticket id carried by the intent detailOpenedAt followed; null until that helper runs.
     */
    private String chosen;

    @Before
    public void setUp() throws IOException {
        server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        shadowOf(Looper.getMainLooper()).idle(); // the app's first-start wipe
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        provider = DataProviders.from(main).get(TicketDataProvider.class);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private void open(String uri) {
        CoreApp.from(main).open(main, Uri.parse(uri));
    }


    /** The next activity the main screen started that is the ticket detail (the main screen also starts others). */
    private Intent detailStarted() throws InterruptedException {
        // One-element array so the lambda can write the found intent. The loop drains started
        // intents, skipping any that are not the detail, and stops draining once it finds one, so
        // later intents stay queued.
        Intent[] found = {null};
        AppWait.until(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (TicketDetailActivity.class.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    private static String message(Dialog dialog) {
        // Reads the text of the platform message view that an alert dialog puts its message in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aValidCodeLinkStoresTheTicketOnceAndOpensIt() throws InterruptedException {
        open(WEEKEND);
        assertEquals("BF26-WEEKEND-0001", detailStarted().getStringExtra("ticketId"));
        // The first custom data detail comes from the ticket API's answer for this code.
        assertEquals("Gate A", provider.getTicket("BF26-WEEKEND-0001").getCustomDataDetail().get(0).getValue());

        // Opening the same link again must not store a second copy: a dialog says so and the count
        // stays at 1.
        open(WEEKEND);
        assertEquals("This ticket is already in your wallet.", message(ShadowDialog.getLatestDialog()));
        assertEquals(1, provider.getTickets().size());
    }

    /** Opens the code that needs its order's e-mail and answers the field the dialog asks for with it. */
    private EditText answerDayTicket(String email) {
        open("briterio://tickets/add?code=BF26-DAY-0002");
        // Waits for the platform AlertDialog that asks for the field. The test later waits for the
        // appcompat AlertDialog that reports the outcome, so the two types tell the dialogs apart.
        AppWait.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog, 5000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is stored while the fields are still being asked for.
        assertTrue(provider.getTickets().isEmpty());
        // The input sits two levels inside the dialog's custom view, as the first child of the
        // first child of android.R.id.custom.
        EditText field = (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        field.setText(email);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return field;
    }

    @Test
    public void aCodeNeedingFieldsAsksForThemAlertsOnWrongOnesAndOpensTheTicketOnRightOnes() throws InterruptedException {
        // The hint names the field asked for. A wrong address then brings up an appcompat alert
        // with the mismatch message and stores nothing.
        assertEquals("E-mail address of the order", answerDayTicket("someone@example.org").getHint().toString());
        AppWait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        assertEquals("The details do not match this ticket.", message(ShadowDialog.getLatestDialog()));

        // Answering with the address the API holds for the order adds the ticket and opens it, and
        // this ticket is stored with its barcode hidden.
        answerDayTicket("bo@example.org");
        assertEquals("BF26-DAY-0002", detailStarted().getStringExtra("ticketId"));
        assertTrue(provider.getTickets().get(0).getHideBarcode());
    }

    /** Adds the weekend ticket through its link and shows the detail screen that it opens. */
    private TicketDetailActivity weekendDetail() throws InterruptedException {
        open(WEEKEND);
        return Robolectric.buildActivity(TicketDetailActivity.class, detailStarted()).setup().visible().get();
    }

    @Test
    public void theListAndTheDetailNameTheTicketsTypeAsSynced() throws InterruptedException {
        // Ticket type names come from synced data, so the test waits until both types are present
        // before the detail looks up its title.
        AppWait.until(() -> DataProviders.from(main).get(TicketTypesDataProvider.class).getTicketTypes().size() == 2, 5000);
        TextView title = weekendDetail().findViewById(R.id.txt_title);
        assertEquals("Weekend pass", title.getText().toString());

        // The first list item's toString is the type name, a newline, then the holder's name line.
        open("briterio://tickets");
        AppWait.until(() -> main.findViewById(R.id.listview) != null, 5000);
        assertEquals("Weekend pass\nName: Ann Peeters", ((ListView) main.findViewById(R.id.listview)).getAdapter().getItem(0).toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDetailDrawsTheCodeAsItsTypeToBeScannedBack() throws Exception {
        ImageView code = weekendDetail().findViewById(R.id.img_code);
        // createBitmap throws on a zero size, so this relies on weekendDetail having made the
        // activity visible and laid out the image view.
        Bitmap drawn = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        code.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());

        // ZXing reads the drawn pixels back: the text must be the ticket code and the format must
        // be QR.
        Result scanned = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(drawn.getWidth(), drawn.getHeight(), pixels))));
        assertEquals("BF26-WEEKEND-0001", scanned.getText());
        assertEquals(BarcodeFormat.QR_CODE, scanned.getBarcodeFormat());
    }

    @Test
    public void anUnknownCodeShowsTheApiErrorAndStoresNothing() throws InterruptedException {
        open("briterio://tickets/add?code=NOT-A-TICKET");
        // Any dialog will do, since no other dialog is shown earlier in this test.
        AppWait.until(() -> ShadowDialog.getLatestDialog() != null, 5000);

        assertEquals("This ticket code is not known.", message(ShadowDialog.getLatestDialog()));
        assertTrue(provider.getTickets().isEmpty());
    }

    @Test
    public void addMultipleAddsEachAndTheTicketsLinkListsThem() throws InterruptedException {
        open(BOTH);
        // add-multiple stores tickets without blocking the caller, so the test waits for both
        // before opening the list.
        AppWait.until(() -> provider.getTickets().size() == 2, 5000);

        open("briterio://tickets");
        // Waits until the list view exists and its adapter holds two rows, one per stored ticket.
        AppWait.until(() -> main.findViewById(R.id.listview) != null
                && ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount() == 2, 5000);
    }

    /** Adds both tickets and opens the detail from the wallet list at the given row (the ticket in {@link #chosen}). */
    private TicketViewPager detailOpenedAt(int row) throws InterruptedException {
        open(BOTH);
        AppWait.until(() -> provider.getTickets().size() == 2, 5000);
        open("briterio://tickets");
        AppWait.until(() -> main.findViewById(R.id.listview) != null
                && ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount() == 2, 5000);
        ListView list = main.findViewById(R.id.listview);
        // Clicks the row with no view, passing the row as both position and id. The intent this
        // starts carries that row's ticket id, which is recorded in chosen.
        list.performItemClick(null, row, row);
        Intent intent = detailStarted();
        chosen = intent.getStringExtra("ticketId");
        detail = Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
        return detail.findViewById(R.id.viewpager);
    }

    private static String shown(TicketViewPager pager) {
        // instantiateItem returns the fragment for the current page, and the pager's displayed
        // ticket id is read from it.
        return ((TicketDetailFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getTicketId();
    }

    /** Deletes the ticket on screen, confirming, and answers the id of the ticket left. */
    private String deleteShown() {
        // Delete asks for confirmation first. After confirming and idling, the detail must be
        // finishing and one of the two tickets must remain; its id is returned.
        detail.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        List<Ticket> left = provider.getTickets();
        assertEquals(1, left.size());
        return left.get(0).getId();
    }

    @Test
    public void theDetailPagesThroughTheTicketsAndDeletesTheShownOneAfterConfirming() throws InterruptedException {
        TicketViewPager pager = detailOpenedAt(1);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager opens on the page of the row that was clicked, here index 1 of two.
        assertEquals(chosen, shown(pager));

        // Paging to index 0 shows the other ticket, so deleting the shown one must leave the
        // chosen ticket.
        pager.setCurrentItem(0);
        assertNotEquals(chosen, shown(pager));
        assertEquals(chosen, deleteShown());
    }

    @Test
    @Config(qualifiers = "ldrtl")
    public void rightToLeftTheDetailShowsAndDeletesTheChosenTicket() throws InterruptedException {
        TicketViewPager pager = detailOpenedAt(0);
        assertEquals(chosen, shown(pager));
        assertNotEquals(chosen, deleteShown());
    }
}
