/*
 * Runs the follow-up work for a field change, posted 100 ms after it by FieldChangeTask: first the
 * formulas that use the column are recalculated, then the column's lookup runs. If a sub-detail
 * column feeds a calculated column in another report, formulas are recalculated against the
 * screen's current record with no single field. Otherwise they are recalculated against the
 * changed field's own record and field.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;

class FormulaRecalcTask implements Runnable {
	final FieldChangeTask fieldTask;
	final Column column;
	final boolean subDetail;
	final FormRecord record;
	final ReportInScreen.CancelToken token;

	FormulaRecalcTask(FieldChangeTask fieldTask, Column column, boolean subDetail, FormRecord record, ReportInScreen.CancelToken token) {
		this.fieldTask = fieldTask;
		this.column = column;
		this.subDetail = subDetail;
		this.record = record;
		this.token = token;
	}

	public void run() {
		try {
			// Formulas run only when the screen has calculated columns and this column is part of
			// a formula; silent is passed for both flags of onFieldChanged.
			if (fieldTask.detailListener.reportScreen.calculatedColumns != null && !fieldTask.detailListener.reportScreen.calculatedColumns.isEmpty() && column.isPartOfFormula()) { // recalculate the formula
				boolean isSubdetailFormula = false;
				if (subDetail && column.getFormulaSources() != null) {
					for (CalculatedColumn calculatedColumn : column.getFormulaSources()) {
						if (calculatedColumn.getBand() != null && calculatedColumn.getBand().getReport() != null && !calculatedColumn.getBand().getReport().getReportCode().equals(record.getReportCode())) {
							isSubdetailFormula = true;
							break;
						}
					}
				}
				if (isSubdetailFormula)// if subdetail formula, recalc all subdetail formulas
					fieldTask.detailListener.reportScreen.onFieldChanged(fieldTask.detailListener.reportScreen.currentRecord, null, column.getFormulaSources(),
							fieldTask.silent, fieldTask.silent);
				else
					fieldTask.detailListener.reportScreen.onFieldChanged(fieldTask.field.getRecord(), fieldTask.field, column.getFormulaSources(), fieldTask.silent, fieldTask.silent);
			}

			// The lookup step does not depend on the formula step, and it receives the change's
			// token along with the lookup flags.
			if (column.getLookup() != null)
				fieldTask.detailListener.reportScreen.executeLookup(record, column, fieldTask.forceLookup, fieldTask.refreshLookup, fieldTask.silent, token);
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onFieldValueChanged", e);
		}
	}
}
