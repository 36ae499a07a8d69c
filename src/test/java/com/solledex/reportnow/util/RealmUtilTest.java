/*
 * Exercises RealmUtil on a real Realm opened per test. It covers profiles and cached reports keyed
 * by server URL, view counts on cached reports, offline form drafts written through RFormUtil, and
 * the geocode cache's expiry. The current server is set through AppConfig, and lookups such as
 * getReportEntities and getCurrentProfileEntity follow it. So each test sets it before writing.
 */
package com.solledex.reportnow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.RnElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;
import io.realm.Sort;

/** The local store through RealmUtil, called as the screens and the sync worker call it. */
@RunWith(RobolectricTestRunner.class)
public class RealmUtilTest {
    /**
     * One day in milliseconds, used to move the expiry date forward.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Realm realm;

    /**
     * Each test gets its own Realm instance, closed after it.
     */
    @Before
    public void open() {
        realm = RealmUtil.getRealmInstance();
    }

    @After
    public void close() {
        realm.close();
    }

    /** The server URL setting, as SettingScreen stores it. */
    private static void useServer(String url) {
        AppConfig.getInstance().setServiceURL(url);
    }

    @Test
    public void profilesAndCachedReportsAreKeptPerServerUrlWhateverItsCase() {
        Hashtable<String, Object> one = new Hashtable<>();
        one.put("sysGenJson", "{\"companyName\":\"One\"}");
        one.put("rTagCode", 7);
        // These URLs differ from the later lookups only in letter case, which must not matter.
        RealmUtil.saveProfileFieldValues(realm, "https://One.example/rnow", one);
        Hashtable<String, Object> two = new Hashtable<>();
        two.put("sysGenJson", "{\"companyName\":\"Two\"}");
        RealmUtil.saveProfileFieldValues(realm, "https://two.example/rnow", two);

        useServer("HTTPS://ONE.EXAMPLE/RNOW");
        ProfileEntity profile = RealmUtil.getCurrentProfileEntity(realm);
        assertEquals("{\"companyName\":\"One\"}", profile.getSysGenJson());
        assertEquals(7, profile.getRTagCode());
        // A profile can also be read by an explicit URL, whatever the current server.
        assertEquals("{\"companyName\":\"Two\"}", RealmUtil.getProfileEntity(realm, "https://TWO.example/rnow").getSysGenJson());
        RnElement element = new RnElement();
        element.setReportCode("SALES");
        element.setReportDesp("Sales of One");
        // Cached under the current URL, set just above.
        RealmUtil.saveReportEntity(realm, element);

        // a report cached for one server is not seen under the other
        useServer("https://two.example/rnow");
        assertTrue(RealmUtil.getReportEntities(realm).isEmpty());
        useServer("https://one.example/RNOW");
        assertEquals("Sales of One", RealmUtil.getReportEntities(realm).get(0).getReportDescription());

        // removing a server profile takes its cached reports with it
        RealmUtil.deleteProfileEntity(realm, "https://ONE.example/rnow");
        assertTrue(RealmUtil.getReportEntities(realm).isEmpty());
        // No profile for the first server remains.
        assertTrue(RealmUtil.getProfileEntities(realm).stream().noneMatch(p -> p.getServerUrl().startsWith("https://one.")));
    }

    @Test
    public void openingACachedReportCountsItsViews() {
        useServer("https://views.example/rnow");
        RnElement element = new RnElement();
        element.setReportCode("VISIT");
        element.setReportDesp("Customer visit");
        element.setReportType("FRM");
        RealmUtil.saveReportEntity(realm, element);
        // Two opens are expected to give a count of 2 and set a last view date.
        RealmUtil.incrementViewCount(realm, "VISIT");
        RealmUtil.incrementViewCount(realm, "VISIT");

        ReportEntity stored = RealmUtil.getReportEntity(realm, "VISIT");
        // Joined so one assertion shows the count, the type and whether a view date was set.
        assertEquals("2|FRM|true", stored.getViewCount() + "|" + stored.getReportType() + "|" + (stored.getLastViewDate() != null));
        // Counting views must not add a second entry for the report.
        assertEquals(1, RealmUtil.getReportEntities(realm).size());
    }

    @Test
    public void offlineDraftIsSavedListedReopenedAndDeleted() throws Exception {
        useServer("https://drafts.example/rnow");
        // A header record with an Insert action, flagged offline, with two fields and three detail
        // lines under LINES.
        FormRecord draft = new FormRecord("VISIT", null);
        draft.setRecordId(UUID.randomUUID().toString());
        draft.setAction(FormRecord.RecordAction.Insert);
        draft.setDate(new Date());
        draft.setOfflined(true);
        draft.setFieldValue("CUSTOMER", "C001");
        draft.setFieldValue("NOTE", "first visit");
        for (String item : new String[]{"P200", "P300", "P400"}) {
            FormRecord line = new FormRecord("VISITLINE", null);
            line.setRecordId(UUID.randomUUID().toString());
            line.setAction(FormRecord.RecordAction.Insert);
            line.setFieldValue("ITEM", item);
            draft.getDetailRecords("LINES").add(line);
        }
        RFormUtil.insertRecord(draft, 30);
        // a record id opened from a link with nothing stored leaves an empty entry behind
        RealmUtil.getFormRecord(realm, "VISIT", "no-such-draft");

        // the offline list (OfflineRecordListScreen) and the menu badge show the one draft
        List<String> listed = new ArrayList<>();
        // Sorted newest first, as the offline list shows them; only the header must appear, not
        // the empty entry or the detail lines.
        for (FormRecordEntity entity : RealmUtil.getFormRecordEntities(realm).sort("date", Sort.DESCENDING)) {
            listed.add(entity.getReport().getReportCode() + "/" + entity.getRecordId());
        }
        assertEquals("[VISIT/" + draft.getRecordId() + "]", listed.toString());
        // The badge count stays at one as well.
        assertEquals(1, RealmUtil.countFormRecordEntities(realm));

        // edited offline again: a changed field is kept, a dropped one goes, and so do the first
        // two lines
        draft.setFieldValue("CUSTOMER", "C002");
        draft.removeField("NOTE");
        // Only the P400 line is kept.
        draft.getDetailRecords("LINES").removeIf(line -> !"P400".equals(line.getFieldValue("ITEM")));
        RFormUtil.updateRecord(draft, 30);
        FormRecord reopened = RealmUtil.getFormRecord(realm, "VISIT", draft.getRecordId());
        assertEquals("C002", reopened.getFieldValue("CUSTOMER"));
        assertNull(reopened.getFieldValue("NOTE"));
        // One detail entity is left after the update.
        assertEquals(1, RealmUtil.getFormRecordEntity(realm, "VISIT", draft.getRecordId()).getDetails().size());
        // An offline draft keeps its Insert action after an update.
        assertEquals(FormRecord.RecordAction.Insert, reopened.getAction());
        assertTrue(reopened.isOfflined());

        // deleting the draft deletes its line too, which would otherwise be listed on its own
        RFormUtil.deleteRecord(reopened, 30);
        // Both the list and the count must be empty after the delete.
        assertTrue(RealmUtil.getFormRecordEntities(realm).isEmpty());
        assertEquals(0, RealmUtil.countFormRecordEntities(realm));
    }

    @Test
    public void geocodeCacheEntriesExpireAfter360Days() {
        // Cached for key 1, this point and language en, with the address Central.
        RealmUtil.saveGeoInfoEntity(realm, 1, 22.2834, 114.1581, "en", "Central", false);
        // nearby points share the entry
        assertEquals("Central", RealmUtil.getGeoInfoEntity(realm, 1, 22.28341, 114.15809, "en").getAddress());

        // the sync worker's clean-up 359 days later keeps it, 361 days later drops it
        RealmUtil.deleteExpiredGeoInfoEntities(realm, new Date(System.currentTimeMillis() + 359 * DAY));
        assertEquals("Central", RealmUtil.getGeoInfoEntity(realm, 1, 22.2834, 114.1581, "en").getAddress());
        // 361 days later is past the 360-day limit.
        RealmUtil.deleteExpiredGeoInfoEntities(realm, new Date(System.currentTimeMillis() + 361 * DAY));
        // A missing entry comes back as an object with a null address, not as null.
        assertNull(RealmUtil.getGeoInfoEntity(realm, 1, 22.2834, 114.1581, "en").getAddress());
    }
}
