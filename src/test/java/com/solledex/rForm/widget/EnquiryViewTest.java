/*
 * Runs a chart report through runReport until EnquiryActivity shows it. It then checks how
 * EnquiryView draws charts: online as a WebView, and, once the network is gone, as a single native
 * bar chart even after the data source is set twice. charts gathers both kinds among the view's
 * direct children, so a count of one shows that the second redraw replaced the chart rather than
 * adding another. The report is also passed through a Parcel to check that its chart flag
 * survives.
 */
package com.solledex.rForm.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.activity.EnquiryActivity;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnquiryViewTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.useServer(driver.server.getBaseUrl()).startWithSession();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** The web and native charts the enquiry shows. */
    private static List<View> charts(EnquiryView enquiry) {
        List<View> charts = new ArrayList<>();
        // A null enquiry gives an empty list, so the follow predicate can call this before the
        // view exists; a child counts as a native chart when it contains R.id.chart.
        for (int i = 0; enquiry != null && i < enquiry.getChildCount(); i++) {
            View child = enquiry.getChildAt(i);
            if (child instanceof WebView || child.findViewById(R.id.chart) != null) charts.add(child);
        }
        return charts;
    }

    @Test
    public void offlineRedrawsShowOneNativeChart() throws Exception {
        RnElement chart = new RnElement();
        chart.setReportCode("SALESCHART");
        chart.setReportType("CHT");
        ((BaseActivity) driver.current).runReport(chart, 1000, driver.current);
        // Waits up to 20 s until the current screen is EnquiryActivity and its enquiry view holds
        // at least one chart.
        driver.follow(20000, a -> a instanceof EnquiryActivity && !charts(a.findViewById(R.id.enquiryView)).isEmpty());
        EnquiryView enquiry = driver.current.findViewById(R.id.enquiryView);
        assertTrue(charts(enquiry).get(0) instanceof WebView);
        // the report, handed to the enquiry screen in a Parcel, keeps its chart flag
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(enquiry.report, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        assertTrue(((Report) parcel.readParcelable(Report.class.getClassLoader())).isChart());

        // offline, a dashboard-style redraw (twice) shows one native bar chart
        byte[] data = RFormUtil.generateReport("SALESCHART", "CHT", null, null, 0);
        // A null active network puts the device offline before the redraws.
        Shadows.shadowOf(driver.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        enquiry.setDataSource(enquiry.report, data);
        enquiry.setDataSource(enquiry.report, data);
        List<View> charts = charts(enquiry);
        assertEquals(1, charts.size());
        BarChart bar = charts.get(0).findViewById(R.id.chart);
        // Two data sets are drawn, side by side, in each region's group of bars.
        assertEquals(2, bar.getData().getDataSetCount());
        // the x axis names each group of bars by its region
        ValueFormatter labels = bar.getXAxis().getValueFormatter();
        // The formatter maps x positions to the nearest group: 0.3 goes to group 0 (North), 1 to
        // group 1 (South) and 1.7 to group 2 (East).
        assertEquals("North South East", labels.getFormattedValue(0.3f) + " " + labels.getFormattedValue(1f) + " " + labels.getFormattedValue(1.7f));
    }
}
