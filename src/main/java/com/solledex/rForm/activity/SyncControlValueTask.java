/*
 * Runs on the screen handler to copy a field's value into its editor control, unless the change's
 * token has since been cancelled. Errors are logged rather than thrown.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.widget.ColumnEditorView;

	class SyncControlValueTask implements Runnable {
		final FieldChangeTask fieldTask;
		final ReportInScreen.CancelToken token;
		final ColumnEditorView control;

		SyncControlValueTask(FieldChangeTask fieldTask, ReportInScreen.CancelToken token, ColumnEditorView control) {
			this.fieldTask = fieldTask;
			this.token = token;
			this.control = control;
		}

		public void run() {
			try {
				if (!token.isCancelled())
					control.setCurrentValue(fieldTask.field.getValue());
			} catch (Exception e) {
				RFormUtil.logException("ReportInScreen.onFieldValueChanged", e);
			}
		}
	}
