/*
 * Builds a ScheduleBean from the option list the server sends as JSON and passes it through a
 * Parcel the way an Intent extra travels. It then checks each option as read back. The list mixes
 * string and number values, an upper and a lower case name, and an UNKNOWN entry. Options missing
 * from the list, or a node with no option array, leave the defaults.
 */
package com.solledex.reportnow.beans;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.files.JsonHelper;

@RunWith(RobolectricTestRunner.class)
public class ScheduleBeanTest {

    /** A schedule item's options as GetSchedulesByUserId sends them in REST mode. */
    private static final String OPTIONS = "{\"$values\":["
            + "{\"OptionName\":\"SCHEDULE_FREQUENCY\",\"OptionValue\":\"1\"},"
            + "{\"OptionName\":\"ws_weeks\",\"OptionValue\":2},"
            + "{\"OptionName\":\"WS_WEEKDAYS\",\"OptionValue\":\" 1,3,5 \"},"
            + "{\"OptionName\":\"DF_METHOD\",\"OptionValue\":\"1\"},"
            + "{\"OptionName\":\"DF1_INTERVAL\",\"OptionValue\":\"30\"},"
            + "{\"OptionName\":\"DF1_STARTING_AT\",\"OptionValue\":\"08:00:00\"},"
            + "{\"OptionName\":\"UNKNOWN\",\"OptionValue\":\"9\"}]}";

    @Test
    public void optionsFromServerSurviveTheIntentToTheScheduleEditor() throws Exception {
        // Only the $values array is passed, since the option list sits under that key.
        ScheduleBean bean = ScheduleBean.fromJson(JsonHelper.getMapper().readTree(OPTIONS).get("$values"));
        bean.setReportCode("R1");

        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        ScheduleBean copy = ScheduleBean.CREATOR.createFromParcel(parcel);

        assertEquals(1, copy.getSCHEDULE_FREQUENCY());
        assertEquals(2, copy.getWS_WEEKS());
        // The spaces around 1,3,5 are trimmed.
        assertEquals("1,3,5", copy.getWS_WEEKDAYS());
        assertEquals(1, copy.getDF_METHOD());
        assertEquals(30, copy.getDF1_INTERVAL());
        assertEquals("08:00:00", copy.getDF1_STARTING_AT());
        // options the list leaves out keep their defaults
        assertEquals("23:59:59", copy.getDF1_ENDING_AT());
        assertEquals("00:00:00", copy.getDF0_TIME());
        // The report code is set after parsing and must come through the parcel too.
        assertEquals("R1", copy.getReportCode());
    }

    @Test
    public void missingOrNonArrayOptionsGiveTheDefaults() throws Exception {
        // An object with no option array gives frequency 0 and the default time.
        ScheduleBean bean = ScheduleBean.fromJson(JsonHelper.getMapper().readTree("{\"x\":1}"));
        assertEquals(0, bean.getSCHEDULE_FREQUENCY());
        assertEquals("00:00:00", bean.getDF0_TIME());
    }
}
