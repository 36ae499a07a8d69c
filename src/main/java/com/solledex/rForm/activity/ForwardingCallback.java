/*
 * Relays the final post result from PostFormRecordTask2 to the callback that was given to the
 * PostFormRecordTask which started the chain, reached through postRunnable.parent.task.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.FormRecord;
import com.solledex.reportnow.util.RFormUtil;

import java.util.LinkedHashMap;

class ForwardingCallback implements RFormUtil.FormRecordsResultCallback {
    final PostRunnable postRunnable;

    ForwardingCallback(PostRunnable postRunnable) {
        this.postRunnable = postRunnable;
    }

    @Override
    public void onError(Exception e) {
        // With no caller callback, both outcomes are dropped silently.
        if (postRunnable.parent.task.callback != null) {
            postRunnable.parent.task.callback.onError(e);
        }
    }

    @Override
    public void onSuccess(LinkedHashMap<String, String> keyMap, FormRecord postedRecord) {
        if (postRunnable.parent.task.callback != null) {
            postRunnable.parent.task.callback.onSuccess(keyMap, postedRecord);
        }
    }
}
