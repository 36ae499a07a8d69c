/*
 * Shows the app's home grid of feature tiles and sends taps to report lists, settings or a quit
 * prompt. It picks between a full six-tile layout and a two-tile offline layout. The grid is
 * rebuilt on resume and after background sync from parallel icon and title lists. The click
 * handler applies the same online/offline test, so grid positions keep matching their tiles. On
 * resume it also checks the session, schedules a delayed settings refresh that may hand control to
 * AppEntrance, and, when offline, loads SysGen from the stored profile. A process-wide flag lets
 * the network warning and the offline-record prompt appear at most once between them.
 */
package com.solledex.reportnow.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import androidx.core.view.MenuItemCompat;

import com.mikepenz.actionitembadge.library.ActionItemBadgeAdder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solledex.rForm.activity.OfflineRecordListScreen;
import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.SysGen;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.DensityUtil;
import app.files.JsonHelper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationScreen extends BaseActivity {
    private GridView gridView;
    private SimpleAdapter adapter;
    /**
     * Per-instance flag: the first-use alert shows at most once for each instance of this screen,
     * and again only when a new instance is created.
     */
    private boolean firstUseShown;
    /**
     * Parallel to titleIds: entry i of each list gives the icon and label of tile i, so both lists
     * must keep the same order and length.
     */
    private static final List<Integer> iconIds = Arrays.asList(
        R.drawable.reports, R.drawable.favorites, R.drawable.repository,
        R.drawable.schedules, R.drawable.messaging, R.drawable.settings);
    private static final List<Integer> titleIds =   Arrays.asList(
        R.string.reports, R.string.favorites, R.string.repository,
        R.string.schedules, R.string.messaging,
        R.string.settings);
    /**
     * Titles kept when the offline layout is used. buildMenuItems checks membership by resource
     * id, so the order here does not decide tile order.
     */
    private static final List<Integer> offlineTitleIds =   Arrays.asList(
        R.string.reports, R.string.settings);
    /**
     * Static, so it lasts for the rest of the process, beyond this activity. Once onResume or
     * showOfflineSyncConfirmation sets it, neither the network warning nor the offline-record
     * prompt appears again.
     */
    private static boolean offlineSyncPrompted;
    @Override
    protected void startBackgroundSync() {
        super.startBackgroundSync();
        // The base sync runs first. The title, grid adapter and options menu are then refreshed
        // inside runOnUiThread so the views are touched on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTitle(buildTitle(null, R.string.reportNOW));
                buildMenuItems();
                invalidateOptionsMenu();
                refreshAppSettings();
                showOfflineSyncConfirmation();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);
        setTitle(buildTitle(null, R.string.reportNOW));
        gridView = (GridView)findViewById(R.id.navigation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Realm realm = RealmUtil.getRealmInstance();
        try {
            // The badge item with id 4 is added only while unsubmitted form records exist.
            // invalidateOptionsMenu in onResume and startBackgroundSync reruns this method, so the
            // badge count stays current.
            long unsubmitted = RealmUtil.countFormRecordEntities(realm);
            if (unsubmitted > 0) {
                new ActionItemBadgeAdder()
                    .act(this)
                    .menu(menu)
                    .title(R.string.SumitOfflineRecords)
                    .itemDetails(Menu.NONE, 4, Menu.NONE)
                    .showAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .add(getResources().getDrawable(R.drawable.cloud_upload_64), (int)unsubmitted);
            }
        } catch (Exception e) {
            RFormUtil.reportError("onCreateOptionsMenu", e);
        } finally {
            // Closed in finally so the Realm instance is released even when counting or adding the
            // badge throws.
            realm.close();
        }
        // The about item uses id 2 and order 1, which onOptionsItemSelected matches by id.
        MenuItemCompat.setShowAsAction(
            menu.add(
                Menu.NONE,
                2,
                1,
                getResources().getString(R.string.menu_about)
            ).setIcon(R.drawable.button_info_white_64),
            MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Ids 2 and 4 are added in onCreateOptionsMenu. Any id not listed falls through, and the
        // event is still reported as handled.
        switch (item.getItemId()) {
        case 2: // about
            startActivity(new Intent(this, AboutScreen.class));
            break;
        case 4: // offline records
            startActivity(new Intent(this, OfflineRecordListScreen.class));
            break;
        case 3: // quit
            confirmQuit();
            break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            final AppConfig appConfig = AppConfig.getInstance();
            // Preferences are reloaded before the grid is rebuilt because buildMenuItems reads the
            // offline-mode setting from AppConfig.
            appConfig.loadFromPreferences(this);
            buildMenuItems();
            invalidateOptionsMenu();
            setTitle(R.string.reportNOW);
            // Warns once per process when the device is offline and offline mode is off. Setting
            // the flag here also blocks the later offline-record prompt.
            if (!offlineSyncPrompted && !isOnline() && !appConfig.isOfflineModeEnabled()) {
                offlineSyncPrompted = true;
                showNetworkUnusable();
            }
            // An empty service URL, or the demo URL compared without case, counts as first use, so
            // the first-use alert is shown once for this instance.
            if (!firstUseShown && (RFormUtil.isEmpty(appConfig.getServiceURL()) || appConfig.getServiceURL().equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL))) {
                firstUseShown = true;
                showMessageResId(R.string.Alert_FirstUse);
            }
            checkSession(new SessionCallback() {
                @Override
                public void onResult(String sessionId) {
                    try {
                        // The session answer can arrive after the user has left, so the work stops
                        // if the screen is paused.
                        if (isPaused()) {
                            return;
                        }
                        // Schedules its own delayed, guarded session check and settings refresh.
                        refreshAppSettings();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The Handler is created inside runOnUiThread, so it is bound
                                    // to the main looper, and the offline SysGen load runs there
                                    // after 3000 ms.
                                    new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // With no online connection, SysGen is rebuilt
                                                    // through Jackson from the JSON stored on the
                                                    // current profile, so offline use still has those
                                                    // settings. A missing profile or empty JSON leaves
                                                    // AppConfig as it was.
                                                    if (!RFormUtil.isOnlineAvailable()) {
                                                        // Using offline SysGen from the profile record:
                                                        Realm realm = RealmUtil.getRealmInstance();
                                                        try {
                                                            ProfileEntity profileEntity = RealmUtil.getCurrentProfileEntity(realm);
                                                            if (profileEntity != null && !RFormUtil.isEmpty(profileEntity.getSysGenJson())) {
                                                                ObjectMapper mapper = JsonHelper.getMapper();
                                                                appConfig.setSysGen(mapper.readValue(profileEntity.getSysGenJson(), SysGen.class));
                                                            }
                                                        } catch (Exception e) {
                                                            RFormUtil.logException("NavigationScreen.onResume", e);
                                                        } finally {
                                                            realm.close();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    RFormUtil.logException("NavigationScreen.onResume", e);
                                                }
                                            }
                                        }, 3000);
                                } catch (Exception e) {
                                    RFormUtil.logException("NavigationScreen.onResume", e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        RFormUtil.logException("NavigationScreen.onResume", e);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("NavigationScreen.onResume", e);
            hideBusyDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and turned into a quit confirmation instead of going back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmQuit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Passes on the tapped position. The position indexes the filtered tile list that
     * buildMenuItems built, not titleIds.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            handleItemClick(pos);
        }
    }

    /**
     * The index is a grid position, so its meaning depends on which layout buildMenuItems
     * produced. The test below is the negation of the filter there, which keeps the two in step.
     */
    public void handleItemClick(int index) {
        try {
            if (!RFormUtil.isOnlineAvailable() && AppConfig.getInstance().isOfflineModeEnabled()) {
                // The offline layout has only two tiles: position 0 is reports and position 1 is
                // settings.
                switch (index) {
                case 0: // reports
                    if (AppConfig.getInstance().isRegistered()) {
                        // Reports open when the app is registered or, failing that, when the
                        // server is reachable. With neither, the tap does nothing.
                        openReportList(1000);
                    } else if (RFormUtil.isOnlineAvailable()) {
                        openReportList(1000);
                    }
                    break;
                case 1:
                    Intent intent = new Intent(this, SettingScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                }
            } else {
                switch (index) {
                    case 0: // reports
                    case 1: // favorites
                    case 2: // repository
                    case 3: // schedules
                    case 4: // messaging
                        // The list type is 1000 plus the tile position. For example, schedules at
                        // position 3 gives 1003.
                        int listType;
                        if (index == 0) {
                            listType = 1000;
                        } else if (index == 1) {
                            listType = 1001;
                        } else if (index == 2) {
                            listType = 1002;
                        } else if (index == 3) {
                            listType = 1003;
                        } else if (index == 4) {
                            listType = 1004;
                        } else {
                            listType = -1;
                        }
                        // Same rule as the offline branch: registered, or else online. Otherwise
                        // the tap is ignored.
                        if (AppConfig.getInstance().isRegistered()) {
                            openReportList(listType);
                        } else if (RFormUtil.isOnlineAvailable()) {
                            openReportList(listType);
                        }
                        break;
                    case 5:
                        // Settings opens with CLEAR_TOP, and finish removes this screen from the
                        // back stack.
                        Intent intent = new Intent(this, SettingScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        break;
                    case 6:
                        confirmQuit();
                        break;
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("MessageScreen.processEvent", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(getResources().getConfiguration());
        // Sets the column count for the new orientation.
        updateGridColumns(newConfig);
    }

    public void buildMenuItems() {
        ArrayList<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
        List<String> textList = new ArrayList<String>();
        for (int i = 0; i < titleIds.size(); ++i) {
            // A tile is kept unless the app is offline with offline mode enabled. In that case
            // only titles in offlineTitleIds pass, giving a two-tile grid with reports at 0 and
            // settings at 1.
            if (RFormUtil.isOnlineAvailable() || !AppConfig.getInstance().isOfflineModeEnabled() || offlineTitleIds.contains(titleIds.get(i))) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ItemImage", iconIds.get(i));
                map.put("ItemText", getResources().getString(titleIds.get(i)));
                arrayList.add(map);
            }
        }
        // Each map's ItemImage and ItemText values are bound, by array position, to the views of
        // the same ids in the menuitem layout.
        adapter = new SimpleAdapter(
            this,
            arrayList,
            R.layout.menuitem,
            new String[] {"ItemImage","ItemText"},
            new int[] {R.id.ItemImage, R.id.ItemText});
        gridView.setAdapter(adapter);
        // A fresh adapter and listener are set on every rebuild, so calling this repeatedly
        // replaces the old tiles.
        gridView.setOnItemClickListener(new ItemClickListener());
        // Applies the column count for the current orientation as soon as the grid is filled.
        updateGridColumns(getResources().getConfiguration());
    }

    private void openReportList(final int listType) {
        // The checks run in order. No network without offline mode shows the network warning, then
        // a missing passcode shows an alert, and only if both pass is the list opened.
        if (!isOnline() && !AppConfig.getInstance().isOfflineModeEnabled()) {
            showNetworkUnusable();
        } else if (AppConfig.getInstance().isPasscodeMissing()) {
            // The alert goes through runOnUiThread and hides any busy dialog first, so it shows on
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyDialog();
                    DensityUtil.showAlert(NavigationScreen.this, R.string.Alert_passcodeMissing, null, false);
                }
            });
        } else {
            Intent intent = new Intent(NavigationScreen.this, ReportListScreen.class);
            // LIST_TYPE carries the code from 1000 to 1004 chosen in handleItemClick.
            intent.putExtra("LIST_TYPE", listType);
            startActivity(intent);
        }
    }

    /**
     * After 5000 ms on the main thread, if the screen is still active and online, the session is
     * checked. With a non-empty session, settings are refreshed on a worker thread. If a main form
     * report code is then set, the app restarts at AppEntrance.
     */
    private void refreshAppSettings() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created on the main thread, so the later handler.post from the worker thread
                // runs back on the UI thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isPaused() && !isDestroyed() && RFormUtil.isOnlineAvailable()) {
                            checkSession(new SessionCallback() {
                                @Override
                                public void onResult(String sessionId) {
                                    try {
                                        // Checked again because the session callback can come
                                        // after the screen was paused or destroyed.
                                        if (isPaused() || isDestroyed()) {
                                            return;
                                        }
                                        // An empty session id means no usable session, so no
                                        // refresh is attempted.
                                        if (RFormUtil.isEmpty(sessionId)) {
                                            return;
                                        }
                                        if (RFormUtil.isOnlineAvailable()) {
                                            // The refresh runs on a new thread so it does not
                                            // block the main thread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    RFormUtil.refreshAppSettings();
                                                    // A main form report code sends the user to
                                                    // AppEntrance instead of this grid, clearing
                                                    // activities above it and finishing this one.
                                                    if (!RFormUtil.isEmpty(AppConfig.getInstance().getMainFormReportCode())) {
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Intent intent = new Intent(NavigationScreen.this, AppEntrance.class);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                }
                                            }).start();
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("NavigationScreen.refreshAppSettings", e);
                                    }
                                }
                            });
                        }
                    }
                }, 5000);
            }
        });
    }

    private void updateGridColumns(Configuration config) {
        // Returns without change if the grid view has not been bound yet.
        if (gridView == null) {
            return;
        }
        // Landscape gets three columns and portrait two. Any other orientation value keeps the
        // current count.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(3);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(2);
        }
    }

    private void showOfflineSyncConfirmation() {
        // Prompts only when there is a session, the server is reachable and no prompt has been
        // shown earlier in this process.
        if (RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
            return;
        }
        if (!RFormUtil.isOnlineAvailable()) {
            return;
        }
        if (offlineSyncPrompted) {
            return;
        }
        Realm realm = RealmUtil.getRealmInstance();
        try {
            long unsubmitted = RealmUtil.countFormRecordEntities(realm);
            if (unsubmitted > 0) {
                if (!offlineSyncPrompted) {
                    // The flag is set before the dialog opens, so a second call while it is
                    // showing cannot stack another prompt.
                    offlineSyncPrompted = true;
                    // Confirming opens the offline record list. No action is supplied for the
                    // other button.
                    showConfirm(
                        getResources().getString(R.string.Alert_SumitOfflineRecords),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(NavigationScreen.this, OfflineRecordListScreen.class);
                                startActivity(intent);
                            }
                        },
                        null);
                }
            }
        } catch (Exception e) {
            // Count or dialog failures are reported, and the Realm is still closed in finally.
            RFormUtil.reportError("showOfflineSyncConfirmation", e);
        } finally {
            realm.close();
        }
    }
}
