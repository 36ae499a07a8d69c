/*
 * Caches a lookup result in the local Realm database, running on a worker thread with its own
 * Realm instance that is closed on every path. It loads the stored report entity for the request's
 * report code and acts only when its report type is "FRM". A positive option id stores the whole
 * result object as a dataset, unless the report's column definition marks that lookup as
 * conditional. Otherwise only the result's "Columns" array is kept, paired with an empty "Rows"
 * array. Any failure is logged and not rethrown.
 */
package com.solledex.reportnow.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.ReportEntity;

import app.files.JsonHelper;

import io.realm.Realm;

class FormLookupCacheTask implements Runnable {
    final ReportLookupTask requestTask;
    final String action;

    FormLookupCacheTask(ReportLookupTask pRequestTask, String pAction) {

        requestTask = pRequestTask;
        action = pAction;
    }

    @Override
    public void run() {

        Realm realm = null;

        try {

            realm = RealmUtil.getRealmInstance();

            ReportEntity reportEntity = RealmUtil.getReportEntity(realm, requestTask.reportCode);

            if (reportEntity != null && reportEntity.getReportType().equals("FRM")) {

                // An option id of 0 or below is handled in the else branch, which keeps column
                // metadata only.
                if (requestTask.optionId > 0) {

                    boolean blnCondLookup = false;

                    // only save lookup dataset if this is not a conditional
                    // dataset

                    if (action.equals("GetFormOptionLookup") &&
                            !RFormUtil.isEmpty(reportEntity.getBeanJson())) {

                        // The report bean JSON is parsed so the column whose lookup option ID
                        // equals the request's option ID can be found. The flag takes that
                        // column's conditional setting and stays false when no column matches, the
                        // bean JSON is empty, or the action is not GetFormOptionLookup.
                        Report report = JsonHelper.getMapper().readValue(reportEntity.getBeanJson(), Report.class);

                        if (report != null) {

                            for(Band band: report.getBands().values()) {

                                for(Column column: band.getColumns().values()) {

                                    if (column.getLookup() != null &&
                                            column.getLookup().getOptionID() == requestTask.optionId) {

                                        blnCondLookup = column.getLookup().isConditionalLookup();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A conditional lookup is skipped here, so no dataset is written for it.
                    if (!blnCondLookup) {

                        // save lookup dataset

                        RealmUtil.saveLookupDataSet(realm, requestTask.reportCode, requestTask.optionId, ((ObjectNode) requestTask.result.get()));
                    }
                }
                else {

                    // save lookup columns

                    if (((ObjectNode) requestTask.result.get()).has("Columns") &&
                            ((ObjectNode) requestTask.result.get()).get("Columns").isArray()) {

                        ObjectMapper mapper = JsonHelper.getMapper();

                        // The cached entry has the same Columns/Rows shape as a full dataset but
                        // no rows, for example {"Columns":[...],"Rows":[]}.
                        ObjectNode cachedLookupCols = mapper.createObjectNode();
                        cachedLookupCols.set("Columns", ((ObjectNode) requestTask.result.get()).get("Columns"));
                        cachedLookupCols.set("Rows", mapper.createArrayNode());

                        RealmUtil.saveLookupDataSet(realm, requestTask.reportCode, requestTask.optionId, cachedLookupCols);
                    }
                }
            }
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.executeLookup", e);
        }
        finally {

            if (realm != null) {

                // Closing in finally releases the instance obtained at the start, even when
                // parsing or saving throws.
                realm.close();
            }
        }
    }
}
