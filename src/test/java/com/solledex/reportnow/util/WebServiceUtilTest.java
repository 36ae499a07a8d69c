/*
 * Robolectric tests that drive the WebServiceUtil client against the server AppDriver runs, then
 * check both what the client returns and what the server recorded in its sessions, devices,
 * schedules and call log. Each test first logs in through the login helper, which sets the service
 * URL, registers the device and opens a session. Most tests repeat that login and their checks
 * once for the REST base URL and once for the SOAP URL. A fresh AppDriver is built before each
 * test and stopped after it, while the client and AppConfig are reached through getInstance. The
 * last test stays on SOAP and holds a lock on the server state to make one reply slow.
 */
package com.solledex.reportnow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.ReportOptionsBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.files.DensityUtil;
import app.files.ParseManager;
import stubs.server.ServerState;

/** The server client as AppEntrance, ReportOptionsScreen and the entry form call it. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilTest {
    private AppDriver driver;
    private WebServiceUtil ws;

    @Before
    public void setUp() {
        driver = new AppDriver();
        driver.server.setSoapWebClientPath(false); // the SOAP cases stay on SOAP
        ws = WebServiceUtil.getInstance();
    }

    @After
    public void tearDown() {
        // Runs after every test, a failing one included, so each test's server is stopped before
        // the next AppDriver is built.
        driver.stop();
    }

    /** AppEntrance's start: set the server URL, register the device, open a device session. */
    private String login(String url) {
        // Every test calls this before any other client call, so the URL set here decides whether
        // the steps after it go over REST or SOAP.
        ws.setServiceUrl(url);
        ws.registerDevice();
        return ws.createDeviceSession();
    }

    @Test
    public void registersAndOpensADeviceSessionOverRestAndSoap() {
        String device = AppConfig.getInstance().getDeviceId();
        // Each pass passes the URL as the assertion message, so a failure shows which of the two
        // servers broke.
        for (String url : new String[]{driver.server.getBaseUrl(), driver.server.getSoapUrl()}) {
            String session = login(url);
            // The server's session map is keyed by the id the client returned; null here means the
            // server never opened that session.
            ServerState.Session onServer = driver.server.getSessions().get(session);
            assertNotNull(url, onServer);
            assertEquals(device, onServer.deviceId);
            assertEquals(session, AppConfig.getInstance().getSessionId());
            // REST GetSessionInfo answers a bare boolean, SOAP an object whose "return" is true
            assertTrue(url, ws.checkSessionInfo());
        }
        // After both logins the client still has no web client URL, with setUp having switched the
        // server's SOAP web client path off.
        assertTrue(RFormUtil.isEmpty(ws.getWebClientUrl()));
        // Two logins with the same device id leave exactly one device entry on the server.
        assertEquals(1, driver.server.getDevices().stream().filter(d -> d.deviceId.equals(device)).count());
        List<String> calls = driver.server.getCallLog();
        // Both entries must be in the log, so each protocol was really used rather than one
        // reached twice.
        assertTrue(calls.contains("REST CreateDeviceSession2") && calls.contains("SOAP CreateDeviceSession2"));
    }

    @Test
    public void runsAReportWithOptionsOverRestAndSoap() throws Exception {
        for (String url : new String[]{driver.server.getBaseUrl(), driver.server.getSoapUrl()}) {
            login(url);
            // ReportOptionsScreen: the server's options, one of them set, serialized again
            ArrayList<ReportOptionsBean> options = ParseManager.getInstance().parseReportOptions(ws.getReportOptions("SALES"));
            for (ReportOptionsBean option : options) {
                if ("REGION".equals(option.getName())) {
                    option.setOperator("INC");
                    option.setValue1("North");
                }
            }
            // The reply comes back as bytes and is read as UTF-8 text before the checks.
            String data = new String(ws.runReport("SALES", DensityUtil.serialize(options)), StandardCharsets.UTF_8);
            // With REGION limited to North, orders SO-1001 and SO-1006 are in the data and no
            // South or East rows are.
            assertTrue(url, data.contains("SO-1001") && data.contains("SO-1006"));
            assertFalse(url, data.contains("South") || data.contains("East"));
        }
    }

    @Test
    public void anExpiredSessionSurfacesAsTheServersTextOverRestAndSoap() {
        for (String url : new String[]{driver.server.getBaseUrl(), driver.server.getSoapUrl()}) {
            login(url);
            // Expiring after login makes the next call fail on a session the client still holds.
            driver.server.expireSessions();
            try {
                ws.getReportOptions("SALES");
                // Reached only when no exception came; fail throws an AssertionError, which is an
                // Error and not an Exception, so the catch below does not swallow it.
                fail(url);
            } catch (Exception e) {
                // BaseActivity.showException shows what follows "Exception:"; renewSession keys on the words
                assertTrue(e.getMessage(), e.getMessage().endsWith("Exception: Session expired or invalid, please log in again"));
                assertTrue(RFormUtil.isSessionExpired(e));
            }
        }
    }

    @Test
    public void soapGivesTypedRepliesWaitsSecondsAndUpdateScheduleSendsTheOptions() throws Exception {
        login(driver.server.getSoapUrl());
        // The count for the argument "N" arrives from the typed SOAP reply as the int 2.
        assertEquals(2, ws.getMessagesCount("N"));
        // the server answers only after holding its state for half a second
        CountDownLatch held = new CountDownLatch(1);
        // This thread takes the server state's monitor and keeps it for 500 ms, so the client call
        // below only succeeds if it waits that long for the reply.
        new Thread(() -> {
            synchronized (driver.server.getState()) {
                held.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                    // ends the wait
                }
            }
        }).start();
        // Blocks until the thread owns the lock; without it the call could run before the hold
        // starts and the wait would go untested.
        held.await();
        assertEquals("DEMO", ws.getSessionUserId());

        // The options XML must reach the server unchanged, as the equality check on
        // schedule.options shows.
        String options = "<ReportNOWDataSet><SCHEDULEOPTION><OPTION_NAME>SCHEDULE_FREQUENCY</OPTION_NAME>"
                + "<OPTION_VALUE>2</OPTION_VALUE></SCHEDULEOPTION></ReportNOWDataSet>";
        assertTrue(ws.updateSchedule("SCH1", "Fortnightly sales", options, "D", "SALES", ""));
        ServerState.Schedule schedule = driver.server.getSchedules().stream()
                .filter(s -> s.scheduleCode.equals("SCH1")).findFirst().get();
        assertEquals(options, schedule.options);
        assertEquals("D", schedule.status);
        assertEquals("Fortnightly sales", schedule.description);
    }
}
