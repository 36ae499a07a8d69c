/*
 * Receives the WebView's string result for calc(formula), strips surrounding quotes, rounds and
 * formats numeric results with the column's decimals and format, then writes the value into the
 * record if it changed and the field change is still unprocessed.
 */
package com.solledex.rForm.activity;

import android.webkit.ValueCallback;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.FormRecordField;

class CalcResultCallback implements ValueCallback<String> {

	private final CalcEvaluateRunnable evaluateRunnable;

	CalcResultCallback(
			CalcEvaluateRunnable evaluateRunnable) {
		this.evaluateRunnable = evaluateRunnable;
	}

	@Override
	public void onReceiveValue(String value) {
		if (RFormUtil.isEmpty(value) || value.equalsIgnoreCase("null")) {
			value = "";
		} else {
			// evaluateJavascript hands back JSON-encoded text, so a string result arrives quoted,
			// e.g. "12.5" with its quotes becomes 12.5; quotes are removed only when the same kind
			// sits at both ends.
			if (value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.lastIndexOf("\""));
			} else if (value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.lastIndexOf("'"));
			}
		}

		if (!RFormUtil.isEmpty(value)) {
			try {
				// Non-numeric text, and numeric text that Double.parseDouble rejects, is kept
				// exactly as received.
				if (RFormUtil.isNumeric(value)) {
					Double number = Double.parseDouble(value);
					if (number != null && !Double.isNaN(number) && !Double.isInfinite(number)) {
						value = RFormUtil.formatNumber(RFormUtil.roundTo(number, evaluateRunnable.webRunnable.post.decimals),
								evaluateRunnable.webRunnable.post.column.getFormat());
					}
				}
			} catch (NumberFormatException ex) {
				//noop
			}
		}

		// Checked again because this callback arrives after the evaluation; a processed change
		// means the result is dropped.
		if (!evaluateRunnable.webRunnable.post.updater.fieldChange.isProcessed()) {
			FormRecordField currentField = evaluateRunnable.webRunnable.post.updater.record.getField(
					evaluateRunnable.webRunnable.post.column.getKey());
			if (currentField == null || RFormUtil.valuesDiffer(currentField.getValue(), value)) {
				evaluateRunnable.webRunnable.post.updater.record.setFieldValue(
						evaluateRunnable.webRunnable.post.column.getKey(),
						value);
			}
		}
	}
}
