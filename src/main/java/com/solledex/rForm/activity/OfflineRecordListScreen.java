/*
 * onCreate wires the list. Every onResume rebuilds both the record pairs and the adapter rows from
 * Realm, then rebuilds the menu so the submit item follows the current contents. Row positions
 * index records and the adapter rows in the same order, which is how a tap finds its report code
 * and record id. Opening a record and submitting all records both hand off to ReportInScreen
 * through intent extras.
 */
package com.solledex.rForm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;

import app.files.JsonHelper;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the form records saved offline for the current server, newest first. A tap opens the
 * record in ReportInScreen by its __RECORDID__ key, with VIEW_OFFLINE_RECORDS_LIST so that the
 * form closes again once the record is saved offline. The menu item submits every offline record
 * in one run through ReportInScreen's SUMIT_ALL_OFFLINE_RECORDS mode; it is offered only while
 * online.
 */
public class OfflineRecordListScreen extends BaseActivity {
    private ListView listView;
    /**
     * Report code and record id of each row, copied out of the Realm entities because those are
     * no longer readable once the Realm is closed.
     */
    private List<String[]> records = new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offlinerecordlist);
        setTitle(buildTitle(null, R.string.SumitOfflineRecords));

        listView = (ListView) findViewById(R.id.offlineRecordList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Element 0 is the report code and element 1 the record id, as loadRecords stores
                // them.
                openRecord(records.get(position)[0], records.get(position)[1]);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so records saved or submitted in ReportInScreen drop out.
        loadRecords();
        // Rebuilds the options menu after the reload, because onCreateOptionsMenu reads records
        // and connectivity.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Re-checked each time the menu is rebuilt. With no stored records, or while offline, the
        // submit item is left out.
        if (!records.isEmpty() && isOnline()) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.SumitOfflineRecords)
                    .setIcon(R.drawable.cloud_upload_64)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the submit item added in onCreateOptionsMenu.
        if (item.getItemId() == 1) {
            Intent intent = new Intent(this, ReportInScreen.class);
            intent.putExtra("SUMIT_ALL_OFFLINE_RECORDS", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadRecords() {
        // Both lists are filled side by side in one loop and assigned only after it, so each row
        // position matches its record pair.
        List<String[]> list = new ArrayList<String[]>();
        ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Closed in the finally block on every path, including when the query throws.
        Realm realm = RealmUtil.getRealmInstance();
        try {
            RealmResults<FormRecordEntity> entities = RealmUtil.getFormRecordEntities(realm);
            if (entities != null && !entities.isEmpty()) {
                for (FormRecordEntity entity : entities.sort("date", Sort.DESCENDING)) {
                    String title = entity.getReport().getReportDescription();
                    Map<String, Object> row = new HashMap<String, Object>();
                    // A report without a description is listed by its code, e.g. code SALES with
                    // an empty description shows as SALES.
                    row.put("title", RFormUtil.isEmpty(title) ? entity.getReport().getReportCode() : title);
                    row.put("date", RFormUtil.formatDate(entity.getDate(), true, true, true));
                    rows.add(row);
                    list.add(new String[] {entity.getReport().getReportCode(), entity.getRecordId()});
                }
            }
        } catch (Exception e) {
            // A read error is only logged. The screen then lists whatever rows were read before
            // it, possibly none.
            RFormUtil.logException("OfflineRecordListScreen.loadRecords", e);
        } finally {
            realm.close();
        }

        records = list;
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "date"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }

    private void openRecord(String reportCode, String recordId) {
        try {
            LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>();
            // The record id becomes a one-entry key map, e.g. {"__RECORDID__":"abc"}, serialised
            // to JSON for the PRIMARY KEY extra.
            keys.put("__RECORDID__", recordId);

            Intent intent = new Intent(this, ReportInScreen.class);
            intent.putExtra("Report_Code", reportCode);
            intent.putExtra("PRIMARY KEY", JsonHelper.getMapper().writeValueAsString(keys));
            intent.putExtra("VIEW_OFFLINE_RECORDS_LIST", true);
            startActivity(intent);
        } catch (Exception e) {
            // Serialisation or start failures are logged and also shown to the user.
            RFormUtil.logException("OfflineRecordListScreen.openRecord", e);
            showException(e);
        }
    }
}
