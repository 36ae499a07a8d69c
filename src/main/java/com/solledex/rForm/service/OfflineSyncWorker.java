/*
 * Downloads form definitions, lookup datasets, logos and button images into the local Realm store
 * so forms can be used offline. Afterwards it deletes or empties stored forms that meet the
 * cleanup rules. doWork runs a chain of gate checks and then hands over to syncReports.
 * syncReports picks candidate forms from Realm and then runs three phases in order, each on
 * threadCount threads draining a shared ConcurrentLinkedQueue: form definitions (which also fill
 * the lookup and primary-lookup queues), column lookups, and primary lookups. The phases share the
 * progress counters, the cancelled flag and a list of databases that reported connection failures,
 * and progress reaches WorkManager as the integer "OfflineSyncProgress".
 */
package com.solledex.rForm.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnLookup;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.realm.FormLogoEntity;
import com.solledex.rForm.realm.LookupEntity;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.JsonHelper;
import app.files.ValueHolder;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * The fields below are shared between doWork, onStopped and the threads that syncReports starts
 * for each phase; of them, only cancelled is declared volatile.
 */
public class OfflineSyncWorker extends Worker {
    /**
     * Number of threads started for each of the three phases. The constructor sets it to 1 in Auto
     * mode and to one thread per available processor in the other modes.
     */
    private int threadCount;
    /**
     * Milliseconds a report thread sleeps after an item that downloaded or rewrote data, and only
     * while more reports are still queued. The constructor sets 500 in Auto mode and 50 otherwise.
     */
    private int reportDelay;
    /**
     * The same pause for the two lookup phases. The constructor derives it as reportDelay times 10
     * in Auto mode (5000 ms) or times 4 otherwise (200 ms).
     */
    private int lookupDelay;
    /**
     * Number of work units discovered so far. It starts with the candidate count and keeps growing
     * while the phases run, as forced definition downloads, lookups, logos, images and sub-forms
     * are found, so the computed ratio can fall between two calls.
     */
    private float progressTotal = 0;
    /**
     * Units finished, divided by progressTotal in computeProgressPercent. Items that are skipped,
     * or whose lookup data was copied instead of downloaded, are still counted here so the ratio
     * can reach 1.
     */
    private float progressDone  = 0;
    /**
     * Reports polled in the report phase whose type is not FRM. They get no per-item progress
     * count; the total is added to progressDone in one step after that phase's threads have
     * finished.
     */
    private float skippedCount  = 0;
    /**
     * Highest percentage already published. publishProgress sends only values above it, doWork
     * resets it to 0 at the start of a sync, and the finally block of doWork sets it to 100.
     */
    private int lastPercent = -1;
    /**
     * Processor count, read once when the class loads and used as the thread count outside Auto
     * mode.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Set by onStopped when WorkManager cancels or stops this run; the worker threads check it
     * between items. Each run gets its own worker instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Default that applies when the input data carries no "syncMode" key; the constructor replaces
     * it with the mode decoded from the input.
     */
    private SyncMode syncMode = SyncMode.Auto;

    /**
     * Run modes passed to the worker as integer codes 1 to 3. Auto runs one high-priority thread
     * with long pauses and applies every age and error filter. Manual bypasses most of those
     * filters and always requests lookup downloads. Background uses the multi-threaded settings
     * but keeps the filters.
     */
    public enum SyncMode {
        Auto(1),
        Background(2),
        Manual(3);

        SyncMode(int code) {
            this.code = code;
        }

        private int code;
        /**
         * Reverse lookup from code to constant, filled once by the static block below. Because it
         * is a raw Map, fromCode has to cast the value it gets back.
         */
        private static Map codeToMode = new HashMap<>();

        public int getCode() {
            return code;
        }

        static {
            // Runs after all constants are constructed, so values() already holds Auto, Background
            // and Manual with codes 1, 2 and 3.
            for (SyncMode env : values()) { codeToMode.put(env.code, env); }
        }

        /**
         * Returns null for any code other than 1, 2 or 3, since the map has no entry for it.
         */
        public static SyncMode fromCode(int code) { return (SyncMode) codeToMode.get(code); }
    }

    /**
     * Reads "syncMode" from the input data, using Auto's code 1 when the key is absent, and
     * derives the threading and pause settings from the mode. Example: Auto gives 1 thread, 500 ms
     * and 5000 ms. Background or Manual on an 8-core device gives 8 threads, 50 ms and 200 ms.
     */
    public OfflineSyncWorker(@NonNull Context context,
                               @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        syncMode = SyncMode.fromCode(workerParams.getInputData().getInt("syncMode", syncMode.getCode()));
        threadCount = (syncMode == SyncMode.Auto) ? 1 : cpuCount;
        reportDelay = (syncMode == SyncMode.Auto) ? 500 : 50;
        lookupDelay = reportDelay * ((syncMode == SyncMode.Auto) ? 10 : 4);
    }

    @Override
    public Result doWork() {
        ListenableWorker.Result result;

        Date startDate = RFormUtil.logEventStart("OfflineSyncWorker.onHandleIntent",
                "SyncOfflineData", null);

        try {
            // Checked before any settings or Realm work, so an offline device does not spend time
            // on them.
            if (!RFormUtil.isNetworkAvailable()) { result = ListenableWorker.Result.retry(); return result; }

            // Without a user there is nothing to download. Returning success rather than retry
            // keeps WorkManager from rescheduling the run for this reason.
            if (RFormUtil.isEmpty(AppConfig.getInstance().getUserId())) {
                result = ListenableWorker.Result.success();
                return result;
            }

            // Called before the two AppConfig flags below are read.
            RFormUtil.refreshAppSettings();

            if (AppConfig.getInstance().getDisableOfflineDataDownload()) {
                result = ListenableWorker.Result.success(); return result;
            }

            if (!AppConfig.getInstance().isOfflineModeEnabled()) { result = ListenableWorker.Result.success(); return result; }

            // lastPercent starts at 0 here rather than -1, so a computed 0% is never published and
            // the first update sent is at least 1%.
            progressTotal = 0;
            progressDone = 0;
            lastPercent = 0;

            // Has its own try block, so a failure while deleting expired geo entries is only
            // logged and the sync goes on. try-with-resources closes this Realm instance before
            // the sync threads open their own.
            try (Realm realm = RealmUtil.getRealmInstance()) {
                RealmUtil.deleteExpiredGeoInfoEntities(realm, new Date());
            } catch (Exception e) {
                RFormUtil.logException("OfflineSyncWorker.onHandleIntent", e);
            }
            RFormUtil.prepareOfflineSync();

            // The session id is only tested for emptiness. An empty id leads to retry, on the same
            // terms as a missing network.
            String userLoginToken = WebServiceUtil.getInstance().getSessionId();

            if (RFormUtil.isEmpty(userLoginToken)) { result = ListenableWorker.Result.retry(); return result; }

            // syncReports catches and logs its own exceptions. This point is therefore reached,
            // and success returned, even when single forms or lookups failed along the way.
            syncReports();

            result = ListenableWorker.Result.success();
        }
        catch (Exception e) {
            // Reached by exceptions from the gate checks, the settings refresh, the offline
            // preparation or the session lookup. Returning failure tells WorkManager not to retry
            // this run.
            RFormUtil.logException("OfflineSyncWorker.doWork", e);
            result = ListenableWorker.Result.failure();
        }
        finally {
            // Runs for retry, failure and success alike. The final progress value of 100 is
            // published and the cancelled flag is cleared.
            lastPercent = 100;
            cancelled = false;
            RFormUtil.logEventAt(startDate, "OfflineSyncWorker.onHandleIntent", "SyncOfflineData", null);
            Data data = new Data.Builder().putInt("OfflineSyncProgress", 100).build();
            setProgressAsync(data);
        }

        return result;
    }

    @Override
    public void onStopped() {
        // Cancellation only sets the flag. Threads see it at their next check, so an item already
        // past those checks is finished before the thread stops.
        super.onStopped();
        cancelled = true;
    }

    /**
     * Example: 3 of 8 units done gives 37.5, which rounds to 38. Returns 100 once done reaches or
     * passes total, and 0 while either counter is zero, which also avoids a division by zero.
     */
    private int computeProgressPercent() {
        if (progressDone > 0 && progressTotal > 0) {
            if (progressDone < progressTotal) {
                return Math.round((progressDone / progressTotal) * 100);
            } else return 100;
        } else return 0;
    }

    /**
     * Publishes only a strictly higher percentage, so reported progress never moves backwards.
     * Example: 5 of 10 done publishes 50. If ten more lookups are then discovered, the ratio
     * becomes 5 of 20 and 25% is not sent; nothing new appears until the ratio passes 50% again.
     */
    private void publishProgress() {
        int proPct = computeProgressPercent();
        if (proPct >= 0 && proPct <= 100 && proPct > lastPercent) {
            lastPercent = proPct;
            Data progressData = new Data.Builder().putInt("OfflineSyncProgress", lastPercent).build();
            setProgressAsync(progressData);
        }
    }

    /**
     * Whole days from d1 to d2, truncated toward zero by integer division: 47 hours gives 1, and a
     * d2 earlier than d1 gives a negative count. Both arguments must be non-null, so callers
     * substitute -1 themselves for a missing date.
     */
    private int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /** Whether a report code is already in the sync list; the caller holds the list's lock. */
    private static boolean isQueued(List<ReportSyncItem> reportsToSync, String reportCode) {
        // The comparison ignores case, so "abc" and "ABC" count as the same queued code.
        for (ReportSyncItem syncItem : reportsToSync) {
            if (syncItem.getReportCode().equalsIgnoreCase(reportCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order of the steps matters. The report phase fills pendingLookups and primaryLookups, so
     * its threads are joined before the column lookup phase starts, and that phase is joined
     * before primary lookups run. Cleanup comes last, so it reads the sync dates the phases have
     * just written. Returns early, without publishing anything, when there is no network or the
     * run was cancelled.
     */
    private void syncReports() {
        if (!RFormUtil.isNetworkAvailable()) return;
        if (cancelled) return;

        Date startDate = RFormUtil.logEventStart("OfflineSyncWorker.syncReports", "SyncReports", null);

        publishProgress();

        try {
            // Server-side list of forms, only read from here on. It is used to drop visible forms
            // missing from it, to find each form's change dates, to check sub-forms and to decide
            // cleanup.
            ArrayList<RnElement> reportList = RFormUtil.getReportList(true);

            ObjectMapper mapper = JsonHelper.getMapper();

            // Holds the selected candidates. During the report phase it also records sub-forms
            // added by the threads, under its own lock. After the phases it is cleared and reused
            // for the cleanup candidates.
            LinkedList<ReportSyncItem> reportsToSync = new LinkedList<>();

            // The main form bypasses the age filters during selection and is never passed to
            // cleanup.
            String mainFormReportCode = AppConfig.getInstance().getMainFormReportCode();

            try( Realm realm = RealmUtil.getRealmInstance() ) {
                RealmResults<ReportEntity> reportEntitiesQuery = RealmUtil.getReportEntities(realm);
                // The results are sorted ascending by beanLastAutoSyncDate, so forms auto-synced
                // longest ago enter the queue first and are processed first.
                if (reportEntitiesQuery != null && !reportEntitiesQuery.isEmpty()) {
                    // Iteration runs over an array copy of the results of the sort(...) call, not
                    // over the live RealmResults. Skipping entries with continue therefore cannot
                    // disturb the query, and later writes to the Realm do not change the sequence.
                    for (ReportEntity reportEntity : new LinkedList<>(Arrays.asList(reportEntitiesQuery.sort("beanLastAutoSyncDate").toArray(new ReportEntity[reportEntitiesQuery.size()])))) {
                        // Basic filters: the entity must be live in this Realm and have a code, a
                        // description and a type. Only type FRM, compared without case, is taken,
                        // and codes ending in "-ATT" are left out.
                        if (!reportEntity.isManaged()) continue;
                        if (!reportEntity.isValid()) continue;
                        if (RFormUtil.isEmpty(reportEntity.getReportCode())) continue;
                        if (RFormUtil.isEmpty(reportEntity.getReportDescription())) continue;
                        if (RFormUtil.isEmpty(reportEntity.getReportType())) continue;
                        if (!reportEntity.getReportType().equalsIgnoreCase("FRM")) continue;
                        if (reportEntity.getReportCode().endsWith("-ATT")) continue;

                        // Outside Manual mode, forms that have failed three or more times are
                        // dropped, and forms other than the main form must also pass the age rules
                        // below.
                        if (syncMode != SyncMode.Manual) {
                            if (reportEntity.getSyncError() >= 3) continue;

                            if (RFormUtil.isEmpty(mainFormReportCode) || !RFormUtil.stringsEqual(reportEntity.getReportCode(), mainFormReportCode)) {
                                // Ignoruj nieotwierane formatki, które ostatnio utworzono
                                // lub zmieniono ponad 4 tygodnie temu
                                if (reportEntity.getViewCount() == 0) {
                                    // A never-opened form is kept only if its last update date, or
                                    // its create date when no update date is stored, is under 28
                                    // days old. Example: updated 10 days ago gives 10 < 28 and is
                                    // kept; updated 30 days ago is dropped; with neither date the
                                    // expression is false and the form is dropped.
                                    boolean lastViewedIn4weeks = (reportEntity.getCreateDate() != null || reportEntity.getLastUpdateDate() != null) &&
                                            daysBetween((reportEntity.getLastUpdateDate() != null) ? reportEntity.getLastUpdateDate() : reportEntity.getCreateDate(), new Date()) < (4 * 7);

                                    if (!lastViewedIn4weeks) continue;
                                }
                                // Ignoruj inne formatki, do których ostatnio nastąpił dostęp
                                // ponad 4 tygodnie temu
                                else {
                                    // An opened form is dropped only when both of these hold: its
                                    // last view is unknown or at least 28 days old, and its
                                    // definition was last synced at least 28 days ago. A missing
                                    // sync date gives -1, which keeps the form. Example: viewed 40
                                    // days ago and synced 30 days ago is dropped; viewed 40 days
                                    // ago but synced 5 days ago is kept.
                                    int numDaysSinceLastView = (reportEntity.getLastViewDate() != null)
                                            ? daysBetween(reportEntity.getLastViewDate(), new Date()) : -1;

                                    int numDaysSinceLastSync = (reportEntity.getBeanLastSyncDate() != null)
                                            ? daysBetween(reportEntity.getBeanLastSyncDate(), new Date()) : -1;

                                    if ((numDaysSinceLastView < 0 || numDaysSinceLastView >= (4 * 7)) &&
                                            (numDaysSinceLastSync >= (4 * 7))) {
                                        continue;
                                    }
                                }
                            }
                        }

                        // Widoczne formatki spoza listy formatek są pomijane
                        if (!reportEntity.isInvisible() && reportList != null && !reportList.isEmpty()) {
                            boolean inReportList = false;

                            for (RnElement rnElement : reportList) {
                                if (RFormUtil.isEmpty(rnElement.getReportCode())) continue;

                                if (rnElement.getReportCode().contentEquals(reportEntity.getReportCode())) {
                                    inReportList = true; break;
                                }
                            }

                            if (!inReportList) continue;
                        }

                        // The item copies plain values out of the entity. The entity belongs to
                        // this Realm instance, which closes at the end of the try block, while the
                        // items are later used by other threads.
                        reportsToSync.add(new ReportSyncItem(reportEntity));
                    }
                }
            }

            if (!reportsToSync.isEmpty()) {
                // The phases only run with at least one candidate; with none they are skipped
                // entirely and only the cleanup runs.
                progressTotal += reportsToSync.size();

                publishProgress();

                // Queues shared by the phase threads. pendingReports is drained by the report
                // phase. pendingLookups is filled by that phase and drained by the column lookup
                // phase. primaryLookups collects forms whose primary lookup (option 0) must run in
                // the last phase. processedLookups remembers finished lookup items.
                // failedDatabases lists database names whose errors matched a connection failure.
                ConcurrentLinkedQueue<ReportSyncItem> pendingReports = new ConcurrentLinkedQueue<>(reportsToSync);
                ConcurrentLinkedQueue<LookupSyncItem> pendingLookups = new ConcurrentLinkedQueue<>();
                ConcurrentLinkedQueue<LookupSyncItem> processedLookups = new ConcurrentLinkedQueue<>();
                ConcurrentLinkedQueue<ReportSyncItem> primaryLookups = new ConcurrentLinkedQueue<>();
                ConcurrentLinkedQueue<String> failedDatabases = new ConcurrentLinkedQueue<>();

                // Compared below with elapsed minutes. A lookup dataset is therefore fetched again
                // after more than 360 minutes (6 hours) on Wi-Fi, or after more than 1440 minutes
                // (24 hours) on other connections.
                int maxHoursBetweenDownloads = RFormUtil.isWifiConnected() ? (6 * 60) : (24 * 60);

                // Each thread opens its own Realm instance, because Realm instances and the
                // objects they load are bound to the opening thread. Threads poll until the queue
                // is empty. isEmpty and poll are separate calls, so another thread may take the
                // last item in between; poll then returns null, which the loop skips.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try (Realm realm = RealmUtil.getRealmInstance() ) {
                            while (true) {
                                if (pendingReports == null || pendingReports.isEmpty()) break;

                                ReportSyncItem item = pendingReports.poll();

                                if (item == null) continue;
                                if (item.isDone()) continue;
                                // Set to true once a download or rewrite happened for this item.
                                // Only then does the thread pause reportDelay before taking the
                                // next one.
                                ValueHolder<Boolean> dataSynchronized = new ValueHolder<>();

                                try {
                                    // Leaving the loop here leaves the remaining items in the
                                    // queue unprocessed, but the finally block still marks the
                                    // current item done.
                                    if (!RFormUtil.isNetworkAvailable()) break;
                                    if (cancelled) break;

                                    // An item without a type asks the server for one. If the
                                    // server returns nothing, the item stays untyped and is
                                    // counted in skippedCount.
                                    if (RFormUtil.isEmpty(item.getReportType())
                                            && RFormUtil.isNetworkAvailable()) {
                                        String reportType = WebServiceUtil.getInstance().getReportExtension(item.getReportCode());
                                        if (!RFormUtil.isEmpty(reportType)) item.setReportType(reportType);
                                    }

                                    if (!RFormUtil.isEmpty(item.getReportType()) &&
                                            item.getReportType().equalsIgnoreCase("FRM")) {

                                        // The entire report step runs inside one transaction on
                                        // this thread's Realm, including the downloads. This is
                                        // why managed-entity setters such as setBeanJson and
                                        // setBeanLastSyncDate can be called directly below.
                                        RealmUtil.runInTransaction(realm, new RealmUtil.RealmTransaction() {
                                            @Override
                                            public void execute(@NonNull Realm realm) {
                                                // The entity is read again by code because the item
                                                // holds only copies. The checks are repeated because
                                                // the stored entity may have changed since
                                                // selection. The error limit here uses the count
                                                // that was copied into the item.
                                                ReportEntity reportEntity = RealmUtil.getReportEntity(realm, item.getReportCode());

                                                if (reportEntity == null) return;
                                                if (!reportEntity.isManaged()) return;
                                                if (!reportEntity.isValid()) return;
                                                if (RFormUtil.isEmpty(reportEntity.getReportCode())) return;
                                                if (RFormUtil.isEmpty(reportEntity.getReportDescription()))
                                                    return;
                                                if (syncMode != SyncMode.Manual) {
                                                    if (item.getSyncError() >= 3) return;
                                                }

                                                RnElement reportElement = null;

                                                // Pozycja formatki na liście formatek (daty zmian definicji)
                                                for (RnElement rnElement : reportList) {
                                                    if (RFormUtil.isEmpty(rnElement.getReportCode()))
                                                        continue;

                                                    if (rnElement.getReportCode().contentEquals(reportEntity.getReportCode())) {
                                                        reportElement = rnElement;
                                                        break;
                                                    }
                                                }

                                                Report offlineReport = null;

                                                try {
                                                    Date reportUpdateDate = null;

                                                    // The server's last update date is preferred. The
                                                    // create date is used only when there is no update
                                                    // date or the update date could not be parsed.
                                                    if (reportElement != null) {
                                                        if (!RFormUtil.isEmpty(reportElement.getLastUpdateDate()))
                                                            reportUpdateDate = RFormUtil.parseDate(reportElement.getLastUpdateDate());

                                                        if (reportUpdateDate == null && !RFormUtil.isEmpty(reportElement.getCreateDate()))
                                                            reportUpdateDate = RFormUtil.parseDate(reportElement.getCreateDate());
                                                    }

                                                    // Pełna definicja formatki jest pobierana, chyba że
                                                    // nie zmieniła się od ostatniej synchronizacji.
                                                    boolean forceSync = !(reportUpdateDate != null &&
                                                            !RFormUtil.isEmpty(reportEntity.getBeanJson()) &&
                                                            reportEntity.getBeanLastSyncDate() != null &&
                                                            reportUpdateDate.getTime() <= reportEntity.getBeanLastSyncDate().getTime());

                                                    // A cached definition without a database name is
                                                    // downloaded again. JSON that fails to parse leaves
                                                    // offlineReport null, which also leads to a download
                                                    // below.
                                                    if (!forceSync && !RFormUtil.isEmpty(reportEntity.getBeanJson())) {
                                                        try {
                                                            offlineReport = mapper.readValue(reportEntity.getBeanJson(), Report.class);

                                                            if (offlineReport != null) {
                                                                if (RFormUtil.isEmpty(offlineReport.getDatabaseName()))
                                                                    forceSync = true;
                                                            }
                                                        } catch (Exception e) {
                                                            RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                        }
                                                    }

                                                    if (forceSync || offlineReport == null) {
                                                        // Pobieranie informacji o formatce
                                                        RFormUtil.logInfo("OfflineSyncWorker.syncReports",
                                                                String.format("Syncing report script [%s] %s", reportEntity.getReportCode(), reportEntity.getReportDescription()));

                                                        // Length of the stored JSON in characters before the
                                                        // download, or 0 when there is none. It is compared
                                                        // with the new length to detect a changed
                                                        // definition.
                                                        int oldBeanByteSize = (reportEntity.getBeanJson() != null) ? reportEntity.getBeanJson().length() : 0;

                                                        offlineReport = RFormUtil.getOnlineReport(reportEntity.getReportCode());

                                                        // Both fields are set on the managed entity inside
                                                        // the running transaction. beanLastSyncDate is
                                                        // written separately, in the finally block at the
                                                        // end of this step.
                                                        reportEntity.setBeanJson(mapper.writeValueAsString(offlineReport));
                                                        reportEntity.setBeanLastAutoSyncDate(Calendar.getInstance().getTime());

                                                        // Po pobraniu definicji formatki statusy błędów
                                                        // komórek słownikowych i zdjęć są zerowane,
                                                        // dzięki czemu zostaną pobrane od nowa
                                                        if (reportEntity.getLookups() != null) {
                                                            for (LookupEntity lookupEntity : reportEntity.getLookups()) {
                                                                if (lookupEntity.getSyncError() > 0) {
                                                                    RealmUtil.saveLookupFieldValues(realm,
                                                                            reportEntity.getReportCode(),
                                                                            lookupEntity.getOptionId(),
                                                                            new Hashtable<String, Object>() {{
                                                                                put("syncError", 0);
                                                                            }});
                                                                }
                                                            }
                                                            if (reportEntity.getFormLogos() != null) {
                                                                for (FormLogoEntity logoEntity : reportEntity.getFormLogos()) {
                                                                    if (logoEntity.getSyncError() > 0) {
                                                                        RealmUtil.saveFormLogoFieldValues(realm,
                                                                                reportEntity.getReportCode(),
                                                                                logoEntity.getFieldName(),
                                                                                new Hashtable<String, Object>() {{
                                                                                    put("syncError", 0);
                                                                                }});
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // The form is queued for its primary lookup in
                                                        // Manual mode, when the server reported a change
                                                        // date, or when the JSON length changed. Example:
                                                        // Auto mode, no server date, 5120 characters before
                                                        // and after, so the form is not queued.
                                                        if (syncMode == SyncMode.Manual || reportUpdateDate != null || oldBeanByteSize != ((reportEntity.getBeanJson() != null) ? reportEntity.getBeanJson().length() : 0))
                                                            primaryLookups.add(item);

                                                        dataSynchronized.set(true);
                                                        progressTotal++;
                                                    }

                                                    // Only definitions with at least one band go on to
                                                    // lookups and images. The database name recorded on
                                                    // the item is passed to every lookup item built from
                                                    // it and is the key that failedDatabases uses.
                                                    if (offlineReport != null && offlineReport.getBands() != null && !offlineReport.getBands().isEmpty()) {
                                                        item.setDatabaseName(offlineReport.getDatabaseName());

                                                        if (item.getReportType().equalsIgnoreCase("FRM")) {
                                                            // Pobieranie listy pozycji słownikowych dla danego formularza
                                                            boolean needPrimaryLookups = syncMode != SyncMode.Manual ?
                                                                    (((item.getLastViewDate() != null) ? daysBetween(item.getLastViewDate(), new Date()) : -1) < 0 || ((item.getLastViewDate() != null) ? daysBetween(item.getLastViewDate(), new Date()) : -1) >= (4 * 7)) &&
                                                                            (daysBetween(((item.getBeanLastSyncDate() != null) ? item.getBeanLastSyncDate() : new Date()), new Date()) >= (4 * 7))
                                                                        : false;

                                                            // Every column of every band is visited. Lookups are
                                                            // only queued for forms that allow adding and are
                                                            // not read-only, while images and sub-forms are
                                                            // handled for all forms.
                                                            for (Band band : offlineReport.getBands().values()) {
                                                                if (band.getColumns() != null && !band.getColumns().isEmpty()) {
                                                                    for (Column column : band.getColumns().values()) {
                                                                        if (offlineReport.isAllowAdd() && !offlineReport.isReadOnly()) {
                                                                            if (column.getLookup() != null) {
                                                                                // Only positive option ids are queued here; option 0
                                                                                // is the primary lookup, which runs separately in
                                                                                // the last phase.
                                                                                if (column.getLookup().getOptionID() > 0) {
                                                                                    LookupEntity lookupEntity = RealmUtil.getLookupEntity(realm, reportEntity.getReportCode(), Integer.valueOf(column.getLookup().getOptionID()));
                                                                                    if (lookupEntity != null && lookupEntity.isManaged() && lookupEntity.isValid()) {
                                                                                        // Manual mode always downloads. Otherwise a dataset
                                                                                        // never synced is downloaded, and a synced one only
                                                                                        // when more minutes than maxHoursBetweenDownloads
                                                                                        // have passed. Example: a last sync 400 minutes ago
                                                                                        // gives 400 > 360, so true on Wi-Fi, but false on
                                                                                        // other connections, where the limit is 1440.
                                                                                        boolean doLookupSync =
                                                                                                (syncMode == SyncMode.Manual) ? true :
                                                                                                        (lookupEntity.getDataSetLastSyncDate() != null) ?
                                                                                                                TimeUnit.MILLISECONDS.toMinutes(Calendar.getInstance().getTime().getTime() -
                                                                                                                        lookupEntity.getDataSetLastSyncDate().getTime()) > maxHoursBetweenDownloads : true;

                                                                                        // Outside Manual mode, a lookup with three or more
                                                                                        // failures is not downloaded. An empty dataset is
                                                                                        // also not fetched for a never-viewed form, or when
                                                                                        // needPrimaryLookups is true.
                                                                                        if (syncMode != SyncMode.Manual) {
                                                                                            if (lookupEntity.getSyncError() >= 3) doLookupSync = false;
                                                                                            if (RFormUtil.isEmpty(lookupEntity.getDataSetJson())) {
                                                                                                if (item.getViewCount() == 0) doLookupSync = false;
                                                                                                if (needPrimaryLookups) doLookupSync = false;
                                                                                            }
                                                                                        }

                                                                                        if (doLookupSync) {
                                                                                            // Each queued item adds one unit to progressTotal.
                                                                                            // It carries the form's database name and the
                                                                                            // conditional flag of the column lookup it came
                                                                                            // from.
                                                                                            LookupSyncItem lookupSyncItem = new LookupSyncItem(lookupEntity);
                                                                                            lookupSyncItem.setDatabaseName(item.getDatabaseName());
                                                                                            lookupSyncItem.setConditionalLookup(column.getLookup().isConditionalLookup());
                                                                                            pendingLookups.add(lookupSyncItem);
                                                                                            progressTotal++;
                                                                                        }
                                                                                    }
                                                                                }

                                                                                // Sub-detail lookups of the same column follow the
                                                                                // same rules, each with its own option id and
                                                                                // conditional flag.
                                                                                if (column.getLookup().getSubDetailLookups() != null) {
                                                                                    for (ColumnLookup subDetailLookup : column.getLookup().getSubDetailLookups()) {
                                                                                        if (subDetailLookup.getOptionID() > 0) {
                                                                                            LookupEntity lookupEntity = RealmUtil.getLookupEntity(realm, reportEntity.getReportCode(), Integer.valueOf(subDetailLookup.getOptionID()));
                                                                                            if (lookupEntity != null && lookupEntity.isManaged() && lookupEntity.isValid()) {
                                                                                                boolean doLookupSync =
                                                                                                        (syncMode == SyncMode.Manual) ? true :
                                                                                                                (lookupEntity.getDataSetLastSyncDate() != null) ?
                                                                                                                        TimeUnit.MILLISECONDS.toMinutes(Calendar.getInstance().getTime().getTime() -
                                                                                                                                lookupEntity.getDataSetLastSyncDate().getTime()) > maxHoursBetweenDownloads : true;

                                                                                                if (syncMode != SyncMode.Manual) {
                                                                                                    if (lookupEntity.getSyncError() >= 3) doLookupSync = false;
                                                                                                    if (RFormUtil.isEmpty(lookupEntity.getDataSetJson())) {
                                                                                                        if (item.getViewCount() == 0) doLookupSync = false;
                                                                                                        if (needPrimaryLookups) doLookupSync = false;
                                                                                                    }
                                                                                                }

                                                                                                if (doLookupSync) {
                                                                                                    LookupSyncItem lookupSyncItem = new LookupSyncItem(lookupEntity);
                                                                                                    lookupSyncItem.setDatabaseName(item.getDatabaseName());
                                                                                                    lookupSyncItem.setConditionalLookup(subDetailLookup.isConditionalLookup());
                                                                                                    pendingLookups.add(lookupSyncItem);
                                                                                                    progressTotal++;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }

                                                                        // A stored logo that has data is fetched again in
                                                                        // Manual mode, or when the server's change date is
                                                                        // later than the entity's last update date. When
                                                                        // there is no entity or no data, the download is
                                                                        // always wanted at this step.
                                                                        if (column.getType() == ColumnType.RFormLogo) {
                                                                            FormLogoEntity logoEntity = RealmUtil.getFormLogoEntity(realm, reportEntity.getReportCode(), column.getKey());

                                                                            boolean doLogoSync = (logoEntity != null && logoEntity.getLogoData() != null) ?
                                                                                    (syncMode == SyncMode.Manual) ? true : (
                                                                                            // Jeśli wykryto zmiany wprowadzone po ostatniej synchro
                                                                                            // formatki na serwerze to pobierz info o zdjęciu z bazy
                                                                                            ((reportUpdateDate != null && reportEntity.getLastUpdateDate() != null) &&
                                                                                                    reportUpdateDate.getTime() > reportEntity.getLastUpdateDate().getTime()))
                                                                                    : true;

                                                                            // These limits apply only outside Manual mode and
                                                                            // only when an entity exists. They are three or more
                                                                            // failures, an empty image for a never-viewed form
                                                                            // or with needPrimaryLookups set, and, in Background
                                                                            // mode, a missing Wi-Fi connection unless the form
                                                                            // is queued for its primary lookup.
                                                                            if (syncMode != SyncMode.Manual && logoEntity != null) {
                                                                                if (logoEntity.getSyncError() >= 3) doLogoSync = false;

                                                                                if ((logoEntity.getLogoData() == null || logoEntity.getLogoData().length == 0) &&
                                                                                        item.getViewCount() == 0)
                                                                                    doLogoSync = false;

                                                                                if ((logoEntity.getLogoData() == null || logoEntity.getLogoData().length == 0) &&
                                                                                        needPrimaryLookups)
                                                                                    doLogoSync = false;

                                                                                if (!primaryLookups.contains(item) && (syncMode != SyncMode.Auto) && !RFormUtil.isWifiConnected())
                                                                                    doLogoSync = false;
                                                                            }

                                                                            if (doLogoSync) {
                                                                                // When doLogoSync came from the "no entity" branch,
                                                                                // the column key serves as the field name and the
                                                                                // error count starts at 0.
                                                                                final String finalFieldName = (logoEntity != null) ? logoEntity.getFieldName() : column.getKey();
                                                                                final int finalSyncError = (logoEntity != null) ? logoEntity.getSyncError() : 0;

                                                                                try {
                                                                                    // These returns leave the whole transaction body, so
                                                                                    // the remaining columns of this form are not
                                                                                    // visited. The finally block below and the one
                                                                                    // closing the report step still run.
                                                                                    if (!RFormUtil.isNetworkAvailable()) return;
                                                                                    if (cancelled) return;
                                                                                    // On this path, the unit added to progressTotal is
                                                                                    // matched by the progressDone increment in the
                                                                                    // finally block.
                                                                                    progressTotal++; RFormUtil.loadLogo(reportEntity.getReportCode(), column.getKey(), 0, 0);
                                                                                } catch (Exception e) {
                                                                                    // A failure raises the logo's error count by one,
                                                                                    // starting from 0 when no entity existed. The count
                                                                                    // is stored under the entity's field name, or under
                                                                                    // the column key when there is no entity.
                                                                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                                                    RealmUtil.saveFormLogoFieldValues(realm, item.getReportCode(), finalFieldName, new Hashtable<String, Object>() {{
                                                                                        put("syncError", finalSyncError + 1);
                                                                                    }});
                                                                                } finally {
                                                                                    dataSynchronized.set(true);
                                                                                    progressDone++;
                                                                                }
                                                                            }
                                                                        } else if (column.getType() == ColumnType.Button ||
                                                                                column.getType() == ColumnType.ButtonNew ||
                                                                                column.getType() == ColumnType.ButtonSave ||
                                                                                column.getType() == ColumnType.ButtonPost) {
                                                                            FormLogoEntity logoEntity = RealmUtil.getFormLogoEntity(realm, reportEntity.getReportCode(), column.getKey());

                                                                            boolean doLogoSync = (logoEntity != null && logoEntity.getLogoData() != null) ?
                                                                                    (syncMode == SyncMode.Manual) ? true : (
                                                                                            // Jeśli wykryto zmiany wprowadzone po ostatniej synchro
                                                                                            // formatki na serwerze to pobierz info o zdjęciu z bazy
                                                                                            ((reportUpdateDate != null && reportEntity.getLastUpdateDate() != null) &&
                                                                                                    reportUpdateDate.getTime() > reportEntity.getLastUpdateDate().getTime()))
                                                                                    : true;

                                                                            if (syncMode != SyncMode.Manual && logoEntity != null) {
                                                                                if (logoEntity.getSyncError() >= 3) doLogoSync = false;

                                                                                if ((logoEntity.getLogoData() == null || logoEntity.getLogoData().length == 0) &&
                                                                                        item.getViewCount() == 0)
                                                                                    doLogoSync = false;

                                                                                if ((logoEntity.getLogoData() == null || logoEntity.getLogoData().length == 0) &&
                                                                                        needPrimaryLookups)
                                                                                    doLogoSync = false;

                                                                                if (!primaryLookups.contains(item) && (syncMode != SyncMode.Auto) && !RFormUtil.isWifiConnected())
                                                                                    doLogoSync = false;
                                                                            }

                                                                            if (doLogoSync) {
                                                                                final String finalFieldName = (logoEntity != null) ? logoEntity.getFieldName() : column.getKey();
                                                                                final int finalSyncError = (logoEntity != null) ? logoEntity.getSyncError() : 0;

                                                                                try {
                                                                                    if (!RFormUtil.isNetworkAvailable()) return;
                                                                                    if (cancelled) return;
                                                                                    progressTotal++; RFormUtil.loadBitmap(reportEntity.getReportCode(), column.getKey(), 0, 0);
                                                                                } catch (Exception e) {
                                                                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                                                    RealmUtil.saveFormLogoFieldValues(realm, item.getReportCode(), finalFieldName, new Hashtable<String, Object>() {{
                                                                                        put("syncError", finalSyncError + 1);
                                                                                    }});
                                                                                } finally {
                                                                                    dataSynchronized.set(true);
                                                                                    progressDone++;
                                                                                }
                                                                            }
                                                                        } else if (column.getType() == ColumnType.SubDetailBand) {
                                                                            Boolean subDetailFormUrlDownloaded = false;
                                                                            SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) column;

                                                                            if (!RFormUtil.isEmpty(subDetailBandColumn.getSubDetailReportCode())) {
                                                                                // reportsToSync is a plain LinkedList shared by all
                                                                                // worker threads. It is read and appended here only
                                                                                // while holding its lock, as other threads may do the
                                                                                // same.
                                                                                synchronized (reportsToSync) {
                                                                                    subDetailFormUrlDownloaded = isQueued(reportsToSync, subDetailBandColumn.getSubDetailReportCode());
                                                                                }

                                                                                // A sub-form already in reportsToSync, whether
                                                                                // selected or added by any thread, is not fetched
                                                                                // again; continue moves on to the next column.
                                                                                if (subDetailFormUrlDownloaded) continue;

                                                                                try {
                                                                                    boolean isSubDetailForm = false;

                                                                                    if (!RFormUtil.isEmpty(subDetailBandColumn.getSubDetailReportCode())) {
                                                                                        // Only sub-forms present in the server list, matched
                                                                                        // by case-sensitive code, are downloaded.
                                                                                        for (RnElement rnElement : reportList) {
                                                                                            if (RFormUtil.isEmpty(rnElement.getReportCode())) continue;

                                                                                            if (rnElement.getReportCode().contentEquals(subDetailBandColumn.getSubDetailReportCode())) {
                                                                                                isSubDetailForm = true; break;
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    if (isSubDetailForm) {
                                                                                        // The full sub-form definition is downloaded right
                                                                                        // here. Only a sub-form that already has a local
                                                                                        // entity is flagged and queued; this step creates no
                                                                                        // entity.
                                                                                        Report subFormReport = RFormUtil.getOnlineReport(subDetailBandColumn.getSubDetailReportCode());

                                                                                        if (subFormReport != null) {
                                                                                            ReportEntity subFormEntity = RealmUtil.getReportEntity(realm, subFormReport.getReportCode());
                                                                                            if (subFormEntity != null) {
                                                                                                try {
                                                                                                    // A failure to set the flag is only logged, and
                                                                                                    // queueing goes on.
                                                                                                    RealmUtil.saveReportFieldValues(realm, subFormReport.getReportCode(), new Hashtable<String, Object>() {{
                                                                                                        put("isSubDetailForm", true);
                                                                                                    }});
                                                                                                } catch (Exception e) {
                                                                                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                                                                }

                                                                                                if (!RFormUtil.isEmpty(subFormEntity.getReportCode()) &&
                                                                                                        !RFormUtil.isEmpty(subFormEntity.getReportDescription())) {
                                                                                                    ReportSyncItem subFormSyncItem = new ReportSyncItem(subFormEntity);
                                                                                                    subFormSyncItem.setDatabaseName(subFormReport.getDatabaseName());
                                                                                                    // The sub-form is added both to the live queue, so
                                                                                                    // the report phase processes it, and to
                                                                                                    // reportsToSync, so later checks see it as queued, unless
                                                                                                    // another thread queued it meanwhile.
                                                                                                    synchronized (reportsToSync) {
                                                                                                        if (!isQueued(reportsToSync, subFormSyncItem.getReportCode())) {
                                                                                                            pendingReports.add(subFormSyncItem);
                                                                                                            reportsToSync.add(subFormSyncItem);
                                                                                                            // One more unit of progress for the queued sub-form.
                                                                                                            // The thread that queued it is still in its loop, so
                                                                                                            // that thread will poll the item itself unless it
                                                                                                            // stops for lost network or cancellation.
                                                                                                            progressTotal++;
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    // A failure on one sub-form is logged, and the loop
                                                                                    // continues with the next column.
                                                                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Exceptions from the download and column steps are
                                                    // logged here. They therefore do not reach the outer
                                                    // handler that records failed databases.
                                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                } finally {
                                                    // Runs whenever the step got past the entity checks,
                                                    // including after an error or an early return from
                                                    // the image branches. A form that fails therefore
                                                    // also gets a fresh last-sync date.
                                                    reportEntity.setBeanLastSyncDate(Calendar.getInstance().getTime());
                                                }
                                            }
                                        });
                                    } else {
                                        skippedCount++;
                                    }
                                } catch (Exception e) {
                                    // Connection errors are detected by text. The message is
                                    // lowercased and tested against each comma-separated phrase.
                                    // Example: the message "SQL Server does not exist or access
                                    // denied." contains the first phrase, so the item's database,
                                    // when it has one, is added to failedDatabases once.
                                    String fatalErrors = "sql server does not exist or access denied,missing connection or connectionstring";
                                    if (e.getMessage() != null && !RFormUtil.isEmpty(item.getDatabaseName()) &&
                                            Arrays.stream(fatalErrors.split(",")).anyMatch(e.getMessage().toLowerCase()::contains)) {
                                        if (!failedDatabases.contains(item.getDatabaseName()))
                                            failedDatabases.add(item.getDatabaseName());
                                    }
                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                } finally {
                                    // The item counts as done even after an error or a break.
                                    // Progress is counted here only for FRM items, since the
                                    // others are counted through skippedCount. The pause happens
                                    // only after real work, and only while more reports remain
                                    // queued.
                                    item.setDone(true);
                                    if (!RFormUtil.isEmpty(item.getReportType()) &&
                                            item.getReportType().contentEquals("FRM")) {
                                        progressDone++; publishProgress();
                                    }

                                    if (dataSynchronized.get() != null && dataSynchronized.get() && !pendingReports.isEmpty()) {
                                        try { Thread.sleep(reportDelay); } catch (Exception e) {}
                                    }
                                }
                            }
                        } catch (Exception e) { RFormUtil.logException("OfflineSyncWorker.syncReports", e); }
                    }
                };

                // In Auto mode the single thread gets maximum priority. The other modes start one
                // normal-priority thread per processor. All threads run the same Runnable over the
                // shared queues.
                List<Thread> threadPool = new ArrayList<>();
                for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
                    Thread th = new Thread(runnable);
                    if (syncMode == SyncMode.Auto) th.setPriority(Thread.MAX_PRIORITY);
                    th.start();
                    threadPool.add(th);
                }

                // join makes each phase a barrier. An InterruptedException here is caught by the
                // outer handler of syncReports, which then skips the later phases and the cleanup.
                for (Thread th : threadPool) th.join();

                // Adds the non-FRM reports in one step, after the threads that counted them have
                // finished.
                progressDone += skippedCount;

                publishProgress();

                if(!pendingLookups.isEmpty()) {
                    Date startDateLookups = RFormUtil.logEventStart("OfflineSyncWorker.syncReports", "SyncColumnLookups", null);
                    // Distinct report codes, in first-seen order, are sent in a single request for
                    // the child lookup map.
                    List<String> lookupsReportCodes = new ArrayList<>();

                    for (LookupSyncItem lookupItem : pendingLookups)
                        if (!lookupsReportCodes.contains(lookupItem.getReportCode()))
                            lookupsReportCodes.add(lookupItem.getReportCode());

                    // The map nests report code, then parent option id, then child report code,
                    // then the child option ids whose datasets are copied from the parent. A
                    // failed or empty response leaves the map empty; lookups still run, and only
                    // the copying is skipped.
                    LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>>> allLookups = new LinkedHashMap<>();

                    try {
                        LinkedHashMap<String, LinkedHashMap<Integer, LinkedHashMap<String, List<Integer>>>> responseJsonItems = WebServiceUtil.getInstance().getLookupOfflineSyncList(lookupsReportCodes);
                        if (responseJsonItems != null && !responseJsonItems.isEmpty()) {
                            allLookups.putAll(responseJsonItems);
                        }
                    } catch (Exception e) { RFormUtil.logException("OfflineSyncWorker.syncReports", e); }

                    Runnable runnable2 = new Runnable() {
                        @Override
                        public void run() {
                            try (Realm realm = RealmUtil.getRealmInstance() ) {
                                while (true) {
                                    if (pendingLookups == null || pendingLookups.isEmpty()) break;

                                    LookupSyncItem item = pendingLookups.poll();

                                    // Pozycje puste, już zsynchronizowane lub przetworzone
                                    // są liczone w postępie jako wykonane
                                    if (item == null || item.isDone() || processedLookups.contains(item)) {
                                        // processedLookups.contains compares by identity, because
                                        // LookupSyncItem does not override equals. Only the very
                                        // same item object is recognised.
                                        progressDone++;
                                        continue;
                                    }

                                    ValueHolder<Boolean> dataSynchronized = new ValueHolder<>();

                                    try {
                                        RealmUtil.runInTransaction(realm, new RealmUtil.RealmTransaction() {
                                            @Override
                                            public void execute(@NonNull Realm realm) {
                                                // The entity is read again inside the transaction.
                                                // The early returns below skip both the download and
                                                // the last-sync write, but the outer finally still
                                                // marks the item done and counts it.
                                                LookupEntity lookupEntity = RealmUtil.getLookupEntity(realm, item.getReportCode(), item.getOptionId());

                                                if (lookupEntity == null) return;
                                                if (!lookupEntity.isManaged()) return;
                                                if (!lookupEntity.isValid()) return;
                                                if (!RFormUtil.isNetworkAvailable()) return;
                                                if (cancelled) return;
                                                if (RFormUtil.isEmpty(item.getReportCode())) return;
                                                if (RFormUtil.isEmpty(item.getReportDescription())) return;
                                                if (item.getOptionId() < 0) return;

                                                // A database already recorded as failing is not
                                                // contacted again during this run.
                                                if (!RFormUtil.isEmpty(item.getDatabaseName())) {
                                                    if (failedDatabases.contains(item.getDatabaseName())) return;
                                                }

                                                if (syncMode != SyncMode.Manual) {
                                                    if (item.getSyncError() >= 3) return;
                                                }

                                                RFormUtil.logInfo("OfflineSyncWorker.syncReports",
                                                        String.format("Syncing column lookup [%s, %d] %s", lookupEntity.getReport().getReportCode(),
                                                                lookupEntity.getOptionId(), lookupEntity.getReport().getReportDescription()));
                                                try {
                                                    Report offlineReport = RFormUtil.getOfflineReport(lookupEntity.getReport().getReportCode());
                                                    if (offlineReport != null) {
                                                        // The two calls differ only in the fourth argument:
                                                        // 0 for ordinary lookups and -1 for conditional
                                                        // ones. Both pass on the stored report's own
                                                        // timeout.
                                                        if (!item.isConditionalLookup()) {
                                                            RFormUtil.executeLookupWithTimeout(lookupEntity.getReport()
                                                                    .getReportCode(),
                                                                    null,
                                                                    Integer.valueOf(lookupEntity.getOptionId()),
                                                                    0,
                                                                    "",
                                                                    null,
                                                                    offlineReport.getTimeout());
                                                        } else {
                                                            RFormUtil.executeLookupWithTimeout(lookupEntity.getReport()
                                                                    .getReportCode(),
                                                                    null,
                                                                    Integer.valueOf(lookupEntity.getOptionId()),
                                                                    -1,
                                                                    "",
                                                                    null,
                                                                    offlineReport.getTimeout());
                                                        }

                                                        // Written only when the stored definition was found
                                                        // and the lookup call returned without an exception.
                                                        lookupEntity.setDataSetLastAutoSyncDate(Calendar.getInstance().getTime());
                                                    }

                                                    // When the parent has a dataset, each child listed
                                                    // for this report and option gets a copy of the
                                                    // parent's dataset and dates instead of its own
                                                    // download.
                                                    if (!RFormUtil.isEmpty(lookupEntity.getDataSetJson()) &&
                                                            allLookups != null &&
                                                            allLookups.containsKey(lookupEntity.getReport().getReportCode()) &&
                                                            allLookups.get(lookupEntity.getReport().getReportCode()).containsKey(lookupEntity.getOptionId())) {
                                                        // Przeprowadzenie synchronizacji list pobocznych które wykorzystywane są
                                                        // przez daną komórkę formatki
                                                        LinkedHashMap<String, List<Integer>> childLookupItems =
                                                                allLookups.get(lookupEntity.getReport().getReportCode()).get(lookupEntity.getOptionId());

                                                        for (Map.Entry<String, List<Integer>> reportCodeLookupIDs : childLookupItems.entrySet()) {
                                                            final String childLookupReportCode = reportCodeLookupIDs.getKey();

                                                            for (Integer childLookupOptionID : reportCodeLookupIDs.getValue()) {
                                                                LookupSyncItem existingPendingLookupSyncItem = null;
                                                                boolean existingInProcessedQueue = false;

                                                                // The search looks in the pending queue first, then
                                                                // in the processed list. existingInProcessedQueue
                                                                // ends up true only when an item is found and is
                                                                // already done, and such a child is left alone.
                                                                for (LookupSyncItem findItem : pendingLookups)
                                                                    if (findItem.getReportCode().equalsIgnoreCase(childLookupReportCode) && Objects.equals(findItem.getOptionId(), childLookupOptionID)) {
                                                                        existingPendingLookupSyncItem = findItem;
                                                                        existingInProcessedQueue = findItem.isDone();
                                                                        break;
                                                                    }

                                                                if (existingPendingLookupSyncItem == null) {
                                                                    for (LookupSyncItem findItem : processedLookups) {
                                                                        if (!findItem.getReportCode().equalsIgnoreCase(childLookupReportCode))
                                                                            continue;
                                                                        if (!Objects.equals(findItem.getOptionId(), childLookupOptionID)) continue;

                                                                        existingPendingLookupSyncItem = findItem;
                                                                        existingInProcessedQueue = findItem.isDone();
                                                                        break;
                                                                    }
                                                                }

                                                                if (!existingInProcessedQueue) {
                                                                    try {
                                                                        // Process child lookup but only when
                                                                        // it is not just localy synchronized
                                                                        // - main lookup

                                                                        LookupEntity childEntity = RealmUtil.getLookupEntity(realm, childLookupReportCode, childLookupOptionID);

                                                                        // The child receives the parent's JSON and whichever
                                                                        // of the two dates are set. A child with no item
                                                                        // gets a new one carrying the parent's database name
                                                                        // and conditional flag. That item is queued and
                                                                        // marked done, so a thread that polls it later only
                                                                        // counts it, which balances the progressTotal
                                                                        // increment.
                                                                        if (childEntity != null && childEntity.isManaged() && childEntity.isValid()) {
                                                                            RFormUtil.logInfo("OfflineSyncWorker.syncReports",
                                                                                    String.format("Syncing column lookup [%s, %d] %s", childEntity.getReport().getReportCode(),
                                                                                            childEntity.getOptionId(), childEntity.getReport().getReportDescription()));

                                                                            RealmUtil.saveLookupFieldValues(realm, childLookupReportCode, childLookupOptionID, new Hashtable<String, Object>() {{
                                                                                put("dataSetJson", lookupEntity.getDataSetJson());
                                                                                if (lookupEntity.getDataSetLastAutoSyncDate() != null) put("dataSetLastAutoSyncDate", lookupEntity.getDataSetLastAutoSyncDate());
                                                                                if (lookupEntity.getDataSetLastSyncDate() != null) put("dataSetLastSyncDate", lookupEntity.getDataSetLastSyncDate());
                                                                            }});

                                                                            if (existingPendingLookupSyncItem == null) {
                                                                                existingPendingLookupSyncItem = new LookupSyncItem(childEntity);
                                                                                existingPendingLookupSyncItem.setDatabaseName(item.getDatabaseName());
                                                                                existingPendingLookupSyncItem.setConditionalLookup(item.isConditionalLookup());
                                                                            }

                                                                            if (!pendingLookups.contains(existingPendingLookupSyncItem)) {
                                                                                pendingLookups.add(existingPendingLookupSyncItem);
                                                                                progressTotal++;
                                                                            }

                                                                            existingPendingLookupSyncItem.setDone(true);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                                    }
                                                                }
                                                            }

                                                            // A second pass over the pending queue. Any
                                                            // not-yet-done item of the child report whose option
                                                            // id is listed gets the same copy and is marked
                                                            // done; the inner break stops after the first
                                                            // matching id.
                                                            for (LookupSyncItem findItem : pendingLookups) {
                                                                if (findItem.isDone()) continue;
                                                                if (!findItem.getReportCode().equalsIgnoreCase(childLookupReportCode)) continue;

                                                                for (Integer childLookupOptionID : reportCodeLookupIDs.getValue()) {
                                                                    if (!Objects.equals(findItem.getOptionId(), childLookupOptionID)) continue;

                                                                    // Process child lookup but only when
                                                                    // it is not just localy synchronized
                                                                    // - main lookup

                                                                    try {
                                                                        LookupEntity childEntity = RealmUtil.getLookupEntity(realm, findItem.getReportCode(), findItem.getOptionId());

                                                                        if (childEntity != null && childEntity.isManaged() && childEntity.isValid()) {
                                                                            RFormUtil.logInfo("OfflineSyncWorker.syncReports",
                                                                                    String.format("Syncing column lookup [%s, %d] %s", childEntity.getReport().getReportCode(),
                                                                                            childEntity.getOptionId(), childEntity.getReport().getReportDescription()));

                                                                            RealmUtil.saveLookupFieldValues(realm, findItem.getReportCode(), findItem.getOptionId(), new Hashtable<String, Object>() {{
                                                                                put("dataSetJson", lookupEntity.getDataSetJson());
                                                                                if (lookupEntity.getDataSetLastAutoSyncDate() != null) put("dataSetLastAutoSyncDate", lookupEntity.getDataSetLastAutoSyncDate());
                                                                                if (lookupEntity.getDataSetLastSyncDate() != null) put("dataSetLastSyncDate", lookupEntity.getDataSetLastSyncDate());
                                                                            }});

                                                                            findItem.setDone(true);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                                                    }

                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // The same text test as in the report phase is
                                                    // applied. The lookup's stored error count is then
                                                    // raised by one from its current value, and the
                                                    // three-failure limit checks that count in later
                                                    // runs.
                                                    String fatalErrors = "sql server does not exist or access denied,missing connection or connectionstring";
                                                    if (e.getMessage() != null && !RFormUtil.isEmpty(item.getDatabaseName()) &&
                                                            Arrays.stream(fatalErrors.split(",")).anyMatch(e.getMessage().toLowerCase()::contains)) {
                                                        if (!failedDatabases.contains(item.getDatabaseName()))
                                                            failedDatabases.add(item.getDatabaseName());
                                                    }

                                                    RFormUtil.logException("OfflineSyncWorker.syncReports", e);

                                                    final int finalErrorCount = lookupEntity.getSyncError();

                                                    RealmUtil.saveLookupFieldValues(realm, item.getReportCode(), item.getOptionId(), new Hashtable<String, Object>() {{
                                                        put("syncError", finalErrorCount + 1);
                                                    }});
                                                } finally {
                                                    RealmUtil.saveLookupFieldValues(realm, item.getReportCode(), item.getOptionId(), new Hashtable<String, Object>() {{
                                                        put("dataSetLastSyncDate", Calendar.getInstance().getTime());
                                                    }});

                                                    dataSynchronized.set(true);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                    } finally {
                                        // Marks the item done and adds it to processedLookups
                                        // once, whatever the outcome. Child copying in other
                                        // threads then treats it as finished.
                                        item.setDone(true);
                                        if(!processedLookups.contains(item))
                                            processedLookups.add(item);
                                        progressDone++; publishProgress();

                                        if (dataSynchronized.get() != null && dataSynchronized.get() && !pendingLookups.isEmpty()) {
                                            try { Thread.sleep(lookupDelay); } catch (Exception e) {}
                                        }
                                    }
                                }
                            } catch (Exception e) { RFormUtil.logException("OfflineSyncWorker.syncReports", e); }
                        }
                    };

                    // The list is reused; all threads of the report phase have already been
                    // joined.
                    threadPool.clear();
                    for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
                        Thread th = new Thread(runnable2);
                        if (syncMode == SyncMode.Auto) th.setPriority(Thread.MAX_PRIORITY);
                        th.start();
                        threadPool.add(th);
                    }

                    for (Thread th : threadPool) th.join();

                    RFormUtil.logEventAt(startDateLookups, "OfflineSyncWorker.syncReports",
                            "SyncColumnLookups", null);
                }

                // Primary lookups use option id 0 and run once per queued form, after all column
                // lookups have finished.
                if(!primaryLookups.isEmpty()) {
                    Date startDatePrimaryLookups = RFormUtil.logEventStart("OfflineSyncWorker.syncReports", "SyncPrimaryLookups", null);

                    Runnable runnable3 = new Runnable() {
                        @Override
                        public void run() {
                            try (Realm realm = RealmUtil.getRealmInstance() ) {
                                while (true) {
                                    // The loop ends when the queue is empty or, inside the try,
                                    // when the network is lost or the run is cancelled.
                                    if (primaryLookups == null || primaryLookups.isEmpty()) break;

                                    ReportSyncItem item = primaryLookups.poll();

                                    // Items without a code or description are dropped without a
                                    // progress count.
                                    if (item == null) continue;
                                    if (RFormUtil.isEmpty(item.getReportCode())) continue;
                                    if (RFormUtil.isEmpty(item.getReportDescription())) continue;

                                    LookupEntity primaryLookupEntity = null;

                                    ValueHolder<Boolean> dataSynchronized = new ValueHolder<>();

                                    try {
                                        if (!RFormUtil.isNetworkAvailable()) break;
                                        if (cancelled) break;

                                        if (!RFormUtil.isEmpty(item.getReportType()) &&
                                                item.getReportType().equalsIgnoreCase("FRM")) {
                                            // A form whose database is in failedDatabases is
                                            // skipped, while a form without a database name is
                                            // always tried.
                                            if (RFormUtil.isEmpty(item.getDatabaseName()) ||
                                                    !failedDatabases.contains(item.getDatabaseName())) {
                                                primaryLookupEntity = RealmUtil.getLookupEntity(realm, item.getReportCode(), 0);

                                                if (primaryLookupEntity != null) {
                                                    // The three-failure limit applies outside Manual
                                                    // mode. continue still runs the finally block, so
                                                    // the item is counted.
                                                    if (syncMode != SyncMode.Manual) {
                                                        if (primaryLookupEntity.getSyncError() >= 3) {
                                                            continue;
                                                        }
                                                    }

                                                    RFormUtil.logInfo("OfflineSyncWorker.syncReports",
                                                            String.format("Syncing primary lookup [%s] %s", item.getReportCode(), item.getReportDescription()));

                                                    // The timeout comes from the stored definition,
                                                    // found through the lookup entity's report. When no
                                                    // definition is stored, no lookup runs and no pause
                                                    // follows.
                                                    Report offlineReport = RFormUtil.getOfflineReport(primaryLookupEntity.getReport().getReportCode());

                                                    if (offlineReport != null) {
                                                        // Called with option id 0 and 1 as the fourth
                                                        // argument, whereas the column lookups pass 0 or -1.
                                                        RFormUtil.executeLookupWithTimeout(item.getReportCode(), null, 0, 1, "", null,
                                                                offlineReport.getTimeout());

                                                        dataSynchronized.set(true);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        String fatalErrors = "sql server does not exist or access denied,missing connection or connectionstring";
                                        if (e.getMessage() != null && !RFormUtil.isEmpty(item.getDatabaseName()) &&
                                                Arrays.stream(fatalErrors.split(",")).anyMatch(e.getMessage().toLowerCase()::contains)) {
                                            if (!failedDatabases.contains(item.getDatabaseName()))
                                                failedDatabases.add(item.getDatabaseName());
                                        }
                                        RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                                        // The error count is raised only when the primary lookup
                                        // entity was found before the failure.
                                        if (primaryLookupEntity != null) {
                                            final int recordEntryErrorCount = primaryLookupEntity.getSyncError();
                                            RealmUtil.saveLookupFieldValues(realm, item.getReportCode(), 0, new Hashtable<String, Object>() {{
                                                put("syncError", recordEntryErrorCount + 1);
                                            }});
                                        }
                                    } finally {
                                        // Counted for every polled item that passed the code and
                                        // description checks, whether it was synced, skipped or
                                        // failed.
                                        progressDone++; publishProgress();

                                        if (dataSynchronized.get() != null && dataSynchronized.get() && !primaryLookups.isEmpty()) {
                                            try { Thread.sleep(lookupDelay); } catch (Exception e) {}
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                            }
                        }
                    };

                    threadPool.clear();
                    for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
                        Thread th = new Thread(runnable3);
                        if (syncMode == SyncMode.Auto) th.setPriority(Thread.MAX_PRIORITY);
                        th.start();
                        threadPool.add(th);
                    }

                    for (Thread th : threadPool) th.join();

                    RFormUtil.logEventAt(startDatePrimaryLookups, "OfflineSyncWorker.syncReports",
                            "SyncPrimaryLookups", null);
                }
            }

            // Cleanup phase. The list is refilled with every stored form that has a code and a
            // stored definition, except the main form, reading the results from the end backwards.
            reportsToSync.clear();
            try( Realm realm = RealmUtil.getRealmInstance() ) {
                RealmResults<ReportEntity> reportEntitiesQuery = RealmUtil.getReportEntities(realm);
                if (reportEntitiesQuery != null && !reportEntitiesQuery.isEmpty()) {
                    for (int i = reportEntitiesQuery.size() - 1; i >= 0; i--) {
                        ReportEntity reportEntity = reportEntitiesQuery.get(i);
                        if (reportEntity.isManaged() && reportEntity.isValid() && !RFormUtil.isEmpty(reportEntity.getReportCode()) &&
                                !RFormUtil.isEmpty(reportEntity.getBeanJson())) {
                            if(!RFormUtil.isEmpty(mainFormReportCode) &&
                                    RFormUtil.stringsEqual(mainFormReportCode, reportEntity.getReportCode()))
                                continue;

                            if(RFormUtil.isEmpty(reportEntity.getReportCode()))
                                RealmUtil.deleteReportEntities(realm, reportEntity.getReportCode());
                            else reportsToSync.add(new ReportSyncItem(reportEntity));
                        }
                    }
                }
            }

            // Czyszczenie bezproduktywnych reportów
            if (!reportsToSync.isEmpty()) {
                // One Realm instance serves all candidates. The Runnable is invoked directly with
                // run() on this thread, not started as a thread, and holds the removal steps
                // shared by the two rules below.
                try (Realm realm = RealmUtil.getRealmInstance() ) {
                    for (ReportSyncItem item : reportsToSync) {
                        try {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    ReportEntity entity =  RealmUtil.getReportEntity(realm,  item.getReportCode());
                                    // Only forms without stored records are touched. Never-viewed
                                    // forms are deleted outright. Viewed forms keep their entity,
                                    // have their bean saved as null, and have every lookup and
                                    // image entity passed to the delete helpers.
                                    if(entity != null) {
                                        if(entity.getFormRecords() == null || entity.getFormRecords().isEmpty()) {
                                            if(entity.getViewCount() == 0) {
                                                RealmUtil.deleteReportEntities(realm, entity.getReportCode());
                                            } else {
                                                RealmUtil.saveReportBean(realm, entity.getReportCode(), null);
                                                if(entity.getLookups() != null) {
                                                    RealmList<LookupEntity> lookupEntityList = entity.getLookups();

                                                    // Walking from the last index keeps the remaining
                                                    // indices valid if a deletion removes the entry from
                                                    // the list.
                                                    for(int i = (lookupEntityList.size() -1); i >= 0; i--) {
                                                        LookupEntity lookupEntity = lookupEntityList.get(i);
                                                        RealmUtil.deleteLookupEntities(realm, entity.getReportCode(), lookupEntity.getOptionId());
                                                    }
                                                }
                                                if(entity.getFormLogos() != null) {
                                                    RealmList<FormLogoEntity> formLogos = entity.getFormLogos();

                                                    for(int i = (formLogos.size() -1); i >= 0; i--) {
                                                        FormLogoEntity formLogoEntity = formLogos.get(i);
                                                        RealmUtil.deleteFormLogoEntities(realm, entity.getReportCode(), formLogoEntity.getFieldName());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            boolean matched = false;

                            // Rule one applies outside Manual mode only. The last view is unknown
                            // or at least 28 days old, the definition was synced at least 28 days
                            // ago (a missing date gives -1 and fails the test), and no form
                            // records are counted for the report. Example: viewed 30 days ago,
                            // synced 29 days ago, no records, so the form is cleaned.
                            if (syncMode != SyncMode.Manual &&
                                    RealmUtil.getReportEntity(realm, item.getReportCode()) != null) {
                                int numDaysSinceLastView = (item.getLastViewDate() != null)
                                        ? daysBetween(item.getLastViewDate(), new Date()) : -1;
                                int numDaysSinceLastSync = (item.getBeanLastSyncDate() != null)
                                        ? daysBetween(item.getBeanLastSyncDate(), new Date()) : -1;
                                if ((numDaysSinceLastView < 0 || numDaysSinceLastView >= (4 * 7)) &&
                                        (numDaysSinceLastSync >= (4 * 7)) && RealmUtil.countFormRecordEntitiesByReport(realm, item.getReportCode()) == 0) {
                                    matched = true;
                                    runnable.run();
                                }
                            }

                            // Rule two: a visible form that rule one left alone is cleaned when
                            // its code is not in the server list. The removal step still spares
                            // forms that have records.
                            if (!matched && !item.invisible) {
                                boolean subDetailMatch = false;

                                if (!RFormUtil.isEmpty(item.getReportCode())) {
                                    for (RnElement element : reportList) {
                                        if (RFormUtil.isEmpty(element.getReportCode())) continue;
                                        if (element.getReportCode().contentEquals(item.getReportCode())) {
                                            subDetailMatch = true; break;
                                        }
                                    }
                                }

                                if (!subDetailMatch) {
                                    runnable.run();
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one candidate is logged, and cleanup continues with the
                            // next.
                            RFormUtil.logException("OfflineSyncWorker.syncReports", e);
                        }
                    }
                }
            }
        } catch (Exception e) { RFormUtil.logException("OfflineSyncWorker.syncReports", e); }
        finally {
            // Published after every outcome. It only takes effect when the percentage has risen
            // since the last update.
            publishProgress();
            RFormUtil.logEventAt(startDate, "OfflineSyncWorker.syncReports", "SyncReports", null);
        }
    }

    /**
     * Plain snapshot of a ReportEntity, taken when the item is built, so threads can use it
     * without a Realm instance. databaseName and done are filled in while it is processed. Without
     * an equals override, the contains checks on queues compare items by identity.
     */
    class ReportSyncItem {
        public ReportSyncItem(ReportEntity reportEntity) {
            this.reportCode = reportEntity.getReportCode();
            this.reportDescription = reportEntity.getReportDescription();
            this.reportType = reportEntity.getReportType();
            this.beanLastSyncDate = reportEntity.getBeanLastSyncDate();
            this.beanLastAutoSyncDate = reportEntity.getBeanLastAutoSyncDate();
            this.subDetailForm = reportEntity.isSubDetailForm();
            this.invisible = reportEntity.isInvisible();
            this.viewCount = reportEntity.getViewCount();
            this.lastViewDate =  reportEntity.getLastViewDate();
            this.syncError = reportEntity.getSyncError();
        }

        private String reportCode;
        private String reportDescription;
        private String databaseName;
        private String reportType;
        private Date beanLastSyncDate;
        private Date beanLastAutoSyncDate;
        private boolean subDetailForm;
        private boolean invisible;
        private int viewCount;
        private Date lastViewDate;
        private int syncError;
        /**
         * Set by the thread that processed the item; a done item that is polled again is skipped.
         */
        private boolean done;

        public int getViewCount() { return viewCount; }
        public Date getLastViewDate() { return lastViewDate; }
        public Date getBeanLastSyncDate() { return beanLastSyncDate; }
        public int getSyncError() { return syncError; }

        public String getReportCode() {
            return reportCode;
        }
        public String getReportDescription() {
            return reportDescription;
        }
        public String getDatabaseName() { return databaseName; }

        public boolean isDone() {
            return done;
        }

        public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }

        public void setDone(boolean done) {
            this.done = done;
        }

        public void setReportType(String reportType) {
            this.reportType = reportType;
        }

        public String getReportType() {
            return reportType;
        }
    }

    /**
     * Snapshot of one lookup entity, identified by report code and option id. optionId is boxed,
     * so the lookup phase compares it with Objects.equals rather than ==. databaseName,
     * conditionalLookup and done are set after construction.
     */
    class LookupSyncItem {
        public LookupSyncItem(LookupEntity lookupEntity) {
            this.reportCode = lookupEntity.getReport().getReportCode();
            this.reportDescription = lookupEntity.getReport().getReportDescription();
            this.optionId = lookupEntity.getOptionId();
            // Holds the dataset's last sync date from the entity, despite the field name.
            this.beanLastSyncDate = lookupEntity.getDataSetLastSyncDate();
            this.beanLastAutoSyncDate = lookupEntity.getDataSetLastAutoSyncDate();
            this.syncError = lookupEntity.getSyncError();
        }

        private String reportCode;
        private String reportDescription;
        private String databaseName;
        private Integer optionId;
        private boolean conditionalLookup;
        private Date beanLastSyncDate;
        private Date beanLastAutoSyncDate;
        private int syncError;
        private boolean done;

        public int getSyncError() { return syncError; }
        public Integer getOptionId() {return optionId; }
        public String getReportCode() {
            return reportCode;
        }
        public String getReportDescription() {
            return reportDescription;
        }
        public String getDatabaseName() { return databaseName; }
        public boolean  isConditionalLookup() { return conditionalLookup;}

        public boolean isDone() {
            return done;
        }
        public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
        public void setConditionalLookup(boolean conditionalLookup) { this.conditionalLookup = conditionalLookup; }
        public void setDone(boolean done) {
            this.done = done;
        }
    }
}
