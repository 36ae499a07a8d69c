/*
 * Wraps a clicked MenuItem and, when run, passes a MenuItemInvokeRunnable to runDeferred with
 * true, so handleMenuItemClicked runs through the screen's deferral; exceptions are logged.
 */
package com.solledex.rForm.activity;

import android.view.MenuItem;

import com.solledex.reportnow.util.RFormUtil;

class MenuItemClickRunnable implements Runnable {
	final ReportInScreen screen;
	final MenuItem item;

	MenuItemClickRunnable(ReportInScreen activity, MenuItem item) {
		screen = activity;
		this.item = item;
	}

	@Override
	public void run() {
		try {
			screen.runDeferred(
					new MenuItemInvokeRunnable(this),
					true);
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
		}
	}
}
