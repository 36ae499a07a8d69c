/*
 * Checks the messages flow against the local SOAP server. From the main menu it taps the tile at
 * position 4, waits for the message list to be filled, and opens the second message. The list
 * count and texts are compared with the server's messages. The opened screen's three fields are
 * compared with that message's sender, subject and body. The driver is built in the test and
 * stopped in finally.
 */
package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class MessageScreenTest {

    private static String text(android.app.Activity a, int id) {
        // The cast means the id must name an EditText.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesTileListsMessagesAndOpensTheTappedOne() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            driver.useServer(driver.server.getSoapUrl());
            driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
            // Waits for the menu and for at least one server session before the menu is used.
            driver.follow(20000, a -> a instanceof NavigationScreen && !driver.server.getSessions().isEmpty());
            GridView grid = driver.current.findViewById(R.id.navigation);
            grid.performItemClick(grid.getChildAt(4), 4, grid.getItemIdAtPosition(4));
            driver.follow(20000, a -> a instanceof ReportListScreen && !((BaseActivity) a).isBusy()
                    && ((ListView) a.findViewById(R.id.reportList)).getAdapter() != null);
            ListView list = driver.current.findViewById(R.id.reportList);
            // The server holds two messages, and each one gets a row.
            assertEquals(2, list.getAdapter().getCount());
            ServerState.Message second = driver.server.getMessages().get(1);
            assertTrue(driver.visibleTexts().containsAll(java.util.Arrays.asList(
                    driver.server.getMessages().get(0).subject, second.subject)));

            // Taps row 1, the server's second message.
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            driver.follow(20000, a -> a instanceof MessageScreen && !((BaseActivity) a).isBusy());
            assertTrue(driver.current instanceof MessageScreen);
            assertEquals(second.sender, text(driver.current, R.id.Msg_EditText1));
            assertEquals(second.subject, text(driver.current, R.id.Msg_EditText2));
            assertEquals(second.body, text(driver.current, R.id.Msg_EditText6));
            // After the message is opened, its status on the server is still the empty string.
            assertEquals("", driver.server.getMessages().get(1).status);
        } finally {
            driver.stop();
        }
    }
}
