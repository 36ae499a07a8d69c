/*
 * Stores the result of a lookup request in the local Realm database on a worker thread, reading
 * the result from the ValueHolder filled by LookupRequestCallback. It acts only when the stored
 * report for the callback's report code exists and has type "FRM". With a positive option id the
 * whole object is saved, unless the matching column's lookup is conditional. With any other option
 * id only the "Columns" array is kept, beside an empty "Rows" array. Errors are logged, and the
 * Realm instance is closed on every path.
 */
package com.solledex.reportnow.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.ReportEntity;

import app.files.JsonHelper;
import app.files.ValueHolder;

import io.realm.Realm;

class LookupCacheTask implements Runnable {
    final LookupRequestCallback requestCallback;
    final ValueHolder<ObjectNode> holder;

    LookupCacheTask(LookupRequestCallback pRequestCallback, ValueHolder<ObjectNode> pHolder) {

        requestCallback = pRequestCallback;
        holder = pHolder;
    }

    @Override
    public void run() {

        Realm realm = null;

        try {

            realm = RealmUtil.getRealmInstance();

            ReportEntity reportEntity = RealmUtil.getReportEntity(realm, requestCallback.reportCode);

            if (reportEntity != null && reportEntity.getReportType().equals("FRM")) {

                if (requestCallback.optionId > 0) {

                    boolean blnCondLookup = false;

                    // only save lookup dataset if this is not a conditional
                    // dataset

                    if (requestCallback.action.equals("GetFormOptionLookup") &&
                            !RFormUtil.isEmpty(reportEntity.getBeanJson())) {

                        // The report bean is parsed only for the GetFormOptionLookup action, to
                        // find the column whose lookup option ID equals the request's option ID.
                        // That column's conditional flag decides whether to cache; with no match
                        // the flag stays false and the dataset is saved.
                        Report report = JsonHelper.getMapper().readValue(reportEntity.getBeanJson(), Report.class);

                        if (report != null) {

                            for(Band band: report.getBands().values()) {

                                for(Column column: band.getColumns().values()) {

                                    if (column.getLookup() != null &&
                                            column.getLookup().getOptionID() == requestCallback.optionId) {

                                        blnCondLookup = column.getLookup().isConditionalLookup();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Only non-conditional lookup results are written as datasets.
                    if (!blnCondLookup) {

                        // save lookup dataset

                        RealmUtil.saveLookupDataSet(realm, requestCallback.reportCode, requestCallback.optionId, holder.get());
                    }
                }
                else {

                    // save lookup columns

                    if (holder.get().has("Columns") &&
                            holder.get().get("Columns").isArray()) {

                        ObjectMapper mapper = JsonHelper.getMapper();

                        // The stored object keeps the dataset's Columns/Rows shape with zero rows,
                        // so only column metadata is persisted.
                        ObjectNode cachedLookupCols = mapper.createObjectNode();
                        cachedLookupCols.set("Columns", holder.get().get("Columns"));
                        cachedLookupCols.set("Rows", mapper.createArrayNode());

                        RealmUtil.saveLookupDataSet(realm, requestCallback.reportCode, requestCallback.optionId, cachedLookupCols);
                    }
                }
            }
        }
        catch (Exception e) {

            RFormUtil.logException("RFormUtil.executeLookup", e);
        }
        finally {

            if (realm != null) {

                // The Realm instance opened at the start is released here even after an exception.
                realm.close();
            }
        }
    }
}
