/*
 * Tests the main menu tiles and the about entry against the local SOAP server. setUp follows the
 * app to the menu once the server has a session. openTile taps a grid position, follows the app to
 * a ReportListScreen that is not busy and whose list has an adapter, and returns the visible
 * texts. The tests compare those texts with the server's state.
 */
package com.solledex.reportnow.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solledex.reportnow.AppDriver;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NavigationScreenTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.useServer(driver.server.getSoapUrl());
        driver.launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        driver.follow(20000, a -> a instanceof NavigationScreen && !driver.server.getSessions().isEmpty());
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /** Taps a tile of the main menu and waits for the list it opens to be filled. */
    private List<String> openTile(int position) throws Exception {
        GridView grid = driver.current.findViewById(R.id.navigation);
        // The tapped child, its position and its item id are passed as a real tap would pass them.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        Activity list = driver.follow(20000, a -> a instanceof ReportListScreen && !((BaseActivity) a).isBusy()
                && ((ListView) a.findViewById(R.id.reportList)).getAdapter() != null);
        assertTrue(list instanceof ReportListScreen);
        return driver.visibleTexts();
    }

    @Test
    public void reportsTileListsTheServersVisibleReports() throws Exception {
        List<String> texts = openTile(0);
        // The expected names are the descriptions of the server reports not marked invisible, and
        // there must be exactly three.
        List<String> visible = driver.server.getState().getReports().values().stream()
                .filter(r -> !r.invisible).map(r -> r.description).collect(Collectors.toList());
        assertEquals(3, visible.size());
        assertTrue(texts.containsAll(visible));
        // Visit lines must not appear among the listed texts.
        assertTrue(!texts.contains("Visit lines"));
    }

    @Test
    public void favoritesTileListsTheUsersFavorite() throws Exception {
        List<String> texts = openTile(1);
        assertTrue(texts.contains(driver.server.getFavorites().get(0).description));
    }

    @Test
    public void aboutMenuShowsTheAboutText() throws Exception {
        // Clicks the options menu item with id 2, which opens the about screen.
        Shadows.shadowOf(driver.current).clickMenuItem(2);
        driver.follow(5000, a -> a instanceof AboutScreen);
        String about = ((TextView) driver.current.findViewById(R.id.TextView_About)).getText().toString();
        assertTrue(about.contains("Version " + AppConfig.getInstance().getApplicationVersion()));
        // The text must also carry a web address.
        assertTrue(about.contains("http://"));
    }
}
