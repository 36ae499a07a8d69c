/*
 * Bridges the insert or update result into the post step by filling the shared holders and then
 * running postRunnable. Errors go straight to the caller's callback, and the post never starts.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

class SaveResultCallback implements RFormUtil.FormRecordsResultCallback {
    final  SaveRecordRunnable saveRecordRunnable;

    SaveResultCallback(SaveRecordRunnable saveRecordRunnable) {
        this.saveRecordRunnable = saveRecordRunnable;
    }

    @Override
    public void onError(Exception e) {
        if (saveRecordRunnable.parent.task.callback != null)
            saveRecordRunnable.parent.task.callback.onError(e);
    }

    @Override
    public void onSuccess(LinkedHashMap<String, String> keyMap, FormRecord postedRecord) {
        // Without a key map from the server, keys are taken from the posted record's primary-key
        // fields. Example: fields id=7 (key), name=A, line=2 (key) give {id=7, line=2} in field
        // order.
        if (keyMap != null) {
            saveRecordRunnable.keysHolder.set(keyMap);
        } else {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            for (FormRecordField field : postedRecord.getFields().values()) {
                if (field.isPrimaryKey()) {
                    map.put(field.getKey(), field.getValue());
                }
            }
            saveRecordRunnable.keysHolder.set(map);
        }
        // Both holders are set before postRunnable runs, because it reads them.
        saveRecordRunnable.reportCodeHolder.set(postedRecord.getReportCode());
        saveRecordRunnable.postRunnable.run();
    }
}
