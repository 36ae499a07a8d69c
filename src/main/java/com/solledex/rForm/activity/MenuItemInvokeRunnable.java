/*
 * Calls the screen's handleMenuItemClicked with the item stored in the MenuItemClickRunnable it
 * was created from, logging any exception instead of rethrowing it.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class MenuItemInvokeRunnable implements Runnable {
	private final MenuItemClickRunnable clickRunnable;

	MenuItemInvokeRunnable(
			MenuItemClickRunnable clickRunnable) {
		this.clickRunnable = clickRunnable;
	}

	@Override
	public void run() {
		try {
			clickRunnable.screen.handleMenuItemClicked(clickRunnable.item);
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.handleMenuItemClicked", ex);
		}
	}
}
