/*
 * Final step of the WebView path for a calculated field: unless the field change is already
 * processed, it runs calc(formula) in the WebView and hands the result to CalcResultCallback, or
 * on older platforms empties the field.
 */
package com.solledex.rForm.activity;

import android.os.Build;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.FormRecordField;

class CalcEvaluateRunnable implements Runnable {

	final CalcWebViewRunnable webRunnable;

	CalcEvaluateRunnable(
			CalcWebViewRunnable webRunnable) {
		this.webRunnable = webRunnable;
	}

	@Override
	public void run() {
		if (webRunnable.post.updater.fieldChange.isProcessed()) {
			//not needed
			return;
		}

		// evaluateJavascript needs API 19; below that the field is set to an empty string when it
		// is missing or holds anything else.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webRunnable.post.updater.screen.webView.evaluateJavascript("calc(" +
							webRunnable.post.formula.toString() + ");",
					new CalcResultCallback(this));
		} else {
			if (!webRunnable.post.updater.fieldChange.isProcessed()) {
				FormRecordField currentField = webRunnable.post.updater.record.getField(
						webRunnable.post.column.getKey());
				if (currentField == null || RFormUtil.valuesDiffer(currentField.getValue(), "")) {
					webRunnable.post.updater.record.setFieldValue(
							webRunnable.post.column.getKey(), "");
				}
			}
		}
	}
}
