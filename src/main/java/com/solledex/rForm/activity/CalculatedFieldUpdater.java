/*
 * Recomputes the calculated columns of one form record after a field change and writes the results
 * back into that record. run first checks that the change has not been superseded and that the
 * record is still the one shown. For each calculated column of the record's report, it rewrites
 * the formula: aggregate calls over sub-detail bands become numbers, names become field values or
 * quoted text, and '&' becomes '+'. Finite numeric results are evaluated with mXparser and stored
 * directly. Other formulas go to CalcScriptRunnable, which tries a V8 script before falling back
 * to storing the text; below API 21 CalcPostRunnable stores it directly. All passes share the
 * screen's pendingFieldChanges list, and the processed flag of their own PendingFieldChange
 * cancels work once a newer change replaces it.
 */
package com.solledex.rForm.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import com.eclipsesource.v8.V8;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.ChildBandColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FilterRecord;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.widget.ColumnEditorView;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.PrimitiveElement;
import org.mariuszgromada.math.mxparser.parsertokens.Token;

/**
 * Holds one change request: the record, the changed key and value, and the flags that decide which
 * columns are recomputed and whether values already set may be overwritten. The inner runnables
 * read this state through parent or the enclosing instance.
 */
class CalculatedFieldUpdater implements Runnable {
    final FormRecord record;
    final String fieldKey;
    final String value;
    final FormRecordField changedField;
    final boolean forceRecalc;
    /**
     * Calculated columns to restrict this pass to; null means every calculated column of the
     * record's report is considered.
     */
    final List targetColumns;
    /**
     * The queued change that started this pass; once its processed flag is set, the pass stops and
     * returns without writing.
     */
    final ReportInScreen.PendingFieldChange fieldChange;
    final ReportInScreen screen;
    /**
     * When true, a calculated field that already holds a non-null value is left alone unless it is
     * a label type, so an entry the user made survives recalculation.
     */
    final boolean userChange;

    /**
     * @param fieldKey - The Record Report Field key
     * @param value - The field value
     * @param changedField The last changed field for a specific detail record (used with userChange = true to prevent overwriting children that have been explicitly set with a value)
     */
    CalculatedFieldUpdater(ReportInScreen screen, final ReportInScreen.PendingFieldChange fieldChange, final FormRecord record, final String fieldKey, final String value, final boolean forceRecalc, final List targetColumns, final FormRecordField changedField, final boolean userChange)
    {
        this.screen = screen;
        this.fieldChange = fieldChange;
        this.record = record;
        this.fieldKey = fieldKey;
        this.value = value;
        this.forceRecalc = forceRecalc;
        this.targetColumns = targetColumns;
        this.changedField = changedField;
        this.userChange = userChange;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void run()
    {
        try
        {
			// A newer change has already superseded this one; the finally block still runs and
			// schedules the refresh.
			if (fieldChange.isProcessed())
				return;

			// Deleted records are never recalculated.
			if (record.getAction() == FormRecord.RecordAction.Delete)
				return;

            if (screen.currentRecord != null && record != null)
			{
                // Only records of the report shown on screen are compared: if that report's
                // current record is a different one, this change is dropped.
                if (screen.currentRecord.getReportCode().equals(record.getReportCode()))
                {
                    if (!screen.currentRecord.getRecordId().equals(record.getRecordId()))
                        return;
                }
			}

			/**
			 * Prevent spamming the calculations and restrict to recent events only (refresh calcs every 3 seconds till nothing has changed)
			 */
			for(ReportInScreen.PendingFieldChange pending : screen.pendingFieldChanges)
			{
				// Older unprocessed changes for the same key, record and report are marked
				// processed when RFormUtil.valuesDiffer reports a different value, so only the
				// latest value is calculated; this entry itself is excluded by the identity check.
				if (pending != fieldChange && !pending.isProcessed() && pending.getKey().equals(fieldKey) && pending.getRecordId().equals(record.getRecordId()) && pending.getReportCode().equals(record.getReportCode()))
				{
					if (RFormUtil.valuesDiffer(pending.getValue(), value))
						pending.setProcessed(true);
				}
			}

			fieldChange.resetSelectedFlag(true);
			screen.acquireWakeLock();

			CalculatedColumn calculation;
			List<Token> tokens;
			String tokenStr, name, type, token;
			StringBuilder builder;
			boolean success;
			ChildBandColumn bandColumn;
			SubDetailBandColumn subCol;
			ConcurrentLinkedQueue<FormRecord> detailRecords;
			FormRecordField tokenField;

			// Each calculated column is handled in its own try block, so a failure in one formula
			// is logged and the loop moves on to the next column.
			for (int ccl=0; ccl<screen.calculatedColumns.size(); ccl++)
			{
				try
				{
					calculation = screen.calculatedColumns.get(ccl);
					// Columns of other reports are skipped; the report code comparison ignores
					// case.
					if (!calculation.getBand().getReport().getReportCode().equalsIgnoreCase(record.getReportCode()))
						continue;

					// Data columns of existing records are left untouched by forced or loading passes
					if (forceRecalc || screen.loadingRecord)
					{
						ColumnType columnType = calculation.getType();
						// In these passes only Insert records still get their data and QR data or
						// image columns filled; label and calculated image columns are not
						// excluded by this check.
						if (record.getAction() != FormRecord.RecordAction.Insert && (columnType == ColumnType.CalculatedData || columnType == ColumnType.QRCodeData || columnType == ColumnType.QRCodeImage))
							continue;
					}

					if (targetColumns != null && !targetColumns.contains(calculation))
						continue;

					// With no changed field every formula counts as affected. Otherwise
					// fieldChanged becomes true only when a token refers to changedField or an
					// aggregate call is replaced, and nothing is written without it.
					boolean fieldChanged = changedField == null;
					if (RFormUtil.isEmpty(calculation.getFormula()))
						continue;

					Matcher functionMatcher;
					String quotedFormulaStr;
					int decimalPlaces = 2;// set a default decimal places for rounding to string numbers. Default is 2

					if (!RFormUtil.isEmpty(calculation.getFormat()))
					{
						// The first run of digits, a dot and digits in the format sets the
						// rounding precision. For example, format "#,##0.000" matches "##0.000",
						// where the dot is at index 3 of 7 characters, so 7 - 3 - 1 = 3 decimals.
						// A format of "0." has nothing after the dot and keeps the default of 2.
						functionMatcher = Pattern.compile("([0#]+)([\\.]{1})([0#]*)").matcher(calculation.getFormat());
						if (functionMatcher.find())
						{
							String score = functionMatcher.group();
							if (!RFormUtil.isEmpty(score))
							{
								int countDecimals = score.lastIndexOf('.');
								if (countDecimals > -1 && score.length() - countDecimals > 1)
									decimalPlaces = score.length() - countDecimals - 1;
							}
						}
					}

					/**
					 *  If the formula is a column reference, there's no need to evaluate it.
					 *  Just get the matching field from the record and copy its value
					 */
					if (record.getReport().getColumn(calculation.getFormula()) != null)
					{
						// For a formula that is only a column key, the target gets that field's
						// value, or an empty string when the field is missing or null; no
						// evaluation and no fieldChanged check take place.
						tokenField = record.getField(calculation.getFormula());
						if (tokenField != null && tokenField.getValue() != null)
							record.setFieldValue(calculation.getKey(), tokenField.getValue());
						else
							record.setFieldValue(calculation.getKey(), "");
						continue;
					}

					// Quotes or '&' in the raw formula mark it as text; the operator check further
					// down can also turn this on.
					boolean isConcat = calculation.getFormula().contains("&") || calculation.getFormula().contains("\"") || calculation.getFormula().contains("'");
					builder = new StringBuilder();
					quotedFormulaStr = calculation.getFormula().trim();

					// Replace the aggregate functions over sub detail bands by their values
					try
					{
						functionMatcher = screen.functionPattern.matcher(quotedFormulaStr);
						// The matcher is rebuilt after every replacement because replaceFirst
						// returns a new string; each pass replaces the first match with its own
						// value.
						while (functionMatcher.find())
						{
							// Groups 1 to 3 of the screen's function pattern are read as the
							// aggregate kind, the sub-band name and the column key, all
							// upper-cased.
							type = functionMatcher.group(1).toUpperCase();
							name = functionMatcher.group(2).toUpperCase();
							token = functionMatcher.group(3).toUpperCase();
							success = false;
							if (type.equalsIgnoreCase("SUM") || type.equalsIgnoreCase("AVG") || type.equalsIgnoreCase("MIN") || type.equalsIgnoreCase("MAX") || type.equalsIgnoreCase("COUNT"))
							{
								bandColumn = null;
								// The detail rows come from the first SubDetailBand column, across
								// all bands of the report, whose sub-band name matches
								// case-insensitively. Without a match, the call is removed from
								// the formula.
								Iterator<Band> iterator = record.getReport().getBands().values().iterator();
								while (iterator.hasNext())
								{
									Iterator<Column> childColumns = iterator.next().getColumns().values().iterator();
									while (childColumns.hasNext())
									{
										Column column = childColumns.next();
										if (column.getType() != ColumnType.SubDetailBand)
											continue;
										subCol = (SubDetailBandColumn) column;
										if (subCol.getSubBandName().equalsIgnoreCase(name))
										{
											bandColumn = subCol;
											break;
										}
									}
									if (bandColumn != null)
										break;
								}

								if (bandColumn != null)
								{
									detailRecords = record.getDetailRecords(bandColumn.getSubBandName());

									// COUNT takes the size of the detail queue, which includes
									// rows marked Delete; the other kinds walk the rows one by
									// one.
									if (!type.equalsIgnoreCase("COUNT"))
									{
										double total = 0.0;
										int count = 0;
										Double min = null;
										Double max = null;
										Double result;
										if (detailRecords != null)
										{
											Iterator<FormRecord> recordIterator = detailRecords.iterator();
											while (recordIterator.hasNext())
											{
												FormRecord detailRecord = recordIterator.next();
												// Rows marked Delete, and values that are empty,
												// non-numeric, infinite or NaN, are left out of SUM,
												// AVG, MIN and MAX.
												if (detailRecord.getAction() != FormRecord.RecordAction.Delete)
												{
													tokenField = detailRecord.getField(token);

													if (tokenField != null && !RFormUtil.isEmpty(tokenField.getValue()))
													{
														try {
															Double number = Double.parseDouble(tokenField.getValue());
															if (number != null && !Double.isInfinite(number) && !Double.isNaN(number))
															{
																// Ignore values of zero
																if (number != 0.0)
																	total += number;
																// Zero values are not added but are still counted
																// and can be the minimum or maximum, so values 4, 0
																// and 2 give SUM 6, AVG 2, MIN 0 and MAX 4.
																count++;

																if (min == null || number < min)
																	min = number;

																if (max == null || number > max)
																	max = number;
															}
														} catch (NumberFormatException ex) {
															// not a number, skipped
														}
													}
												}
											}
										}

										// With no usable values, MIN and MAX give 0.0 rather than
										// null.
										if (min == null) min = 0.0;
										if (max == null) max = 0.0;

										// AVG divides by the number of values taken, e.g. values
										// 2 and 4 in three rows, one deleted, give 6 / 2 = 3.
										if (type.equalsIgnoreCase("SUM"))
											result = total;
										else if (type.equalsIgnoreCase("AVG"))
											result = count == 0 ? 0.0 : total / count;
										else if (type.equalsIgnoreCase("MIN"))
											result = min;
										else if (type.equalsIgnoreCase("MAX"))
											result = max;
										else
											result = null;

										// Only the current match is replaced, with the result
										// passed through RFormUtil.roundTo at the decimal places
										// taken from the format.
										quotedFormulaStr = functionMatcher.replaceFirst(String.valueOf(result == null ? 0.0 : RFormUtil.roundTo(result, decimalPlaces)));
									}
									else
										quotedFormulaStr = functionMatcher.replaceFirst(String.valueOf(detailRecords != null ? detailRecords.size() : 0));

									// Replacing an aggregate marks the formula as changed, so it
									// is written even when changedField is not one of its tokens.
									fieldChanged = true;
									success = true;
								}
							}

							// Unknown aggregate kinds and sub-bands with no match are removed from
							// the formula instead of being left for the parser.
							if (!success)
								quotedFormulaStr = functionMatcher.replaceFirst("");
							functionMatcher = screen.functionPattern.matcher(quotedFormulaStr);
						}
					}
					catch (Exception e)
					{
						RFormUtil.logException("ReportInScreen.updateCalculatedField", e);
					}

					// Without any operator the formula is handled as a string concatenation
					if (!quotedFormulaStr.contains("+") &&
							!quotedFormulaStr.contains("-") &&
							!quotedFormulaStr.contains("*") &&
							!quotedFormulaStr.contains("/") &&
							!quotedFormulaStr.contains("%") &&
							!quotedFormulaStr.contains("(") &&
							!quotedFormulaStr.contains(")") &&
							!quotedFormulaStr.contains(".") &&
							!quotedFormulaStr.contains("?") &&
							!quotedFormulaStr.contains(":") &&
							!quotedFormulaStr.contains(" "))
						isConcat = true;

					// mXparser only tokenises the rewritten formula here; the text to evaluate is
					// rebuilt token by token in builder.
					PrimitiveElement[] constants = new PrimitiveElement[0];
					tokens = new Expression(quotedFormulaStr, constants).getCopyOfInitialTokens();
					boolean hasConditionalSign = false;
					boolean isStartQuoted = false;

					for (int i=0; i<tokens.size(); i++)
					{
						Token currentToken = tokens.get(i);
						tokenStr = currentToken.tokenStr;

						// Tokens of type id -1, other than bare quote marks, are treated as names
						// and resolved against the record first, then against the editor widgets
						// on screen.
						if (currentToken.tokenTypeId == -1 && !tokenStr.contentEquals("\"") && !tokenStr.contentEquals("'") && !tokenStr.contentEquals("\"\""))
						{
							tokenField = record.getField(tokenStr);
							ColumnEditorView editorView = null;
							String fieldValue = null;
							if (tokenField == null)
							{
								// A name with no record field falls back to the widget's current
								// value, so values not yet stored in the record still count.
								if (screen.fieldWidgets.containsKey(tokenStr))
								{
									editorView = screen.fieldWidgets.get(tokenStr);
									if (!RFormUtil.isEmpty(editorView.getCurrentValue()))
										fieldValue = editorView.getCurrentValue();
									if (changedField != null && changedField.getKey().equalsIgnoreCase(editorView.getColumn().getKey()))
										fieldChanged = true;
								}
							}
							else
							{
								if (!RFormUtil.isEmpty(tokenField.getValue()))
									fieldValue = tokenField.getValue();
								if (changedField != null && changedField.getKey().equalsIgnoreCase(tokenField.getKey()))
									fieldChanged = true;
							}

							if (tokenField == null && editorView == null)
							{
								// '?' and ':' pass through as a conditional when the formula's
								// first '?' comes before its first ':'. hasConditionalSign later
								// keeps the result away from mXparser and sends it to the script
								// path.
								if ((tokenStr.equals("?") || tokenStr.equals(":")) && quotedFormulaStr.indexOf("?") < quotedFormulaStr.indexOf(":"))
								{
									// Allow conditional tokens if they exist
									builder.append(tokenStr);
									hasConditionalSign = true;
								}
								else if (tokenStr.contains("?") && tokenStr.contains(":") && tokenStr.indexOf("?") < tokenStr.indexOf(":"))
								{
									// Allow conditional tokens if they exist
									builder.append(tokenStr);
									hasConditionalSign = true;
								}
								else if (!isConcat)
									builder.append("0");
								else
								{
									// An unknown name after an arithmetic sign counts as zero, otherwise it is text
									boolean addZero = false;
									String lastChar = null;
									// The builder's last non-space character decides: after '-',
									// '*', '/' or '%' the name is treated as a number and becomes
									// 0.
									for (int letterIndex = builder.length() - 1; letterIndex >= 0; letterIndex--)
									{
										String letter = builder.substring(letterIndex, letterIndex + 1);
										if (!letter.equalsIgnoreCase(" "))
										{
											lastChar = letter;
											break;
										}
									}

									if (lastChar != null)
									{
										// A trailing '+' in builder may be a typed '+' or an '&'
										// already rewritten to '+', so the previous non-space
										// token is checked. Only a real '+' gives 0; after '&' the
										// name is kept as text.
										if (lastChar.equalsIgnoreCase("+"))
										{
											// Look backward, skipping spaces, to the previous token
											for (int fieldIndex = i - 1; fieldIndex >= 0; fieldIndex--)
											{
												Token previous = tokens.get(fieldIndex);
												if (!previous.tokenStr.equalsIgnoreCase(" "))
												{
													addZero = !previous.tokenStr.equalsIgnoreCase("&") && previous.tokenStr.equalsIgnoreCase("+");
													break;
												}
											}
										}
										else if (lastChar.equalsIgnoreCase("-") || lastChar.equalsIgnoreCase("*") || lastChar.equalsIgnoreCase("/") || lastChar.equalsIgnoreCase("%"))
											addZero = true;
									}

									if (addZero)
										builder.append("0");
									else if (!RFormUtil.isEmpty(tokenStr))
									{
										// Keep quoted text together and quote bare words
										if (tokenStr.startsWith("\"") && tokenStr.endsWith("\""))
											builder.append(tokenStr);
										else if (!isStartQuoted && tokenStr.startsWith("\""))
										{
											builder.append(tokenStr);
											isStartQuoted = true;
										}
										else if (isStartQuoted && tokenStr.endsWith("\""))
										{
											builder.append(tokenStr);
											isStartQuoted = false;
										}
										else if (isStartQuoted)
											builder.append(tokenStr);
										else
											builder.append("\"" + tokenStr + "\"");
									}
									else
										builder.append("\"\"");
								}
							}
							else if (!isConcat)
							{
								// In numeric mode a resolved field contributes its raw value, or 0
								// when it is empty.
								if (!RFormUtil.isEmpty(fieldValue))
									builder.append(fieldValue);
								else
									builder.append("0");
							}
							else
							{
								// Look forward, skipping spaces, to see if the next token is an arithmetic sign
								boolean addPlus = false;
								// In a text formula, the next non-space token decides how the
								// value is written.
								int fieldIndex = i + 1;
								while (fieldIndex < tokens.size())
								{
									String nextStr = tokens.get(fieldIndex).tokenStr;
									if (nextStr.equalsIgnoreCase(" "))
									{
										fieldIndex++;
										continue;
									}
									addPlus = nextStr.equalsIgnoreCase("+") || nextStr.equalsIgnoreCase("-") || nextStr.equalsIgnoreCase("*") || nextStr.equalsIgnoreCase("/") || nextStr.equalsIgnoreCase("%");
									break;
								}

								// An empty value becomes 0 before an arithmetic sign and an empty
								// quoted string otherwise.
								if (!RFormUtil.isEmpty(fieldValue))
								{
									// Numbers next to an arithmetic sign stay numbers, everything else is quoted
									Double number = null;
									// Only a value followed by an arithmetic sign is parsed. For
									// example, 12 before '*' stays 12, while 12 before '&' or at
									// the end becomes "12" and joins as text.
									if (addPlus)
									{
										try {
											number = Double.parseDouble(fieldValue);
										} catch (NumberFormatException ex) {
											number = null;
										}
									}
									if (number != null && !Double.isInfinite(number) && !Double.isNaN(number))
										builder.append(fieldValue);
									else
										builder.append(String.format("\"%s\"", fieldValue));
								}
								else if (addPlus)
									builder.append("0");
								else
									builder.append("\"\"");
							}
						}
						else
						{
							/** Handle string concatenation here. The & sign is replaced with the plus sign
							 * and numbers are quoted so they are joined as text
							 */
							boolean isStringOperation;
							// A '(' directly followed by ')' is dropped, and so is that ')', so
							// empty parentheses never reach the evaluator; every other non-name
							// token is appended.
							if (tokenStr.equalsIgnoreCase("(") && i + 1 < tokens.size())
								// skip empty parentheses
								isStringOperation = !tokens.get(i + 1).tokenStr.equalsIgnoreCase(")");
							else if (tokenStr.equalsIgnoreCase(")") && i - 1 >= 0)
								isStringOperation = !tokens.get(i - 1).tokenStr.equalsIgnoreCase("(");
							else
							{
								if (isConcat)
								{
									if (tokenStr.equalsIgnoreCase("&"))
										tokenStr = "+";// we remove string concatenation & sign and replace with the arithmetic + sign
									else if (tokenStr.equalsIgnoreCase(" ") || tokenStr.contentEquals("\"\""))
										tokenStr = "\" \"";// use space as string concatenation parameter
									else if (!tokenStr.equalsIgnoreCase("+") && !tokenStr.equalsIgnoreCase("-") && !tokenStr.equalsIgnoreCase("*") && !tokenStr.equalsIgnoreCase("/") && !tokenStr.equalsIgnoreCase("%"))
									{
										// In text mode numeric literals are quoted so that '+'
										// joins them as text; for example, A & 1 ends as A's
										// quoted value followed by +"1".
										Double number = null;
										try {
											number = Double.parseDouble(tokenStr);
										} catch (NumberFormatException ex) {
											// not a number
										}
										if (number != null && !Double.isInfinite(number) && !Double.isNaN(number))
											tokenStr = String.format("\"%s\"", tokenStr);
									}
								}
								isStringOperation = true;
							}

							if (isStringOperation)
								builder.append(tokenStr);
						}
					}

					// These checks repeat after the formula is built, so a newer change or a
					// record switch that happened during the build still cancels the write; the
					// finally block then schedules the refresh.
					if (fieldChange.isProcessed())
						return;

					if (screen.currentRecord != null && record != null && screen.currentRecord.getReportCode().equals(record.getReportCode()) && !screen.currentRecord.getRecordId().equals(record.getRecordId()))
						return;

					// Do not overwrite a value that is already set by the user
					if (fieldChanged && userChange && calculation.getType() != ColumnType.CalculatedLabel && calculation.getType() != ColumnType.QRCodeLabel)
					{
						// Any existing non-null value, even an empty string, counts as set and
						// blocks the write for every type except the two label kinds.
						tokenField = record.getField(calculation.getKey());
						if (tokenField != null && tokenField.getValue() != null)
							fieldChanged = false;
					}

					if (fieldChanged)
					{
						if (builder.length() > 0)
						{
							success = false;
							// Only formulas without text or a conditional are evaluated here. A
							// finite result is formatted with the column's format and written.
							// success stays false for text, conditional or non-finite results,
							// which moves them to the fallback below.
							if (!isConcat && !hasConditionalSign)
							{
								String numberStr = builder.toString();
								PrimitiveElement[] elements = new PrimitiveElement[0];
								Double number = new Expression(numberStr, elements).calculate();
								if (number != null && !Double.isInfinite(number) && !Double.isNaN(number))
								{
									numberStr = RFormUtil.formatNumber(number, calculation.getFormat());
									if (!RFormUtil.isEmpty(numberStr) && !fieldChange.isProcessed())
									{
										tokenField = record.getField(calculation.getKey());
										// An equal stored value is not written again, so an
										// unchanged result causes no field update.
										if (tokenField == null || RFormUtil.valuesDiffer(tokenField.getValue(), numberStr))
										{
											RFormUtil.roundTo(number, decimalPlaces);
											record.setFieldValue(calculation.getKey(), numberStr);
										}
									}
									success = true;
								}
							}

							if (!success && !fieldChange.isProcessed())
							{
								Runnable run2;
								// run1 formats and stores the builder text without scripting.
								Runnable run1 = new CalcPostRunnable(this, builder, decimalPlaces, calculation);
								// Text and conditional formulas are evaluated as script, with Rhino
								// and else in the WebView (the top-level classes of these names).
								Runnable textRun = new com.solledex.rForm.activity.CalcScriptRunnable(this, calculation, builder, decimalPlaces,
										new com.solledex.rForm.activity.CalcPostRunnable(this, builder, decimalPlaces, calculation));
								run2 = new CalcScriptRunnable(this, calculation, builder, decimalPlaces, textRun);
								// On API 21 and above the V8 script path is tried first and falls
								// back to textRun; below that, run1 runs directly.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
									run2.run();
								else
									run1.run();
							}
						}
					}
				}
				catch (Exception ex)
				{
					RFormUtil.logException("ReportInScreen.updateCalculatedField", ex);
				}
			}
        }
        catch (Exception ex)
        {
            RFormUtil.logException("ReportInScreen.updateCalculatedField", ex);
        }
        finally
        {
			// This runs on every exit, including the early returns: the change leaves the pending
			// list and a CalcFieldRefreshRunnable is posted on the screen handler 3000 ms later.
			if (screen.pendingFieldChanges.contains(fieldChange))
				screen.pendingFieldChanges.remove(fieldChange);
			screen.handler.postDelayed(new CalcFieldRefreshRunnable(this), 3000L);
		}
	}

	/**
	 * Prevent spamming the calculations and restrict to recent events only (refresh calcs every 3 seconds till nothing has changed)
	 */
	private class CalcFieldRefreshRunnable implements Runnable
	{
		final CalculatedFieldUpdater parent;
		public CalcFieldRefreshRunnable(CalculatedFieldUpdater parent)
		{
			this.parent = parent;
		}

		@Override
		public void run() {
			// A change that has been superseded ends the refresh chain here.
			if (parent.fieldChange.isProcessed())
				return;
			if (parent.screen.pendingFieldChanges.contains(parent.fieldChange))
			{
				// A change that is still pending has its selected flag cleared and is removed from
				// the list before the follow-up runnable is posted.
				parent.fieldChange.resetSelectedFlag(false);
				parent.screen.pendingFieldChanges.remove(parent.fieldChange);
			}
			// The fully qualified name posts the top-level class of this name, not this inner one,
			// passing the same parent.
			parent.screen.handler.post(new com.solledex.rForm.activity.CalcFieldRefreshRunnable(parent));
		}
	}

	/**
	 * Stores a formula result without scripting, using the rewritten formula text in builder; it
	 * is run directly below API 21.
	 */
	private class CalcPostRunnable implements Runnable
	{
		final StringBuilder builder;
		final int decimalPlaces;
		final CalculatedColumn calculation;
		final CalculatedFieldUpdater parent;

		/**
		 * Used for calculating items without using scripting
		 * @param builder The text to calculate
		 * @param decimalPlaces The number of decimals to round to
		 * @param calculation  The calculation object
		 */
		public CalcPostRunnable(CalculatedFieldUpdater parent, StringBuilder builder, int decimalPlaces, CalculatedColumn calculation)
		{
			this.builder = builder;
			this.decimalPlaces = decimalPlaces;
			this.calculation = calculation;
			this.parent = parent;
		}

		@Override
		public void run()
		{
			// record here is the enclosing updater's record, since this inner class declares no
			// field of that name.
			FormRecordField tokenField = record.getField(calculation.getKey());
			if (tokenField == null)
			{
				// When the record has no such field, calculated and QR types receive the builder
				// text passed through formatNumber with the column format, and other types receive
				// the raw text.
				switch(calculation.getType())
				{
					case CalculatedData:
					case CalculatedImage:
					case CalculatedLabel:
					case QRCodeData:
					case QRCodeImage:
					case QRCodeLabel:
						// We have empty calculations or user changes so just set to computed value
						record.setFieldValue(calculation.getKey(), RFormUtil.formatNumber(builder.toString(), calculation.getFormat()));
						break;
					default:
						// We have empty calculations or user changes so just set to computed value
						record.setFieldValue(calculation.getKey(), builder.toString());
						break;
				}
			} else {
				try {
					double curVal;
					try
					{
						curVal = Double.parseDouble(tokenField.getValue());
					} catch (NumberFormatException ex) {
						// A non-numeric current value becomes Double.MIN_VALUE, the smallest
						// positive double, so a text value compares unequal to an ordinary result.
						curVal = Double.MIN_VALUE;
					}

					PrimitiveElement[] constants = new PrimitiveElement[0];
					Expression expr = new Expression(builder.toString(), constants);
					double newVal = RFormUtil.roundTo(expr.calculate(), decimalPlaces);

					// If the rounded result equals the current number, or evaluation gives
					// infinity or NaN, the formatted builder text is stored instead of the number.
					// Otherwise the number itself is formatted and stored.
					if (curVal == newVal || Double.isInfinite(newVal) || Double.isNaN(newVal))
						tokenField.setValue(RFormUtil.formatNumber(builder.toString(), calculation.getFormat()));
					else {
						try {
							tokenField.setValue(RFormUtil.formatNumber(newVal, calculation.getFormat()));
						} catch (NumberFormatException ex) {
							tokenField.setValue(RFormUtil.formatNumber(builder.toString(), calculation.getFormat()));
						}
					}
				} catch (Exception ex) {
					// Any failure still leaves the formatted builder text in the field.
					RFormUtil.logException("ReportInScreen.updateCalculatedField", ex);
					tokenField.setValue(RFormUtil.formatNumber(builder.toString(), calculation.getFormat()));
				}
			}
			// Like the main pass, this removes the change from the pending list and posts a
			// refresh 3000 ms later.
			if (parent.screen.pendingFieldChanges.contains(parent.fieldChange))
				parent.screen.pendingFieldChanges.remove(parent.fieldChange);
			parent.screen.handler.postDelayed(new CalcFieldRefreshRunnable(parent), 3000);
		}
	}

	/**
	 * Finds a script column for the report and, when scripting is enabled on it, runs the script
	 * in a V8 runtime against the record. Anything other than a Bitmap or String result hands
	 * control to the fallback runnable on the screen handler.
	 */
	private class CalcScriptRunnable implements Runnable
	{
		final CalculatedColumn calculation;
		final StringBuilder builder;
		final int decimalPlaces;
		final CalculatedFieldUpdater parent;
		final Runnable runnable;

		/**
		 * Runs the report's column script, falling back to the given runnable
		 * @param calculation  The calculation object
		 * @param builder The text to calculate
		 * @param decimalPlaces The number of decimals to round to
		 * @param runnable A runnable to execute when no script result is available
		 */
		public CalcScriptRunnable(CalculatedFieldUpdater parent, CalculatedColumn calculation, StringBuilder builder, int decimalPlaces, Runnable runnable)
		{
			this.calculation = calculation;
			this.builder = builder;
			this.decimalPlaces = decimalPlaces;
			this.runnable = runnable;
			this.parent = parent;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run()
		{
			if (parent.fieldChange.isProcessed())
				return;

			CalculatedColumn script = null;
			FormRecord scriptRecord = record;
			// Image and QR image columns serve as their own script. Other columns borrow the first
			// image-type calculated column of the record's report, or, when that report has none,
			// of the report returned by RFormMain.getTask for the same code.
			if (calculation.getType() == ColumnType.CalculatedImage || calculation.getType() == ColumnType.QRCodeImage)
			{
				script = calculation;
			}
			else
			{
				Report scriptReport = record.getReport();
				if (scriptReport == null)
					scriptReport = calculation.getBand().getReport();
				if (scriptReport != null)
				{
					for (String key : scriptReport.getCalculatedColumns().keySet())
					{
						script = scriptReport.getCalculatedColumns().get(key);
						if (script.getType() == ColumnType.CalculatedImage || script.getType() == ColumnType.QRCodeImage)
							break;
					}
					// When the loop ends without a match, script holds the last column it saw, so
					// that value is cleared here.
					if (script != null && (script.getType() != ColumnType.CalculatedImage && script.getType() != ColumnType.QRCodeImage))
						script = null;

					if (script == null)
					{
						scriptReport = RFormMain.getInstance().getTask(scriptReport.getReportCode());
						if (scriptReport != null)
						{
							for (String key : scriptReport.getCalculatedColumns().keySet())
							{
								script = scriptReport.getCalculatedColumns().get(key);
								if (script.getType() == ColumnType.CalculatedImage || script.getType() == ColumnType.QRCodeImage)
									break;
							}
							if (script != null && (script.getType() != ColumnType.CalculatedImage && script.getType() != ColumnType.QRCodeImage))
								script = null;
						}
					}
				}
			}

			if (script != null && script.getUseScript())
			{
				try {
					final FormRecord newRecord = new FormRecord(scriptRecord);
					final CalculatedColumn selectedCol = calculation;
					// This adapter is how the script reads values. Records are looked up in the
					// calculation's report by parsing recordId as an integer, and reportCode and
					// columnName play no part in the value lookups.
					final ReportColumnScript colScript = new ReportColumnScript() {
						@Override
						public double getDoubleValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName) {
							FormRecord record = selectedCol.getBand().getReport().getReportRecord(Integer.parseInt(recordId));
							return RFormUtil.getDoubleFromColumnValue(context, record, key, yearSelection, monthSelection);
						}

						@Override
						public boolean getBooleanValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName) {
							FormRecord record = selectedCol.getBand().getReport().getReportRecord(Integer.parseInt(recordId));
							return RFormUtil.getBooleanFromColumnValue(context, record, key, yearSelection, monthSelection);
						}

						@Override
						public String getStringValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName) {
							FormRecord record = selectedCol.getBand().getReport().getReportRecord(Integer.parseInt(recordId));
							return RFormUtil.getDisplayStringFromColumnValue(context, null, record, key, yearSelection, monthSelection);
						}

						@Override
						public FilterRecord getFilterRecord(Context context, FilterRecord.TaskFilterLevel filterLevel, String keyYear, String keyMonth, String keyPeriod, String keyRow) {
							// Only Detail-level filters produce a FilterRecord; every other level
							// gives null.
							if (filterLevel == FilterRecord.TaskFilterLevel.Detail)
								return new FilterRecord(filterLevel, keyYear, keyMonth, keyPeriod, keyRow);
							return null;
						}

						@Override
						public FormRecord getRecord(Context context, FormRecord record) {
							if (RFormUtil.isEmpty(record, true))
								return null;
							return record.copy();
						}

						@Override
						public FormRecord getRecord(Context context, Report report, String recordId) {
							if (report == null || recordId == null)
								return null;
							return report.getReportRecord(Integer.parseInt(recordId));
						}

						@Override
						public FormRecord getRecord(Context context, Band band, FormRecord formRecord, int rowIndex) {
							if (band == null || formRecord == null)
								return null;
							FormRecord record = formRecord.copy();
							int k=0;
							// rowIndex counts detail field entries in the map's iteration order;
							// an index past the end gives null.
							for(String key : record.getDetailFields().keySet())
							{
								if (k==rowIndex)
									return key == null ? null : record.getDetailFields().get(key);
								k++;
							}
							return null;
						}

						@Override
						public Uri getImageValue(Context context, String reportCode, String recordId, int yearSelection, int monthSelection, String key, String columnName) {
							return RFormUtil.findExternalFolder_image(context, reportCode, key);
						}

						@Override
						public String getSQLiteValue(Context context, String databaseName, String query) {
							// SQLite queries are not answered; the script always receives null.
							return null;
						}
					};
					// The script text is filled in from the new record and the screen's selected
					// year and month, using a TextView created just for this call; an empty result
					// skips scripting.
					final String calcScript = RFormUtil.getFormattedPrintString(
							script.getFormula(),
							selectedCol.getBand().getReport(),
							null,
							newRecord,
                            new TextView(screen.getBaseContext()),
							screen.selectedYear,
							screen.selectedMonth,
							false,
							false,
							colScript);

					if (!RFormUtil.isEmpty(calcScript, true))
					{
						Object result = null;
						try
						{
							// Below API 21, result stays null, so the fallback runnable is posted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							{
								Context context = screen.getApplicationContext();
								V8 runtime = null;
								try
								{
									runtime = V8.createV8Runtime();

									result = RFormUtil.runScriptAndroid(context, runtime, calcScript, newRecord, colScript, null, null, parent.changedField);
									RFormUtil.getScriptOutput(context, runtime);
								} catch (Exception ex) {
									RFormUtil.logException("ReportInScreen.getBitmapFromRecord", ex);
								} finally {
									if (runtime != null) {
										// The V8 runtime is closed in finally, whether or not the
										// script threw.
										runtime.close();
									}
								}
							}
						} catch (Exception ex) {
							result = null;
							RFormUtil.logException("ReportInScreen.getBitmapFromRecord", ex);
						}

						// A Bitmap result becomes the screen background, a String result is stored
						// in the column's field, and anything else, including null, is passed to
						// the fallback runnable.
						if (result instanceof Bitmap)
							screen.handler.post(new CalcBitmapRefreshRunnable(parent, record, calculation.getKey(), (Bitmap) result));
						else if (result instanceof String)
							screen.handler.post(new CalcCellRunnable(parent, calculation, record, calculation.getKey(), (String) result));
						else
							screen.handler.post(runnable);
					}
                    else
                    {
                        screen.handler.post(runnable);
                    }
				} catch (Exception ex) {
					RFormUtil.logException("ReportInScreen.getBitmapFromRecord", ex);
					screen.handler.post(runnable);
				}
			}
            else
            {
                screen.handler.post(runnable);
            }
		}
	}

	/**
	 * Applies a script's string result when posted to the screen handler.
	 */
	private class CalcCellRunnable implements Runnable
	{
		final CalculatedColumn calculation;
		final FormRecord record;
		final String key;
		final String value;
		final CalculatedFieldUpdater parent;

		/**
		 * Sets a script result on a field or variable of the record
		 * @param calculation  The calculation object
		 * @param record The record for which to affect the new value
		 * @param key The key of the field or variable that should get the new value
		 * @param value The value to set
		 */
		public CalcCellRunnable(CalculatedFieldUpdater parent, CalculatedColumn calculation, FormRecord record, String key, String value)
		{
			this.calculation = calculation;
			this.record = record;
			this.key = key;
			this.value = value;
			this.parent = parent;
		}

		@Override
		public void run()
		{
			FormRecordField cell = record.getField(key);
			if (cell == null)
				cell = record.getVariables().get(key);
			// The value is set only when the key exists as a field or a variable of the record,
			// and setFieldValue is used in both cases; a refresh is scheduled 3000 ms later either
			// way.
			if (cell != null)
			{
				record.setFieldValue(key, value);
			}
			parent.screen.handler.postDelayed(new CalcFieldRefreshRunnable(parent), 3000);
		}
	}

	/**
	 * Shows a Bitmap produced by a script as the background of the screen's base layout, provided
	 * the record has the target field or variable.
	 */
	private class CalcBitmapRefreshRunnable implements Runnable
	{
		private final FormRecord record;
		private final Bitmap bitmap;
		private final String fieldKey;
		final CalculatedFieldUpdater parent;
		CalcBitmapRefreshRunnable(CalculatedFieldUpdater parent, FormRecord record, String fieldKey, Bitmap bitmap)
		{
			this.record = record;
			this.bitmap = bitmap;
			this.fieldKey = fieldKey;
			this.parent = parent;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run()
		{
			BitmapDrawable imageToDraw = null;
			Bitmap image = null;
			FormRecordField field = record.getField(fieldKey);
			if (field == null)
				field = record.getVariables().get(fieldKey);
			if (field != null && bitmap != null)
			{
				Rect imgRect = new Rect();
				if (image == null)
					image = bitmap;// direct image use (no dimension changes due to high resolution pictures)
				// The bounds start at the origin and match the bitmap's size, so a 200 x 100
				// bitmap gets the rectangle (0, 0, 200, 100).
				imgRect.bottom = imgRect.top + image.getHeight();
				imgRect.right = imgRect.left + image.getWidth();

				imageToDraw = new BitmapDrawable(parent.screen.getResources(), image);
				imageToDraw.setBounds(imgRect);
				// setBackground exists from API 16; older versions use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					parent.screen.baseLayout.setBackground(imageToDraw);
				else
					parent.screen.baseLayout.setBackgroundDrawable(imageToDraw);
			}
		}
	}
}
