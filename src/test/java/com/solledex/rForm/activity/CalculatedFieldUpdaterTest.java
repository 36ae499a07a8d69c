/*
 * Adds formula columns to the server's VISIT form definition, opens the record with VISIT_NO 1 and
 * checks the computed values before and after a sub-detail line is deleted. That record has
 * customer C001, purpose Sales, FOLLOW_UP 1 and two LINES rows with QTY 20 and 2.
 */
package com.solledex.rForm.activity;

import static com.solledex.rForm.activity.ReportInScreenTest.value;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.util.RFormUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatedFieldUpdaterTest {

    private static void formula(ArrayNode columns, String key, String formula) {
        // addObject runs before columns.size() is read, so Index is the column count including the
        // new column, for example 1 for the first entry of an empty list.
        ObjectNode c = columns.addObject().put("Index", columns.size());
        // Top grows by 30 per column, the same as Height, so the added fields stack without
        // overlapping. Format 0.00 gives the two decimals seen in the expected strings.
        c.put("Key", key).put("Type", 31).put("Formula", formula).put("Format", "0.00")
                .put("Left", 200).put("Top", 700 + 30 * columns.size()).put("Width", 150).put("Height", 30);
    }

    @Test
    public void formulasOverRecordAndSubDetailRows() throws Exception {
        AppDriver driver = ReportInScreenTest.start();
        try {
            ArrayNode columns = (ArrayNode) driver.server.getState().getReport("VISIT").definition.at("/Bands/MAIN/Columns");
            formula(columns, "TOTAL_QTY", "SUM(LINES.QTY)");
            formula(columns, "AVG_QTY", "AVG(LINES.QTY)");
            formula(columns, "SCORE", "(SUM(LINES.QTY) + VISIT_NO) * 2");
            formula(columns, "SUMMARY", "CUSTOMER & \"/\" & PURPOSE");
            formula(columns, "NEXT_STEP", "FOLLOW_UP == 1 ? \"Call\" : \"Done\"");
            formula(columns, "SPREAD", "SUM(LINES.QTY) + MAX(LINES.QTY) + VISIT_NO");
            // Cleared after the definition is edited and before the form opens, and cleared again
            // in finally.
            RFormUtil.setInitialized(false);
            ReportInScreen screen = ReportInScreenTest.open(driver, "{\"VISIT_NO\":\"1\"}");
            // The formula values may not be ready when open returns, so the test waits up to 5 s
            // for the ones the assertions need.
            driver.follow(5000, a -> "46.00".equals(value(screen, "SCORE")) && "Call".equals(value(screen, "NEXT_STEP"))
                    && value(screen, "SPREAD") != null);
            // SUM is 20 + 2 = 22; adding VISIT_NO 1 gives 23, and 23 * 2 = 46.00.
            assertEquals("46.00", value(screen, "SCORE"));
            assertEquals("C001/Sales", value(screen, "SUMMARY"));
            // FOLLOW_UP is 1 on this record, so the condition picks "Call".
            assertEquals("Call", value(screen, "NEXT_STEP"));
            // two aggregates in one formula each take their own value (QTY 20 and 2)
            assertEquals("43.00", value(screen, "SPREAD"));
            // the first line (QTY 20) is deleted in the sub-detail grid: it stays marked Delete and
            // leaves every aggregate (QTY 2 remains)
            FormRecord line = screen.getCurrentRecord().getDetailRecords("LINES").peek();
            screen.detailRecordListener.onSubDetailChanged(screen.fieldWidgets.get("LINES"), line, FormRecord.RecordAction.Delete);
            driver.follow(5000, a -> "6.00".equals(value(screen, "SCORE")) && value(screen, "AVG_QTY") != null);
            // With only QTY 2 counted, SUM and AVG are both 2.00, and SCORE is (2 + 1) * 2 = 6.00.
            assertEquals("2.00", value(screen, "TOTAL_QTY"));
            assertEquals("2.00", value(screen, "AVG_QTY"));
            assertEquals("6.00", value(screen, "SCORE"));
        } finally {
            RFormUtil.setInitialized(false);
            driver.stop();
        }
    }
}
