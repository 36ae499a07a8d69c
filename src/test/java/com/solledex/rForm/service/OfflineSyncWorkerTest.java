/*
 * Runs OfflineSyncWorker through WorkManager under Robolectric against the driver's server. Each
 * test starts with a session whose report list has already stored at least four reports.
 * enqueueManualSync enqueues the unique "OfflineSync" Manual request and keeps that request's
 * LiveData in workInfo, with progressObserver attached; tearDown detaches it. state and read are
 * used inside follow predicates, so each call fetches fresh data: state asks WorkManager for the
 * request's current state, and read opens a new Realm per query. One test checks what a finished
 * sync leaves in the store; the other cancels a running sync and checks what never arrived.
 */
package com.solledex.rForm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.activity.ReportListScreen;
import com.solledex.reportnow.util.RealmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncWorkerTest {
    private AppDriver driver;
    private WorkManager workManager;
    /**
     * Filled in the order WorkManager delivers updates, which lets the test check that the values
     * never fall; zero, which a null WorkInfo also maps to, is never added.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final Observer<WorkInfo> progressObserver = info -> {
        int value = info != null ? info.getProgress().getInt("OfflineSyncProgress", 0) : 0;
        if (value > 0) progress.add(value);
    };
    private LiveData<WorkInfo> workInfo;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.useServer(driver.server.getBaseUrl());
        driver.startWithSession();
        // The user opens the report list, which stores the reports the sync works on.
        driver.launch(ReportListScreen.class, new Intent(driver.app, ReportListScreen.class));
        // follow polls until its predicate holds or 10 s pass; the sync is not enqueued until the
        // list has stored its reports.
        driver.follow(10000, a -> read(r -> RealmUtil.getReportEntities(r).size()) >= 4);
        workManager = WorkManager.getInstance(driver.app);
    }

    @After
    public void tearDown() {
        if (workInfo != null) workInfo.removeObserver(progressObserver);
        driver.stop();
    }

    /**
     * try-with-resources closes the Realm as soon as the query returns, so queries should return
     * plain values such as strings or bytes, not live Realm objects.
     */
    private static <T> T read(Function<Realm, T> query) {
        try (Realm realm = RealmUtil.getRealmInstance()) {
            return query.apply(realm);
        }
    }

    /** Enqueues a Manual sync as SettingScreen.downloadOfflineData does and records its progress. */
    private OneTimeWorkRequest enqueueManualSync() {
        Data input = new Data.Builder().putInt("syncMode", OfflineSyncWorker.SyncMode.Manual.getCode()).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
                .addTag("OfflineSync").setInputData(input).build();
        // REPLACE cancels any sync still queued or running under the same name, so the observer
        // only ever follows this request.
        workManager.enqueueUniqueWork("OfflineSync", ExistingWorkPolicy.REPLACE, request);
        workInfo = workManager.getWorkInfoByIdLiveData(request.getId());
        workInfo.observeForever(progressObserver);
        return request;
    }

    /**
     * Blocks on WorkManager's future; any failure to read the state becomes an AssertionError, so
     * callers and follow lambdas need no checked-exception handling.
     */
    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            return workManager.getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void manualSyncStoresDefinitionsLookupsAndLogos() throws Exception {
        OneTimeWorkRequest request = enqueueManualSync();
        // Waits for any finished state (succeeded, failed or cancelled), so the next line can
        // report which one was reached.
        driver.follow(30000, a -> state(request).isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, state(request));
        // The logo is written to the store on RealmUtil's executor after its download.
        Function<Realm, byte[]> logo = r -> RealmUtil.getFormLogoEntity(r, "VISIT", "LOGO").getLogoData();
        driver.follow(5000, a -> read(logo) != null);
        assertNotNull(read(logo));

        assertTrue(read(r -> RealmUtil.getReportEntity(r, "VISIT").getBeanJson()).contains("T_VISIT"));
        assertNotNull(read(r -> RealmUtil.getReportEntity(r, "VISITLINE").getBeanJson()));
        // A Manual sync must leave SALES without a bean, so not every stored report gets its
        // definition downloaded.
        assertNull(read(r -> RealmUtil.getReportEntity(r, "SALES").getBeanJson()));
        // VISIT's lookups 3, 5 and 0 must each have a stored data set that contains a Rows entry.
        for (int optionId : new int[] {3, 5, 0}) {
            assertTrue("lookup " + optionId, read(r -> RealmUtil.getLookupEntity(r, "VISIT", optionId).getDataSetJson()).contains("Rows"));
        }
        // Progress only rises; WorkManager drops it when the work ends, so the closing 100 is not seen here.
        assertFalse(progress.isEmpty());
        // Each value must be at least the one before it; on failure, the message shows the whole
        // list.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
    }

    @Test
    public void cancelStopsTheSync() throws Exception {
        OneTimeWorkRequest request = enqueueManualSync();
        // Polls every 10 ms, for up to 10 s, until the request is RUNNING, so the cancel below
        // hits a worker that has actually started.
        long end = System.currentTimeMillis() + 10000;
        while (state(request) != WorkInfo.State.RUNNING && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(WorkInfo.State.RUNNING, state(request));
        // As SettingScreen.cancelOfflineSync does, before the worker reaches its downloads.
        workManager.cancelUniqueWork("OfflineSync");
        // The worker still runs up to its first cancel check (its settings calls), then stops.
        driver.follow(10000, a -> driver.server.getCallLog().contains("REST GetDisableOfflineDataDownload"));
        // A predicate that never holds makes follow use its full 2 s, which gives a cancelled
        // worker time to make any download call it still would.
        driver.follow(2000, a -> false);
        assertTrue(driver.server.getCallLog().contains("REST GetDisableOfflineDataDownload"));

        assertEquals(WorkInfo.State.CANCELLED, state(request));
        // The call log must hold no ReportDefinition request and VISIT must have no bean; the log
        // goes into the failure message.
        assertFalse(driver.server.getCallLog().toString(), driver.server.getCallLog().stream().anyMatch(c -> c.contains("ReportDefinition")));
        assertNull(read(r -> RealmUtil.getReportEntity(r, "VISIT").getBeanJson()));
    }
}
