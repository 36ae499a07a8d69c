/*
 * Opens messages through the navigation grid against the SOAP address and checks the list, the
 * message screen's fields, and posting an answer from the options dialog. openMessages starts the
 * app, taps the grid's fifth tile and waits for the list to get an adapter; openMessage taps a row
 * and waits until the body field is filled. Each test builds its own AppDriver and stops it in
 * finally. The server holds two messages, and both tests open the second.
 */
package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Iterator;

import stubs.server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class MessageScreenTest {

    private static String text(android.app.Activity a, int id) {
        // Casts the view to EditText, so it suits only text fields such as the message screen's.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Starts the app against the SOAP address and opens the Messages tile's list. */
    private static ListView openMessages(AppDriver driver) throws Exception {
        driver.useServer(driver.server.getSoapUrl());
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        driver.follow(20000, a -> a instanceof NavigationScreen && !driver.server.getSessions().isEmpty());
        GridView grid = driver.current.findViewById(R.id.navigation);
        // Position 4 is the Messages tile; the child view, position and id are passed as a real
        // tap would pass them.
        grid.performItemClick(grid.getChildAt(4), 4, grid.getItemIdAtPosition(4));
        driver.follow(20000, a -> a instanceof ReportListScreen && !((BaseActivity) a).isBusy()
                && ((ListView) a.findViewById(R.id.reportList)).getAdapter() != null);
        return driver.current.findViewById(R.id.reportList);
    }

    /** Taps a row of the list and waits until the message screen is filled. */
    private static void openMessage(AppDriver driver, ListView list, int row) throws Exception {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // A non-empty body field, Msg_EditText6, marks the message screen as filled.
        driver.follow(20000, a -> a instanceof MessageScreen && !((BaseActivity) a).isBusy() && !text(a, R.id.Msg_EditText6).isEmpty());
    }

    @Test
    public void messagesTileListsMessagesAndOpensTheTappedOne() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            ListView list = openMessages(driver);
            assertEquals(2, list.getAdapter().getCount());
            ServerState.Message second = driver.server.getMessages().get(1);
            assertTrue(driver.visibleTexts().containsAll(java.util.Arrays.asList(
                    driver.server.getMessages().get(0).subject, second.subject)));

            openMessage(driver, list, 1);
            assertTrue(driver.current instanceof MessageScreen);
            assertEquals(second.sender, text(driver.current, R.id.Msg_EditText1));
            assertEquals(second.subject, text(driver.current, R.id.Msg_EditText2));
            assertEquals(second.body, text(driver.current, R.id.Msg_EditText6));
            // Opening the message leaves its server status empty.
            assertEquals("", driver.server.getMessages().get(1).status);

            // the screen opens without waiting on the server: its calls fill it afterwards
            driver.launch(MessageScreen.class, driver.current.getIntent());
            // The body is empty right after launch, so the start did not wait on the server.
            assertEquals("", text(driver.current, R.id.Msg_EditText6));
            driver.follow(20000, a -> !((BaseActivity) a).isBusy() && !text(a, R.id.Msg_EditText6).isEmpty());
            assertEquals(second.body, text(driver.current, R.id.Msg_EditText6));
        } finally {
            driver.stop();
        }
    }

    @Test
    public void optionAnsweredInTheOptionsDialogIsPostedAndWithdrawnRowsIgnoreTaps() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            openMessage(driver, openMessages(driver), 1);

            // Approve, with a comment, from the options dialog; once it is posted the server offers no options
            driver.current.findViewById(R.id.options).performClick();
            Dialog optionsDialog = ShadowDialog.getLatestDialog();
            // The options list is the first child of the layout inside the dialog's custom view.
            ViewGroup optionsLayout = (ViewGroup) ((ViewGroup) optionsDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            ListView options = (ListView) optionsLayout.getChildAt(0);
            // Position 0 is Approve, which opens the comment dialog.
            options.performItemClick(null, 0, 0);
            AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
            ServerState state = driver.server.getState();
            // The actions are replaced by an ArrayNode whose elements yield the originals until an
            // action is posted and none after that.
            state.getReport("SALES").actions = new ArrayNode(JsonNodeFactory.instance) {
                @Override
                public Iterator<JsonNode> elements() {
                    return state.getPostedActions().isEmpty() ? super.elements() : Collections.emptyIterator();
                }
            }.addAll(state.getReport("SALES").actions);
            comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            driver.follow(20000, a -> !driver.server.getState().getPostedActions().isEmpty() && !((BaseActivity) a).isBusy());
            // Half a second more lets any refresh of the options end before the checks.
            driver.follow(500, a -> false);
            assertEquals("APPROVE", driver.server.getState().getPostedActions().get(0).actionCode);

            // a tap on Reject in the dialog still open does nothing
            options.performItemClick(null, 1, 1);
            // No new dialog opened, and no second action was posted.
            assertSame(comment, ShadowDialog.getLatestDialog());
            assertEquals(1, driver.server.getState().getPostedActions().size());
        } finally {
            driver.stop();
        }
    }
}
