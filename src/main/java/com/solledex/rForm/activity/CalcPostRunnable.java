/*
 * Holds one calculated column's updater, formula, decimal count and column, and when run posts a
 * CalcWebViewRunnable to the screen's handler, which later reads these fields through its post
 * reference.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.CalculatedColumn;

class CalcPostRunnable implements Runnable {

	final CalculatedFieldUpdater updater;
	final StringBuilder formula;
	final int decimals;
	final CalculatedColumn column;

	CalcPostRunnable(
			CalculatedFieldUpdater updater,
			StringBuilder formula,
			int decimals,
			CalculatedColumn column) {
		this.updater = updater;
		this.formula = formula;
		this.decimals = decimals;
		this.column = column;
	}

	@Override
	public void run() {
		updater.screen.handler.post(
			new CalcWebViewRunnable(this)
		);
	}
}
