/*
 * Releases the screen's wake lock when the screen is neither busy nor has pending work, logging
 * any exception under the updateCalculatedField tag.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class CalcFieldRefreshRunnable implements Runnable {
	private final CalculatedFieldUpdater updater;

	CalcFieldRefreshRunnable(CalculatedFieldUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void run() {
		try {
			if (!updater.screen.isBusy() && !updater.screen.hasPendingWork()) {
				updater.screen.releaseWakeLock();
			}

		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.updateCalculatedField", ex);
		}
	}
}
