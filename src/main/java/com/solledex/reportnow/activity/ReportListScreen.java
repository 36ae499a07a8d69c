/*
 * onCreate reads the list type and wires the tap handlers. onResume first confirms the session
 * through checkSession, then calls loadList only if the screen is still active. loadList fetches
 * on a worker thread and builds the visible elements and adapter rows in one pass. It swaps both
 * in together on the UI thread, so row position N is always element N. getTitleId, loadList,
 * getItemTitle and getItemSubtitle all switch on the same list type, with reports as the default
 * for any value they don't name.
 */
package com.solledex.reportnow.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One list screen for the five lists of the main menu. The extra LIST_TYPE picks the list:
 * 1000 reports, 1001 favorites, 1002 repository (articles), 1003 schedules and 1004 messages.
 * The list comes from WebServiceUtil, which falls back to the offline store for reports when
 * the server cannot be reached. A tap runs the item through runReport with the list type as
 * the mode; a long tap opens the options of a report or favorite, or the schedule editor.
 */
public class ReportListScreen extends BaseActivity {
    /**
     * Fixed for the life of the screen. Values outside 1001 to 1004 fall to the reports case in
     * the title, load and text switches, but openOptions only opens for 1000, 1001 and 1003.
     */
    private int listType;
    private ListView listView;
    /**
     * Holds the visible elements in adapter order. loadList replaces it wholesale and never edits
     * it in place.
     */
    private List<RnElement> elements = new ArrayList<RnElement>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportlist);
        // Defaults to the reports list when no LIST_TYPE was passed.
        listType = getIntent().getIntExtra("LIST_TYPE", 1000);
        setTitle(buildTitle(null, getTitleId()));

        listView = (ListView) findViewById(R.id.reportList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while busy, e.g. during loadList, before elements is replaced.
                if (isBusy()) {
                    return;
                }
                // The list type doubles as runReport's mode, so this one handler serves all five
                // lists.
                runReport(elements.get(position), listType, ReportListScreen.this);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isBusy()) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                return openOptions(elements.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so statuses cleared by opening an item and edited favorites
        // or schedules show up when coming back.
        checkSession(new SessionCallback() {
            @Override
            public void onResult(String sessionId) {
                // If the session callback arrives after the screen paused or was destroyed, no
                // load starts.
                if (isPaused() || isDestroyed()) {
                    return;
                }
                loadList();
            }
        });
    }

    private int getTitleId() {
        switch (listType) {
        case 1001:
            return R.string.favorites;
        case 1002:
            return R.string.repository;
        case 1003:
            return R.string.schedules;
        case 1004:
            return R.string.messaging;
        default:
            return R.string.reports;
        }
    }

    /**
     * Reports and favorites open the report options screen, schedules the schedule editor.
     * Articles and messages have no options, so the long tap is not consumed.
     */
    private boolean openOptions(RnElement element) {
        Intent intent;
        if (listType == 1000 || listType == 1001) {
            intent = new Intent(this, ReportOptionsScreen.class);
        } else if (listType == 1003) {
            intent = new Intent(this, ScheduleOptionsScreen.class);
        } else {
            return false;
        }
        // The element travels as an intent extra, so RnElement must be Serializable or Parcelable.
        intent.putExtra("REPORT_ELEMENT", element);
        startActivity(intent);
        return true;
    }

    /**
     * Fetches the list on a worker thread and fills the view on the UI thread. Items the server
     * marks invisible are left out.
     */
    private void loadList() {
        // Shown on the UI thread before the worker starts. The finally block below hides it on
        // every outcome.
        showBusy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<RnElement> result;
                    WebServiceUtil service = WebServiceUtil.getInstance();
                    switch (listType) {
                    case 1001:
                        result = service.getFavorites();
                        break;
                    case 1002:
                        result = service.getArticles();
                        break;
                    case 1003:
                        result = service.getSchedules();
                        break;
                    case 1004:
                        result = service.getMessages();
                        break;
                    default:
                        result = service.getReports();
                        break;
                    }

                    final List<RnElement> list = new ArrayList<RnElement>();
                    final ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                    // A null result gives an empty list instead of an error.
                    if (result != null) {
                        for (RnElement element : result) {
                            // Null entries and items flagged invisible are skipped; e.g. 5 fetched
                            // with 1 invisible gives 4 rows.
                            if (element == null || element.isInvisible()) {
                                continue;
                            }
                            // Title and subtitle are worked out here on the worker, so the UI
                            // thread only swaps in finished lists.
                            Map<String, Object> row = new HashMap<String, Object>();
                            row.put("title", getItemTitle(element));
                            row.put("subtitle", getItemSubtitle(element));
                            rows.add(row);
                            list.add(element);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            elements = list;
                            listView.setAdapter(new SimpleAdapter(ReportListScreen.this, rows,
                                    android.R.layout.simple_list_item_2,
                                    new String[] {"title", "subtitle"},
                                    new int[] {android.R.id.text1, android.R.id.text2}));
                        }
                    });
                } catch (Exception e) {
                    // A failed fetch leaves the previous list and adapter in place.
                    RFormUtil.logException("ReportListScreen.loadList", e);
                    showException(e);
                } finally {
                    hideBusyDialog();
                }
            }
        }).start();
    }

    /**
     * Falls back to the report code when the type's own text is empty; e.g. a favorite with no
     * description shows its report code.
     */
    private String getItemTitle(RnElement element) {
        String title;
        switch (listType) {
        case 1001:
            title = element.getFavorDesp();
            break;
        case 1002:
            title = element.getArticalDesp();
            break;
        case 1003:
            title = element.getScheduleDesp();
            break;
        case 1004:
            title = element.getMsgSubject();
            break;
        default:
            title = element.getReportDesp();
            break;
        }
        return RFormUtil.isEmpty(title) ? element.getReportCode() : title;
    }

    /**
     * Favorites and schedules use the report description, articles the creation date, messages the
     * sender and reports the category. A null subtitle is shown by SimpleAdapter as empty text.
     */
    private String getItemSubtitle(RnElement element) {
        switch (listType) {
        case 1001:
        case 1003:
            return element.getReportDesp();
        case 1002:
            return element.getCreateDate();
        case 1004:
            return element.getSender();
        default:
            return element.getCategory();
        }
    }
}
