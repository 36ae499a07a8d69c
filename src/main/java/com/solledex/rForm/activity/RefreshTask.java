/*
 * Releases the screen's wake lock taken by FieldChangeTask, but only once the screen is neither
 * busy nor has pending work; otherwise the lock is left held.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class RefreshTask implements Runnable {
	final ScheduleRefreshTask scheduleTask;

	RefreshTask(ScheduleRefreshTask scheduleTask) {
		this.scheduleTask = scheduleTask;
	}

	public void run() {
		try {
			if (!scheduleTask.fieldTask.detailListener.reportScreen.isBusy()
					&& !scheduleTask.fieldTask.detailListener.reportScreen
							.hasPendingWork())
				scheduleTask.fieldTask.detailListener.reportScreen
						.releaseWakeLock();
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onFieldValueChanged", e);
		}
	}
}
