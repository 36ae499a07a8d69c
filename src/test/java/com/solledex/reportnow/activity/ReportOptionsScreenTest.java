/*
 * Drives the report options screen under Robolectric through its real views, against the stub
 * server that AppDriver holds. Every test starts the app at the main menu and opens the SALES
 * report's options with row 0 set to INC North. It then works the rows, buttons and dialogs as a
 * user would and checks what reaches the next screen or the server. ScheduleOptionsScreenTest
 * reuses the static helpers, so it relies on their order of steps too: pick the operator, type,
 * wait for suggestions, idle the looper.
 */
package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.ReportBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.WebServiceUtil;
import com.solledex.reportnow.widget.ReportOptionLookupView;
import com.solledex.reportnow.widget.ReportOptionRowView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics, so that long values wrap
public class ReportOptionsScreenTest {
    /**
     * Owns the launched app and its stub server; stopped after every test.
     */
    private AppDriver driver;
    private Activity screen;

    /**
     * The get() fails the setup if the app's report list holds no SALES item.
     */
    @Before
    public void setUp() throws Exception {
        driver = startAtMainMenu();
        screen = openOptions(driver, WebServiceUtil.getInstance().getReports().stream()
                .filter(e -> "SALES".equals(e.getReportCode())).findFirst().get());
        // Row 0's value is confirmed with Done, so every test starts with one committed filter.
        setOption(screen, 0, "INC", "North");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Starts the app to the main menu (the server names its web client) and lets the session settle. */
    static AppDriver startAtMainMenu() throws Exception {
        AppDriver driver = new AppDriver();
        // Set before launch, so the entrance screen starts against the stub server's SOAP URL.
        driver.useServer(driver.server.getSoapUrl());
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        // calls[0] holds the call-log size seen at the last check, starting at -1 so the first
        // check never counts as unchanged, and calls[1] holds how many checks in a row it stayed
        // the same.
        int[] calls = {-1, 0};
        // The counter is only updated once the screen is idle and the session is known, because of
        // the short-circuit. For example, sizes 12 seen seven times give counts 0, 1, 2, 3, 4, 5
        // and 6, so only the seventh check passes the "> 5" test.
        driver.follow(30000, a -> a instanceof NavigationScreen && !((BaseActivity) a).isBusy()
                && driver.server.getSessions().containsKey(WebServiceUtil.getInstance().getSessionId())
                && (calls[1] = calls[0] == (calls[0] = driver.server.getCallLog().size()) ? calls[1] + 1 : 0) > 5);
        return driver;
    }

    /** Opens the options of a listed item the way ReportListScreen does. */
    static Activity openOptions(AppDriver driver, RnElement element) {
        // The element travels under the REPORT_ELEMENT key; the launched activity is returned for
        // the caller to drive.
        return driver.launch(ReportOptionsScreen.class,
                new Intent(driver.app, ReportOptionsScreen.class).putExtra("REPORT_ELEMENT", element));
    }

    /** In the option row at the index: picks the operator in its dialog, types one value and presses Done. */
    static void setOption(Activity screen, int index, String operator, String value) throws Exception {
        // Done on the box commits the typed value; idling then runs what the action posted to the
        // main looper.
        typeOption(screen, index, operator, value).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** In the option row at the index: picks the operator in its dialog, taps the box and types one value. */
    static AutoCompleteTextView typeOption(Activity screen, int index, String operator, String value) throws Exception {
        ListView list = screen.findViewById(R.id.lv_options);
        // Asks the adapter for the row view at the index and clicks its operator label. The
        // OptionsDialog fragment is only found after the looper idles.
        list.getAdapter().getView(index, null, list).findViewById(R.id.tv_operator).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("OptionsDialog");
        // The item position is the operator's place in this list, so INC gives 3 and NOT gives 2;
        // an operator not in the list gives -1.
        int position = Arrays.asList("ALL", "IN", "NOT", "INC", "EXC").indexOf(operator);
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
        AutoCompleteTextView from = list.getAdapter().getView(index, null, list).findViewById(R.id.rolv_from);
        from.requestFocus();
        // append adds the value after any text already in the box.
        from.append(value);
        // as a user would, goes on once the suggestions have come
        for (int i = 0; i < 40 && from.getAdapter().getCount() == 0; i++) {
            // Each round advances the looper's clock 50 ms and sleeps 50 ms of real time for
            // background lookups. After 40 rounds the box is returned even with no suggestions.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Returned without Done, so the caller decides whether the value gets committed.
        return from;
    }

    /** Runs the app until the screen starts another one; returns that intent, not yet opened. */
    static Intent nextStarted(Activity screen) throws Exception {
        // Up to 200 rounds of 100 ms looper time plus 50 ms sleep. peek leaves the intent queued,
        // so a later call returns the same one, and the result is null if nothing started.
        for (int i = 0; i < 200 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return shadowOf(screen).peekNextStartedActivity();
    }

    @Test
    public void runWithOptionValueOpensEnquiryWithFilteredRows() throws Exception {
        // The run uses only the INC North filter set in setUp.
        screen.findViewById(R.id.btn_run).performClick();
        Intent next = nextStarted(screen);

        assertEquals(EnquiryActivity.class.getName(), next.getComponent().getClassName());
        // The dataset arrives as a File extra whose JSON holds a Rows array. Three rows are
        // expected, each with North as a quoted JSON string.
        JsonNode rows = new ObjectMapper().readTree((File) next.getSerializableExtra("DATASET_JSON")).get("Rows");
        assertEquals(3, rows.size());
        rows.forEach(row -> assertTrue(row.toString(), row.toString().contains("\"North\"")));
    }

    @Test
    public void valueTypedWithoutDoneIsRunWith() throws Exception {
        // South goes into row 0 but is never confirmed with Done, so only the run button can pick
        // it up.
        typeOption(screen, 0, "INC", "South");
        // key by key, until the box wraps and the option list lays its rows out again
        AutoCompleteTextView customer = typeOption(screen, 2, "EXC", "I");
        for (char key : "sland Stationery Kowloon Branch".toCharArray()) {
            customer.append(String.valueOf(key));
            ShadowLooper.idleMainLooper();
        }
        // Run is pressed while row 2's text is still unconfirmed.
        screen.findViewById(R.id.btn_run).performClick();
        JsonNode rows = new ObjectMapper().readTree((File) nextStarted(screen).getSerializableExtra("DATASET_JSON"))
                .get("Rows");

        // the North set up before and the South typed, with no customer left out
        assertEquals(5, rows.size());
        rows.forEach(row -> assertTrue(row.toString(), row.toString().matches(".*\"(North|South)\".*")));
        ListView list = screen.findViewById(R.id.lv_options);
        // Row 2 must hold the whole typed name as its first value, not a part typed before the
        // rows were laid out again.
        assertEquals("Island Stationery Kowloon Branch",
                ((ReportOptionRowView) list.getAdapter().getView(2, null, list)).getOptions().getValue1());
    }

    @Test
    public void typedValuesStayAsTypedBesideSuggestions() throws Exception {
        // Rows 4 and 3 are committed with Done; the value 0 must stay as typed rather than be
        // replaced by a suggestion.
        setOption(screen, 4, "INC", "SO-100");
        setOption(screen, 3, "NOT", "0");
        ListView list = screen.findViewById(R.id.lv_options);
        // back in the box set up before, Done with nothing pending
        TextView box = list.getChildAt(0).findViewById(R.id.rolv_from);
        box.requestFocus();
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        String tokens = "";
        // Each row's token names are appended as a List's toString. Rows 4, 3 and 0 holding one
        // token each give [SO-100][0][North].
        for (int i : new int[] {4, 3, 0}) {
            tokens += ((ReportOptionLookupView) list.getAdapter().getView(i, null, list).findViewById(R.id.rolv_from))
                    .getObjects().stream().map(ReportBean::getName).collect(Collectors.toList());
        }
        assertEquals("[SO-100][0][North]", tokens);
    }

    @Test
    public void storedDateOptionComesBackWithItsDatesOnly() throws Exception {
        // Relaunches with the same intent plus stored options as XML under the r_o_beans string
        // key; the XML sets ORDER_DATE to INC with two dates.
        Activity stored = driver.launch(ReportOptionsScreen.class, new Intent(screen.getIntent()).putExtra(
                driver.app.getString(R.string.r_o_beans), "<ReportNOWDataSet><REPORTOPTION><OPTION_ID>2</OPTION_ID>"
                        + "<OPTION_NAME>ORDER_DATE</OPTION_NAME><DATA_TYPE>DATE</DATA_TYPE><DATA_LENGTH>10</DATA_LENGTH>"
                        + "<OPERATOR>INC</OPERATOR><VALUE1>2024-05-02,2024-05-09</VALUE1><VALUE2></VALUE2></REPORTOPTION></ReportNOWDataSet>"));
        ShadowLooper.idleMainLooper();
        ListView list = stored.findViewById(R.id.lv_options);
        // Row 1's first value must equal the stored VALUE1 exactly.
        assertEquals("2024-05-02,2024-05-09", ((ReportOptionRowView) list.getAdapter().getView(1, null, list)).getOptions().getValue1());
    }

    @Test
    public void saveAsFavouriteStoresReportOptionsOnServer() throws Exception {
        ((TextView) screen.findViewById(R.id.et_report_desc)).setText("North sales");
        // follow waits with a limit of 10000 until the stub server lists a favourite with the
        // typed description.
        screen.findViewById(R.id.btn_save).performClick();
        driver.follow(10000, a -> driver.server.getFavorites().stream().anyMatch(f -> "North sales".equals(f.description)));

        // The stored options must carry setUp's INC North filter as XML text.
        assertTrue(driver.server.getFavorites().stream().anyMatch(f -> "North sales".equals(f.description)
                && "SALES".equals(f.reportCode) && f.reportOptions.contains("<OPERATOR>INC</OPERATOR><VALUE1>North<")));
    }
}
