/*
 * Evaluates a calculated column's formula with the Rhino JavaScript engine and writes the rounded,
 * formatted result into the record's field. The formula is assigned to a per-column global
 * variable, which is then read back from the scope. A missing result or any exception hands
 * control to the fallback runnable, and the Rhino context is exited in finally whenever it was
 * entered.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.FormRecordField;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

class CalcScriptRunnable implements Runnable {

	final CalculatedFieldUpdater updater;
	final CalculatedColumn column;
	final StringBuilder formula;
	final int decimals;
	final Runnable fallback;

	CalcScriptRunnable(
			CalculatedFieldUpdater updater,
			CalculatedColumn column,
			StringBuilder formula,
			int decimals,
			Runnable fallback) {
		this.updater = updater;
		this.column = column;
		this.formula = formula;
		this.decimals = decimals;
		this.fallback = fallback;
	}

	@Override
	public void run() {
		if (updater.fieldChange.isProcessed()) {
			//not needed
			return;
		}

		Context context = null;
		try {
			context = Context.enter();
			// Interpreted mode is needed on Android, where the JVM bytecode that Rhino's compiler
			// produces cannot be loaded.
			context.setOptimizationLevel(-1); //Force interpreted mode

			// Example: key amount and formula a+b give the statement
			// _calculated_result_amount=a+b.
			final String resultVariable = "_calculated_result_" + column.getKey();
			final String statement = resultVariable + '=' + formula.toString();

			ScriptableObject scope = context.initStandardObjects();
			context.evaluateString(scope, statement, "JavaScript", 1, null);

			Object resultValue = scope.get(resultVariable, scope);

			// UniqueTag is what ScriptableObject.get returns for a name the scope does not hold,
			// so this catches formulas that never set the variable.
			if (resultValue == null ||
					resultValue instanceof Undefined ||
					resultValue instanceof UniqueTag) {
				//fall back to alternative method
				this.fallback.run();
				return;
			}

			String value = resultValue.toString();
			if (!RFormUtil.isEmpty(value)) {
				try {
					if (RFormUtil.isNumeric(value)) {
						Double number = Double.parseDouble(value);
						if (number != null && !Double.isNaN(number) && !Double.isInfinite(number)) {
							value = RFormUtil.formatNumber(RFormUtil.roundTo(number, this.decimals), column.getFormat());
						}
					}
				} catch (NumberFormatException ex) {
					//noop
				}
			}

			// Checked again before writing; a change processed meanwhile discards the result, and
			// an unchanged value is not written again.
			if (!updater.fieldChange.isProcessed()) {
				FormRecordField currentField = updater.record.getField(column.getKey());
				if (currentField == null || RFormUtil.valuesDiffer(currentField.getValue(), value)) {
					updater.record.setFieldValue(column.getKey(), value);
				}
			}
		} catch (Exception ex) {
			// Any script or formatting error is logged and the fallback then tries the other
			// evaluation path.
			RFormUtil.logException("ReportInScreen.updateCalculatedField", ex);

			this.fallback.run();
		} finally {
			if (context != null) {
				Context.exit();
			}
		}
	}
}
