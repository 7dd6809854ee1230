/*
 * Drives FullscreenActivity under Robolectric through startup, buying from the stub BillingClient,
 * switching tabs, keeping settings, shredding, cancelling, errors and teardown. Each test builds a
 * fresh activity with start(), acts through click or tap, and then runs the main looper, because
 * billing answers and shred progress arrive there as posted messages rather than inside the call.
 * Static billing state and the temp folder's reported free space are reset before each test, since
 * both outlive an activity. Shreds run on a real worker thread, so their results are awaited with
 * waitFor against a wall-clock deadline.
 */
package com.galmelin.android.microcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** One test a job of ../shared/JOBS.md, driving the app as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    /**
     * Text colour that marks the selected tab; assertShown expects exactly one of the three tab
     * buttons to have it.
     */
    private static final int CHOSEN_COLOR = Color.GREEN;

    private ActivityController<FullscreenActivity> controller;
    private FullscreenActivity activity;

    /**
     * Runs before every test because the stub BillingClient keeps purchases and flags in static
     * fields that would otherwise carry over; the temp folder's 16384 free blocks of
     * ShadowStatFs's 4096 bytes make 67108864 bytes, the 64.00 MB total the shred tests read.
     */
    @Before
    public void resetBillingAndVolume() {
        BillingClient.reset();
        // The test JVM's file-size limit (src/test/jvm/bin/java) makes each pass stop at 64 MiB.
        ShadowStatFs.registerStats(System.getProperty("java.io.tmpdir"), 16384, 16384, 16384);
    }

    /**
     * The large-screen mdpi qualifier is what gives the subscribe button 20 px text and the
     * version 15 px; at mdpi one sp is one pixel, and without the width qualifier the button's
     * text is 16 px.
     */
    @Test
    @Config(qualifiers = "w1500dp-h800dp-mdpi")
    public void startOpensLockedHelpAndConnectsBilling() throws Exception {
        // A file placed in the cache folder before launch must be gone afterwards, so startup has
        // to clear the cache.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "left-over");
        assertTrue(cached.createNewFile());
        start();
        assertEquals("v1.0", text(R.id.help_version));
        String year = "" + Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(text(R.id.help_content_text3).contains("© " + year));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_content_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.microcut_content_layout).getVisibility());
        assertFalse(activity.findViewById(R.id.microcut_button).isEnabled());
        assertFalse(activity.findViewById(R.id.settings_button).isEnabled());
        Button subscribe = activity.findViewById(R.id.purchase_subscribe_button);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertTrue(subscribe.isEnabled());
        assertEquals(20f, subscribe.getTextSize(), 0.01f);
        assertEquals(15f, ((TextView) activity.findViewById(R.id.help_version)).getTextSize(), 0.01f);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(cached.exists());
    }

    /**
     * The stub answers every billing flow as cancelled unless setNextFlowBuys(true) came first, so
     * this first click must leave the tabs locked and the button visible.
     */
    @Test
    public void subscribeUnlocksOnlyWhenBoughtAndIsFoundAtTheNextStart() {
        start();
        Button subscribe = activity.findViewById(R.id.purchase_subscribe_button);
        assertEquals("Subscribe", subscribe.getText().toString());
        click(subscribe);
        assertFalse(activity.findViewById(R.id.microcut_button).isEnabled());
        assertEquals(View.VISIBLE, subscribe.getVisibility());

        BillingClient.setNextFlowBuys(true);
        click(subscribe);
        assertTrue(activity.findViewById(R.id.microcut_button).isEnabled());
        assertTrue(activity.findViewById(R.id.settings_button).isEnabled());
        assertNotEquals(View.VISIBLE, subscribe.getVisibility());

        // The purchase lives in the stub's static map rather than in the activity, so a brand-new
        // activity must still find it and stay unlocked.
        controller.pause().stop().destroy();
        start();
        assertTrue(activity.findViewById(R.id.settings_button).isEnabled());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.purchase_subscribe_button).getVisibility());
    }

    /**
     * In the stub only startConnection reports a disconnect, so the pause and resume must make the
     * activity connect again; the disconnect is posted, so idle() runs before the label is read.
     */
    @Test
    public void disconnectedBillingOffersReconnect() {
        start();
        BillingClient.setServiceDisconnected(true);
        controller.pause().resume();
        idle();
        Button subscribe = activity.findViewById(R.id.purchase_subscribe_button);
        assertEquals("Reconnect", subscribe.getText().toString());

        BillingClient.setServiceDisconnected(false);
        // With the service back, the same button reconnects instead of buying, and the successful
        // setup puts the Subscribe label back.
        click(subscribe);
        assertEquals("Subscribe", subscribe.getText().toString());
    }

    /**
     * Before a purchase, tapping Settings must leave the help page up; after it, each tab shows
     * only its own page and is the only one in the chosen colour.
     */
    @Test
    public void tabsSwitchContentOnlyWhenSubscribed() {
        start();
        tap(R.id.settings_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_content_layout).getVisibility());

        subscribe();
        tap(R.id.settings_button);
        assertShown(R.id.settings_content_layout, R.id.settings_button);
        tap(R.id.microcut_button);
        assertShown(R.id.microcut_content_layout, R.id.microcut_button);
        tap(R.id.help_button);
        assertShown(R.id.help_content_layout, R.id.help_button);
    }

    /**
     * Each click flips a box, so the values asserted after the restart imply the defaults: DoD,
     * DoE and Gutmann unchecked, internal checked, external unchecked.
     */
    @Test
    public void settingsAreRestoredAtTheNextStart() {
        start();
        subscribe();
        tap(R.id.settings_button);
        for (int box : new int[]{R.id.dod5220_button, R.id.doe_button, R.id.gutmann_button, R.id.internal_button, R.id.external_button}) {
            click(activity.findViewById(box));
        }
        ((Spinner) activity.findViewById(R.id.overwrites_spinner)).setSelection(4);
        ((Spinner) activity.findViewById(R.id.pattern_spinner)).setSelection(WipePattern.OnesAndZeros.ordinal());
        // Spinner selection callbacks arrive through the main looper, so it is run before teardown
        // to let the new choices be saved.
        idle();

        controller.pause().stop().destroy();
        start();
        assertTrue(checked(R.id.dod5220_button) && checked(R.id.doe_button) && checked(R.id.gutmann_button));
        assertFalse(checked(R.id.internal_button));
        assertTrue(checked(R.id.external_button));
        // Position 4 of the overwrites list must hold the string "4", and the pattern list must
        // hold the WipePattern constants in ordinal order.
        assertEquals("4", ((Spinner) activity.findViewById(R.id.overwrites_spinner)).getSelectedItem());
        assertSame(WipePattern.OnesAndZeros, ((Spinner) activity.findViewById(R.id.pattern_spinner)).getSelectedItem());
    }

    /**
     * With default settings only the internal volume is wiped, in one Zeros pass over the 64 MiB
     * registered in setup.
     */
    @Test
    public void shredWipesInternalFreeSpaceAndReportsProgress() throws Exception {
        start();
        subscribe();
        tap(R.id.microcut_button);
        Button startButton = startButton();
        click(startButton);
        assertEquals("Cancel", startButton.getText().toString());

        // The pass label stays empty until the worker's first progress message has been delivered
        // by waitFor's looper runs.
        waitFor(() -> text(R.id.microcut_pass).length() > 0);
        assertEquals("1 of 1", text(R.id.microcut_pass));
        assertEquals("Zeros 0x0", text(R.id.microcut_pattern));
        // Sizes show two decimals in megabytes against the 64.00 total, and the first report shows
        // Calculating... in place of a time.
        assertTrue(text(R.id.microcut_passnumber), text(R.id.microcut_passnumber).matches("\\d+\\.\\d\\d/64\\.00 MB"));
        assertTrue(text(R.id.microcut_passpercent).matches("\\d+\\.\\d\\d%"));
        assertEquals("Time left: Calculating...", text(R.id.microcut_timeleft));

        // Completion is seen through its toast; by then the percentage reads 100.00 and the button
        // is back to its idle label and enabled.
        waitFor(() -> "Shredding complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100.00", text(R.id.microcut_percent));
        assertEquals("Done", text(R.id.microcut_timeleft));
        assertEquals("MicroCut", startButton.getText().toString());
        assertTrue(startButton.isEnabled());
    }

    /**
     * Turning off the human-readable box, which starts on, switches the counter to raw bytes out
     * of 16384 × 4096 = 67108864.
     */
    @Test
    public void pressingTheButtonAgainCancelsTheShred() throws Exception {
        start();
        subscribe();
        tap(R.id.settings_button);
        click(activity.findViewById(R.id.humanReadableCheckbox));
        tap(R.id.microcut_button);
        Button startButton = startButton();
        click(startButton);
        waitFor(() -> text(R.id.microcut_pass).length() > 0);
        assertTrue(text(R.id.microcut_passnumber).matches("\\d+/67108864"));

        // The label returns at once on the second click, while the cancelled toast and status come
        // later from the worker's message.
        click(startButton);
        assertEquals("MicroCut", startButton.getText().toString());
        waitFor(() -> "Shredding cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cancelled", text(R.id.microcut_timeleft));
    }

    /**
     * Unchecking internal, which starts checked, leaves no volume chosen, so starting must show a
     * dialog instead of shredding.
     */
    @Test
    public void errorsAreShownAndGiveTheButtonBack() throws Exception {
        start();
        subscribe();
        tap(R.id.settings_button);
        click(activity.findViewById(R.id.internal_button));
        click(startButton());
        assertEquals("Please chose a volume to erase.", latestDialogMessage());

        // ShredSession reads the external folder once per JVM; here that folder is gone.
        FullscreenActivity.deleteRecursively(new File((String) field(ShredSession.class, "externalDir").get(null)));
        // With external chosen but its folder deleted, the session fails at setup; its message is
        // shown and the button is left idle and enabled.
        click(activity.findViewById(R.id.external_button));
        click(startButton());
        assertEquals("Unable to open external media.", latestDialogMessage());
        assertEquals("MicroCut", startButton().getText().toString());
        assertTrue(startButton().isEnabled());
    }

    /**
     * Unsubscribed, a shred with default settings is allowed to start and is cancelled; then DoE
     * is written straight to shared preferences while no activity runs.
     */
    @Test
    public void unsubscribedOnlyDefaultSettingsShred() throws Exception {
        start();
        Button startButton = startButton();
        click(startButton);
        assertEquals("Cancel", startButton.getText().toString());
        click(startButton);
        waitFor(() -> "Shredding cancelled".equals(ShadowToast.getTextOfLatestToast()));

        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.prefDoE), true).commit();
        // The next start reads the saved DoE choice; the start click must then do nothing, leaving
        // the idle label and the help page showing.
        start();
        startButton = startButton();
        click(startButton);
        assertEquals("MicroCut", startButton.getText().toString());
        assertTrue(startButton.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_content_layout).getVisibility());
    }

    /**
     * Without qualifiers the subscribe text is 16 px; after the change to 1500 dp wide it must be
     * 20 px.
     */
    @Test
    public void configurationChangeResizesAndDestroyEndsBillingAndTheShred() throws Exception {
        start();
        Button subscribe = activity.findViewById(R.id.purchase_subscribe_button);
        assertEquals(16f, subscribe.getTextSize(), 0.01f);
        RuntimeEnvironment.setQualifiers("w1500dp-h800dp");
        controller.configurationChange();
        // Robolectric recreates an activity on a configuration change unless it handles that
        // change itself, so the same instance means the resize happened in place.
        assertSame(activity, controller.get());
        assertEquals(20f, subscribe.getTextSize(), 0.01f);

        BillingClient billingClient = (BillingClient) field(FullscreenActivity.class, "billingClient").get(activity);
        assertTrue(billingClient.isReady());
        click(startButton());
        ShredSession session = (ShredSession) field(FullscreenActivity.class, "shredTask").get(activity);
        assertTrue(session.isRunning());
        controller.pause().stop().destroy();
        assertFalse(billingClient.isReady());
        assertFalse(session.isRunning());
        ((Thread) field(ShredSession.class, "workerThread").get(session)).join(60000);
        // After the worker thread is joined for up to a minute, its last posted messages are
        // drained so none reach the next test.
        idle();
    }

    /**
     * setup() takes the activity through create, start and resume; idling then delivers the
     * billing callbacks the stub posted during those steps.
     */
    private void start() {
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Arms the stub so the next flow buys, then presses Subscribe; click's idle delivers the
     * purchase to the activity.
     */
    private void subscribe() {
        BillingClient.setNextFlowBuys(true);
        click(activity.findViewById(R.id.purchase_subscribe_button));
    }

    /**
     * A click runs its handler at once, but anything it posts to the main looper, such as billing
     * answers, runs only in idle().
     */
    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Sends a down and up touch pair at the view's origin, then idles so posted work runs; tabs
     * are driven this way, not by performClick.
     */
    private void tap(int id) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private void assertShown(int contentId, int tabId) {
        for (int id : new int[]{R.id.microcut_content_layout, R.id.settings_content_layout, R.id.help_content_layout}) {
            assertEquals(id == contentId ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.microcut_button, R.id.settings_button, R.id.help_button}) {
            assertEquals(id == tabId, ((Button) activity.findViewById(id)).getCurrentTextColor() == CHOSEN_COLOR);
        }
    }

    /**
     * The start button is taken as the last child of the shred page, not looked up by id.
     */
    private Button startButton() {
        ViewGroup content = activity.findViewById(R.id.microcut_content_layout);
        return (Button) content.getChildAt(content.getChildCount() - 1);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Opens a private field by name; package-visible so ShredSessionTest can reach the static
     * externalDir too.
     */
    static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Robolectric's paused main looper runs queued messages only when told; this runs all that are
     * due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where the shred's messages arrive, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time because the shred runs on a real thread; each round
        // drains the looper and sleeps 20 ms to let that thread write more.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
