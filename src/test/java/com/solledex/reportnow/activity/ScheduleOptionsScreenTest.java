/*
 * Robolectric tests that drive the schedule options screen against a stub server. Each test opens
 * the screen from a fresh driver and fills its fields, some through helpers shared with
 * ReportOptionsScreenTest and SettingScreenTest. Pressing back on the screen sends the schedule,
 * so each test then waits on the server's state or call log and checks what arrived. The nested
 * report options screen never returns on its own: its result is handed back by hand with the
 * request intent peeked from the schedule screen.
 */
package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.beans.ScheduleBean;
import com.solledex.reportnow.beans.ScheduleParser;
import com.solledex.reportnow.util.WebServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Predicate;

import stubs.server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class ScheduleOptionsScreenTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // A new driver, already at the main menu, is built before every test, so no server state
        // carries over from an earlier test.
        driver = ReportOptionsScreenTest.startAtMainMenu();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Only a key-down event is sent, straight to the activity's handler; in these tests that alone
     * makes the screen send its schedule.
     */
    private static void back(Activity screen) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Polls through driver.follow, with a limit of 10000, until some server schedule matches, then
     * returns the first match; get() throws if none ever matched.
     */
    private ServerState.Schedule stored(Predicate<ServerState.Schedule> match) throws Exception {
        driver.follow(10000, a -> driver.server.getSchedules().stream().anyMatch(match));
        return driver.server.getSchedules().stream().filter(match).findFirst().get();
    }

    @Test
    public void newWeeklyScheduleIsStoredWithItsReportOptions() throws Exception {
        Activity options = ReportOptionsScreenTest.openOptions(driver, WebServiceUtil.getInstance().getReports()
                .stream().filter(e -> "SALES".equals(e.getReportCode())).findFirst().get());
        ReportOptionsScreenTest.setOption(options, 0, "INC", "North");
        options.findViewById(R.id.btn_schedule).performClick();
        // The schedule button starts ScheduleOptionsScreen; its started intent is launched as a
        // separate activity.
        Activity screen = driver.launch(ScheduleOptionsScreen.class, ReportOptionsScreenTest.nextStarted(options));
        ((EditText) screen.findViewById(R.id.descView)).setText("North weekly");
        ((Spinner) screen.findViewById(R.id.dateType)).setSelection(1);
        // Runs queued main-thread work from the new spinner selection before the week fields are
        // used.
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.w_num)).setText("2");
        screen.findViewById(R.id.mon).performClick();
        screen.findViewById(R.id.fri).performClick();
        // the new schedule's options screen returns its options as a listed schedule's does
        screen.findViewById(R.id.options).performClick();
        // The same request intent is later passed to receiveResult, so the returned result pairs
        // with this request.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity scheduleOptions = driver.launch(ReportOptionsScreen.class, request);
        // Opened from a schedule, the report options screen hides its report function row.
        assertEquals(View.GONE, scheduleOptions.findViewById(R.id.ll_report_func).getVisibility());
        ReportOptionsScreenTest.setOption(scheduleOptions, 4, "INC", "SO-100");
        back(scheduleOptions);
        // Hands the options screen's result code and intent back to the schedule screen, so the
        // edited options join the new schedule.
        shadowOf(screen).receiveResult(request, shadowOf(scheduleOptions).getResultCode(),
                shadowOf(scheduleOptions).getResultIntent());
        back(screen);

        ServerState.Schedule schedule = stored(s -> "North weekly".equals(s.description));
        assertEquals("SALES|R", schedule.reportCode + "|" + schedule.status);
        // Both values must be present: North from the report screen and SO-100 from the schedule's
        // own options screen.
        assertTrue(schedule.reportOptions, schedule.reportOptions.contains("<VALUE1>North<")
                && schedule.reportOptions.contains("<VALUE1>SO-100<"));
        ScheduleBean rule = new ScheduleParser(schedule.options).getScheduleBean();
        assertEquals("1 2 15", rule.getSCHEDULE_FREQUENCY() + " " + rule.getWS_WEEKS() + " " + rule.getWS_WEEKDAYS());
    }

    @Test
    public void openedWithoutAListedElementBackSendsItAsANewSchedule() throws Exception {
        // No REPORT_ELEMENT extra, so the screen has no listed schedule to edit.
        Activity screen = driver.launch(ScheduleOptionsScreen.class, new Intent(driver.app, ScheduleOptionsScreen.class));
        ((EditText) screen.findViewById(R.id.descView)).setText("Unlisted");
        back(screen);
        driver.follow(10000, a -> screen.isFinishing());
        // Log entries are matched by their ending, so only the called operation's name is checked.
        assertTrue(driver.server.getCallLog().stream().anyMatch(call -> call.endsWith(" ScheduleReport")));
    }

    @Test
    public void optionsEditedForAScheduleReturnToItAndAreUpdated() throws Exception {
        RnElement listed = WebServiceUtil.getInstance().getSchedules().stream()
                .filter(e -> "SCH1".equals(e.getScheduleCode())).findFirst().get();
        Activity screen = driver.launch(ScheduleOptionsScreen.class,
                new Intent(driver.app, ScheduleOptionsScreen.class).putExtra("REPORT_ELEMENT", listed));
        screen.findViewById(R.id.options).performClick();
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity options = driver.launch(ReportOptionsScreen.class, request);
        ReportOptionsScreenTest.setOption(options, 0, "INC", "South");
        back(options);
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        back(screen);

        // SCH1 already exists on the server, so the match also needs South to wait for the updated
        // copy rather than return the old one.
        ServerState.Schedule schedule = stored(s -> "SCH1".equals(s.scheduleCode) && s.reportOptions.contains("South"));
        assertEquals(1, new ScheduleParser(schedule.options).getScheduleBean().getSCHEDULE_FREQUENCY());
    }

    @Test
    public void typedNumbersOutsideThePickersRangeKeepTheCurrentOne() throws Exception {
        RnElement listed = WebServiceUtil.getInstance().getSchedules().stream()
                .filter(e -> "SCH1".equals(e.getScheduleCode())).findFirst().get();
        Activity screen = driver.launch(ScheduleOptionsScreen.class,
                new Intent(driver.app, ScheduleOptionsScreen.class).putExtra("REPORT_ELEMENT", listed));
        SettingScreenTest.pick(screen, R.id.d_num, "5");
        // 45 and an empty week count are the out-of-range entries; the assertion below expects the
        // values shown before them to remain.
        SettingScreenTest.pick(screen, R.id.m_num0, "45");
        SettingScreenTest.pick(screen, R.id.w_num, "");
        back(screen);

        // Waiting for 5 days ensures the save after back has reached the server before the other
        // fields are read.
        ScheduleBean rule = new ScheduleParser(stored(s -> "SCH1".equals(s.scheduleCode)
                && new ScheduleParser(s.options).getScheduleBean().getDS_DAYS() == 5).options).getScheduleBean();
        assertEquals("1 1 1 08:30:00", rule.getMS0_DAY() + " " + rule.getWS_WEEKS() + " " + rule.getWS_WEEKDAYS()
                + " " + rule.getDF0_TIME());
    }
}
