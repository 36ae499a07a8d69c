/*
 * Opens the SALES grid report through runReport and checks GridView's sorting and filtering
 * against the seven orders the driver's server returns, 1001 to 1007. assertShown re-reads the
 * adapter on every follow poll, so it waits out re-sorts and filters, and on failure it reports
 * the last list it saw. Header cells in gridHeaderRow and filter boxes in gridFilterRow are found
 * by their column-index tag. After a redraw with the same data, the sort and its DESC-tagged
 * header icon must still be in place.
 */
package com.solledex.rForm.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.activity.EnquiryActivity;
import com.solledex.reportnow.beans.RnElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridViewTest {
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

    private static GridView grid(Activity a) {
        // Returns null unless the activity is EnquiryActivity, so follow predicates can call it on
        // any screen.
        ViewGroup enquiry = a instanceof EnquiryActivity ? a.findViewById(R.id.enquiryView) : null;
        for (int i = 0; enquiry != null && i < enquiry.getChildCount(); i++) {
            if (enquiry.getChildAt(i) instanceof GridView) return (GridView) enquiry.getChildAt(i);
        }
        return null;
    }

    /** The grid shows these orders (numbers after "SO-"), in this order, within 5 s. */
    private void assertShown(GridView grid, String... orders) throws Exception {
        List<String> shown = new ArrayList<>();
        driver.follow(5000, a -> {
            shown.clear();
            for (int i = 0; i < grid.getListView().getAdapter().getCount(); i++) {
                // substring(3) drops the "SO-" prefix, so SO-1004 becomes 1004.
                shown.add(grid.getRowMap(i).get("ORDER_NO").substring(3));
            }
            return shown.equals(Arrays.asList(orders));
        });
        assertEquals(Arrays.asList(orders), shown);
    }

    @Test
    public void gridShowsRowsSortsByHeaderAndFilters() throws Exception {
        RnElement sales = new RnElement();
        sales.setReportCode("SALES");
        sales.setReportType("GRD");
        ((BaseActivity) driver.current).runReport(sales, 1000, driver.current);
        // Waits for the grid to exist and the activity to stop being busy, so the first check sees
        // the finished load.
        driver.follow(20000, a -> grid(a) != null && !((BaseActivity) a).isBusy());
        GridView grid = grid(driver.current);
        assertNotNull(grid);
        assertShown(grid, "1001", "1002", "1003", "1004", "1005", "1006", "1007");

        // REGION (column 2): ties keep the report's order; the second click sorts "DESC"
        View header = driver.current.findViewById(R.id.gridHeaderRow).findViewWithTag(2);
        header.performClick();
        // The first click sorts ascending; 1004 and 1007 share a region and keep their original
        // relative order.
        assertShown(grid, "1004", "1007", "1001", "1003", "1006", "1002", "1005");
        header.performClick();
        assertShown(grid, "1002", "1005", "1001", "1003", "1006", "1004", "1007");
        // getColumnSortings is keyed by column index, so 2 is REGION.
        assertEquals("DESC", grid.getColumnSortings().get(2));

        // the filter row keeps rows whose text holds the filter, any case, still sorted
        EditText customer = driver.current.findViewById(R.id.gridFilterRow).findViewWithTag(3);
        customer.setText("E");
        // The filter "E" removes 1001 and 1006; the rows left keep the descending order.
        assertShown(grid, "1002", "1005", "1003", "1004", "1007");

        // redrawn with the same data, the grid keeps the descending sort and its header icon
        customer.setText("");
        EnquiryView enquiry = driver.current.findViewById(R.id.enquiryView);
        // Feeds the enquiry its own current JSON as UTF-8 bytes, so the rows stay the same and
        // only the kept sort state is under test.
        enquiry.setDataSource(enquiry.report, enquiry.jsonData.toString().getBytes("UTF-8"));
        assertShown(grid, "1002", "1005", "1001", "1003", "1006", "1004", "1007");
        assertNotNull(driver.current.findViewById(R.id.gridHeaderRow).findViewWithTag("DESC"));
    }
}
