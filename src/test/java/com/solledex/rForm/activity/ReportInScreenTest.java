/*
 * Drives the VISIT form end to end under Robolectric through an AppDriver aimed at its server's
 * REST address, covering widget building, saving and browsing, offline drafts, detail rows,
 * lookups, a payment push and return from the background. setUp gives each test a freshly started
 * app and waits for the start-up settings call, and tearDown stops the driver. The static helpers
 * open and idle launch the form by intent and block in driver.follow until it is loaded, not busy
 * and showing a record. The instance helpers type, save and menu each act on the form and then
 * wait on a condition, so the assertions that follow read settled state.
 */
package com.solledex.rForm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.service.RNFirebaseMessagingService;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.activity.ReportListScreen;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class ReportInScreenTest {
    /**
     * Created in setUp and stopped in tearDown, so no launched activity is carried from one test
     * to the next.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = start();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Starts the app against the stand-in's REST address and waits until its start-up calls are done. */
    static AppDriver start() throws Exception {
        AppDriver driver = new AppDriver();
        // Set before launch so the entrance's very first calls already go to the REST base URL.
        driver.useServer(driver.server.getBaseUrl());
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        // The predicate ignores the activity and only watches the server's call log, taking
        // GetDisableOfflineDataDownload as the last start-up call before a form may be opened.
        driver.follow(20000, a -> driver.server.getCallLog().contains("REST GetDisableOfflineDataDownload"));
        return driver;
    }

    /** Opens VISIT as BaseActivity.executeReport does; keys (PRIMARY KEY JSON) may be null. */
    static ReportInScreen open(AppDriver driver, String keys) throws Exception {
        Intent intent = new Intent(driver.app, ReportInScreen.class);
        intent.putExtra("Report_Code", "VISIT");
        intent.putExtra("LANGUAGE", AppConfig.getInstance().getLanguage());
        // A null key set is still stored as the extra, and the form then starts on a new record.
        intent.putExtra("PRIMARY KEY", keys);
        driver.launch(ReportInScreen.class, intent);
        // Ends only when the form is idle, a record exists and no record load is running; with
        // keys it also waits until the record is no longer new, so a keyed open does not return on
        // a new record shown first.
        return (ReportInScreen) driver.follow(20000, a -> idle(a) && ((ReportInScreen) a).getCurrentRecord() != null
                && !((ReportInScreen) a).loadingRecord && (keys == null || !((ReportInScreen) a).getCurrentRecord().isNew()));
    }

    static boolean idle(Activity a) {
        // Any other activity fails the check, so a wait on idle also waits until the form is the
        // activity being followed.
        return a instanceof ReportInScreen && ((ReportInScreen) a).formLoaded && !((ReportInScreen) a).isBusy();
    }

    /** Types into a text field as the user does: tap, type, leave the field. */
    private void type(ReportInScreen screen, String key, String text) throws Exception {
        // Each field's widget is found by its key in fieldWidgets, so an unknown key throws
        // NullPointerException here.
        EditText edit = screen.fieldWidgets.get(key).findViewById(R.id.editText);
        edit.performClick();
        // The click and a 300 ms wait whose predicate is always false let the field take focus
        // before the text is set.
        driver.follow(300, a -> false);
        edit.setText(text);
        edit.clearFocus();
        // Leaving the field and waiting again lets any work the form does on focus loss finish
        // before the next step.
        driver.follow(300, a -> false);
    }

    /** Taps the form's Save button and waits for the message the save ends with. */
    private Dialog save(ReportInScreen screen) throws Exception {
        // Remembered so that an alert already on screen is not mistaken for the result of this
        // save.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.fieldWidgets.get("SAVE").findViewById(R.id.button).performClick();
        // Waits up to 10 s for a different AlertDialog while the form is idle.
        driver.follow(10000, a -> idle(a) && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    static String value(ReportInScreen screen, String key) {
        // Returns null when the record has no such field, instead of throwing.
        return screen.getCurrentRecord().getField(key) == null ? null : screen.getCurrentRecord().getField(key).getValue();
    }

    private String value(String key) {
        // Casts driver.current, so it is only valid while the form is the current activity.
        return value((ReportInScreen) driver.current, key);
    }

    /** Picks a menu item and waits until the record with the given VISIT_NO is shown. */
    private void menu(int id, String visitNo) throws Exception {
        Shadows.shadowOf(driver.current).clickMenuItem(id);
        // Checking the expected VISIT_NO ends the wait only once the new record has loaded, not on
        // the old record's idle state.
        driver.follow(10000, a -> idle(a) && !((ReportInScreen) a).loadingRecord && visitNo.equals(value("VISIT_NO")));
    }

    @Test
    public void opensFormAndBuildsWidgets() throws Exception {
        ReportInScreen screen = open(driver, null);
        List<String> texts = driver.visibleTexts();
        // The failure message carries the whole text list, so a failure shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Customer visit", "Follow-up needed", "Visit lines", "Save")));
        assertTrue(screen.getWidgetMap().keySet().containsAll(List.of("CUSTOMER", "VISIT_DATE", "PURPOSE", "FOLLOW_UP", "NOTES", "LINES")));
        // Opened without keys, the form holds a new record.
        assertTrue(screen.getCurrentRecord().isNew());
    }

    @Test
    public void deepLinkToAMissingRecordOpensANewOneThatSaves() throws Exception {
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_VIEW, Uri.parse("reportnow://open?REPORTCODE=VISIT&FIELD_VISIT_NO=77")));
        // The deep link goes through the entrance and asks for VISIT_NO 77, yet a new record is
        // expected, so the key is not among the server's VISIT records.
        ReportInScreen screen = (ReportInScreen) driver.follow(20000, a -> idle(a) && ((ReportInScreen) a).getCurrentRecord() != null);
        assertTrue(screen.getCurrentRecord().isNew());
        Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
        // Titles are joined in order into one list string, so the order of Submit, Clear and
        // Search is checked as well as the set.
        assertEquals("[Submit, Clear, Search]", IntStream.range(0, menu.size())
                .mapToObj(i -> String.valueOf(menu.getItem(i).getTitle())).collect(Collectors.toList()).toString());
        type(screen, "CUSTOMER", "C003");
        type(screen, "NOTES", "Linked visit");
        save(screen);
        // The server starts with two VISIT records, so three means exactly one was added, and
        // index 2 is that new one.
        assertEquals(3, driver.server.getFormRecords("VISIT").size());
        Map<String, String> saved = driver.server.getFormRecords("VISIT").get(2);
        assertEquals("C003 Linked visit", saved.get("CUSTOMER") + " " + saved.get("NOTES"));
    }

    @Test
    public void paymentPushConfirmingTheOpenRecordReloadsIt() throws Exception {
        // Opens VISIT_NO 1 and keeps its stored NOTES before typing over them without saving, so
        // only a reload can bring the stored text back.
        ReportInScreen screen = open(driver, "{\"VISIT_NO\":\"1\"}");
        String stored = value(screen, "NOTES");
        type(screen, "NOTES", "Awaiting payment");
        // as on a device, the screens under the form are paused (Robolectric leaves their records resumed)
        Map<?, ?> records = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mActivities");
        for (Object record : records.values()) {
            // Each activity record's paused flag is set true unless it belongs to the form, using
            // the ActivityThread's private mActivities map.
            ReflectionHelpers.setField(record, "paused", ReflectionHelpers.getField(record, "activity") != screen);
        }
        // delivered as Firebase delivers it, on the service's worker thread
        String params = Base64.getEncoder().encodeToString("reportcode=VISIT&field_VISIT_NO=1".getBytes(StandardCharsets.UTF_8));
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("subject", "HSBC FPS Payment")
                .putExtra("url", "reportnow://?Params=" + URLEncoder.encode(params, "UTF-8"));
        // startCommand with flags 0 and start id 1 hands the push intent to the service.
        Robolectric.buildService(RNFirebaseMessagingService.class, push).create().startCommand(0, 1);
        Thread.sleep(500); // the main thread is held: the worker alone runs
        // Checked straight after the sleep, before the main looper runs, so a null record here
        // means the form was cleared on the worker thread.
        assertNotNull("the push reset the form off the main thread", screen.getCurrentRecord());
        // Once the main thread runs, the reload must replace the typed text with the stored NOTES.
        driver.follow(10000, a -> idle(a) && ((ReportInScreen) a).getCurrentRecord() != null && stored.equals(value("NOTES")));
        assertEquals(stored, value("NOTES"));
    }

    @Test
    public void returnFromTheBackgroundChecksTheSessionAndRefreshesTheSettings() throws Exception {
        open(driver, null);
        driver.home();
        // Waiting 1000 ms, past the 700 ms mark, makes the app count as in the background.
        driver.follow(1000, a -> false); // the app counts as in the background 700 ms after the last screen paused
        // Calls made so far are counted so that only the calls after the return are examined.
        int before = driver.server.getCallLog().size();
        driver.back();
        driver.follow(10000, a -> driver.server.getCallLog().subList(before, driver.server.getCallLog().size())
                .contains("REST GetDisableOfflineDataDownload"));
        List<String> calls = driver.server.getCallLog().subList(before, driver.server.getCallLog().size());
        // Both calls must appear in the slice logged after the return, not just in the start-up
        // calls.
        assertTrue(calls.toString(), calls.contains("REST GetDefaultMainForm") && calls.contains("REST GetDisableOfflineDataDownload"));
    }

    @Test
    public void savesRecordAndBrowsesBackToIt() throws Exception {
        ReportInScreen screen = open(driver, null);
        type(screen, "CUSTOMER", "C002");
        type(screen, "NOTES", "Demo visit");
        // PURPOSE is set straight on its widget, not typed.
        screen.fieldWidgets.get("PURPOSE").setCurrentValue("Support");
        Dialog done = save(screen);
        assertEquals(3, driver.server.getFormRecords("VISIT").size());
        Map<String, String> saved = driver.server.getFormRecords("VISIT").get(2);
        // VISIT_NO 3 follows the two existing records, and CUSTOMER_NAME is filled from C002
        // without being typed.
        assertEquals("3 C002 Peak Electronics Support Demo visit", String.join(" ", saved.get("VISIT_NO"), saved.get("CUSTOMER"),
                saved.get("CUSTOMER_NAME"), saved.get("PURPOSE"), saved.get("NOTES")));
        // the after-save message offers View: the saved record is loaded back, then browsed
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The record shown stops being new once the saved one has been read back.
        driver.follow(10000, a -> idle(a) && !((ReportInScreen) a).getCurrentRecord().isNew());
        assertEquals("Demo visit", value("NOTES"));
        // From record 3, item 13 moves to VISIT_NO 2 and its server-held notes; item 14 then moves
        // back to 3.
        menu(13, "2");
        assertEquals("Printer fixed", value("NOTES"));
        menu(14, "3");
        assertEquals("Demo visit", value("NOTES"));
        // Next past the last record finds none: the form stays on it and is not left busy
        int calls = driver.server.getCallLog().size();
        Shadows.shadowOf(driver.current).clickMenuItem(14);
        // lastIndexOf at or after the mark means a GetFormNextRecord came after the tap: with
        // calls = 10, an entry at index 10 or later qualifies.
        driver.follow(10000, a -> driver.server.getCallLog().lastIndexOf("REST GetFormNextRecord") >= calls && idle(a));
        assertTrue(idle(driver.current));
        assertEquals("Demo visit", value("NOTES"));
    }

    @Test
    public void savesDraftOnDeviceWhenOffline() throws Exception {
        ReportInScreen screen = open(driver, null);
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection before the save.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        type(screen, "NOTES", "Written offline");
        TextView message = save(screen).findViewById(android.R.id.message);
        // The message is compared with the offline-save string resource, not with the online one.
        assertEquals(driver.app.getString(R.string.Alert_Offline_Record_Save_Successfully), message.getText().toString());
        // The Realm instance is closed in finally, so a failing assertion does not leave it open.
        Realm realm = RealmUtil.getRealmInstance();
        try {
            List<FormRecordEntity> stored = RealmUtil.getFormRecordEntitiesByReport(realm, "VISIT");
            // The draft is the only VISIT entity on the device.
            assertEquals(1, stored.size());
            assertEquals("Written offline", FormRecord.fromEntity(stored.get(0)).getFields().get("NOTES").getValue());
        } finally {
            realm.close();
        }
        // The server still holds only its two VISIT records.
        assertEquals(2, driver.server.getFormRecords("VISIT").size());
    }

    @Test
    public void savesSubDetailRowsWithTheRecordAndDeletesThemAll() throws Exception {
        // LINES edited in place, as a form may set it, offers Delete all
        ((ObjectNode) driver.server.getState().getReport("VISIT").definition.at("/Bands/MAIN/Columns/12")).put("DirectEdit", true);
        // Cleared here and again in finally, so both this test's edited definition and later tests
        // start with the flag false.
        RFormUtil.setInitialized(false);
        try {
            ReportInScreen screen = open(driver, null);
            type(screen, "CUSTOMER", "C001"); // the customer's usual items come in as two new LINES rows
            ((AlertDialog) save(screen)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            driver.follow(10000, a -> idle(a) && ((ReportInScreen) a).getCurrentRecord() != null
                    && !((ReportInScreen) a).getCurrentRecord().isNew());
            // VISITLINE held two rows before, so the new rows sit at indexes 2 and 3, both tied to
            // VISIT_NO 3.
            assertEquals("[{VISIT_NO=3, LINE_NO=1, ITEM=P100, QTY=10}, {VISIT_NO=3, LINE_NO=2, ITEM=P300, QTY=1}]",
                    driver.server.getFormRecords("VISITLINE").subList(2, 4).toString());
            // read back, the record has its two rows; Delete all + Save removes them on the server
            screen = (ReportInScreen) driver.current;
            assertEquals(2, screen.getCurrentRecord().getDetailRecords("LINES").size());
            screen.fieldWidgets.get("LINES").findViewById(R.id.deleteAllButton).performClick();
            driver.follow(300, a -> false);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            save(screen);
            // Back to two VISITLINE rows means both new rows were removed by the save.
            assertEquals(2, driver.server.getFormRecords("VISITLINE").size());
        } finally {
            RFormUtil.setInitialized(false);
        }
    }

    @Test
    public void refusedLineStoresNeitherTheVisitNorItsNotes() throws Exception {
        // C002's usual item comes in as a P200 line of quantity 0, which VISITLINE's rule refuses
        ((ArrayNode) driver.server.getState().getReport("VISIT").lookups.at("/5/Rows/2")).set(2, IntNode.valueOf(0));
        ReportInScreen screen = open(driver, null);
        type(screen, "CUSTOMER", "C002");
        type(screen, "NOTES", "Refused line");
        TextView message = save(screen).findViewById(android.R.id.message);
        // The failure message is the shown text, so a failure reports what the server refused with
        // instead.
        assertTrue(message.getText().toString(), message.getText().toString().contains("Quantity must be between 1 and 999"));
        // Both counts stay at two, so the VISIT header was not kept when its line failed.
        assertEquals(2, driver.server.getFormRecords("VISIT").size());
        assertEquals(2, driver.server.getFormRecords("VISITLINE").size());
    }

    @Test
    public void offlineLookupKeepsTheWholeListAfterAValueCheck() throws Exception {
        // the report list stores VISIT as a form, as offline use needs
        driver.launch(ReportListScreen.class, new Intent(driver.app, ReportListScreen.class));
        driver.follow(10000, a -> {
            try (Realm r = RealmUtil.getRealmInstance()) {
                // Each poll opens its own Realm and closes it through try-with-resources, until
                // VISIT is stored with type FRM.
                return "FRM".equals(RealmUtil.getReportEntity(r, "VISIT").getReportType());
            }
        });
        ReportInScreen screen = open(driver, null);
        // online: the magnifier lists all customers, then typed C002 is checked alone (Filter=C002)
        screen.fieldWidgets.get("CUSTOMER").findViewById(R.id.lookupButton).performClick();
        driver.follow(10000, a -> a instanceof LookupScreen && !((LookupScreen) a).isBusy());
        // Pointed back at the form by hand, since the lookup screen is still the current activity
        // and value reads driver.current.
        driver.current = screen;
        type(screen, "CUSTOMER", "C002");
        driver.follow(5000, a -> "Peak Electronics".equals(value(screen, "CUSTOMER_NAME")));
        driver.follow(500, a -> false); // the cache write runs on the Realm executor
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // C004 was never entered online, so its name can only come from the full list the
        // magnifier cached; the check for C002 must not have replaced that list with its single
        // row.
        type(screen, "CUSTOMER", "C004");
        driver.follow(5000, a -> "Island Stationery".equals(value(screen, "CUSTOMER_NAME")));
        assertEquals("Island Stationery", value(screen, "CUSTOMER_NAME"));
    }
}
