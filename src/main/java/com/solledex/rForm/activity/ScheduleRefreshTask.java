/*
 * Posted on the handler after each field change. It posts a RefreshTask 3000 ms later, so the wake
 * lock release check waits three seconds after the change.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class ScheduleRefreshTask implements Runnable {
	final FieldChangeTask fieldTask;

	ScheduleRefreshTask(FieldChangeTask fieldTask) {
		this.fieldTask = fieldTask;
	}

	public void run() {
		try {
			fieldTask.detailListener.reportScreen.handler.postDelayed(
					new RefreshTask(this), 3000);
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onFieldValueChanged", e);
		}
	}
}
