/*
 * Recalculates the formulas fed by a sub-detail band column against the screen's current record,
 * with no single changed field. The detail change's loadingRecord flag is passed for both flags of
 * onFieldChanged.
 */
package com.solledex.rForm.activity;

import com.solledex.rForm.beans.SubDetailBandColumn;

class SubDetailFormulaTask implements Runnable {

	final DetailChangeTask detailChangeTask;
	final SubDetailBandColumn column;

		SubDetailFormulaTask(DetailChangeTask detailChangeTask, SubDetailBandColumn column) {
			this.detailChangeTask = detailChangeTask;
			this.column = column;
		}

		public void run() {
			detailChangeTask.listener.reportScreen.onFieldChanged(detailChangeTask.listener.reportScreen.currentRecord, null,
					column.getFormulaSources(), detailChangeTask.loadingRecord, detailChangeTask.loadingRecord);
		}
	}
