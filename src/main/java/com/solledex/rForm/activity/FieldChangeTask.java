/*
 * Handles one field value change on a report screen. It logs the change, cancels other pending
 * work on the same field whose value differs, and finds the field's column in the main report or
 * in a sub-detail band. It stops if the screen has moved to another record. Otherwise it clears
 * dependent address or file name fields when a value is removed, queues a FormulaRecalcTask for
 * lookups and formulas, and posts UI updates to the screen handler: a sub-detail row update, a
 * SyncControlValueTask for the editor, or dashboard refreshes. The finally block removes this
 * task's token from the pending list and posts a ScheduleRefreshTask, which may later release the
 * wake lock taken here.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.BinaryColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.LocationColumn;
import com.solledex.rForm.widget.BinaryFieldView;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.DashboardView;
import com.solledex.rForm.widget.RFormSubdetailView;

	/**
	 * Holds the inputs of one change. silent skips the clearing of dependent fields and the
	 * dashboard refreshes, and is also passed on to formula recalculation; forceLookup and
	 * refreshLookup are only handed to executeLookup.
	 */
	class FieldChangeTask implements Runnable {

		final DetailRecordListener detailListener;
		/**
		 * Token for this change in the screen's pendingTasks; it is checked on start and removed
		 * in the finally block.
		 */
		final ReportInScreen.CancelToken token;
		final FormRecordField field;
		final String oldValue;
		final boolean silent;
		final boolean forceLookup;
		final boolean refreshLookup;

		FieldChangeTask(DetailRecordListener detailListener, ReportInScreen.CancelToken token,
				FormRecordField field, String oldValue, boolean silent,
				boolean forceLookup, boolean refreshLookup) {
			this.detailListener = detailListener;
			this.token = token;
			this.field = field;
			this.oldValue = oldValue;
			this.silent = silent;
			this.forceLookup = forceLookup;
			this.refreshLookup = refreshLookup;
		}

		public void run() {
			try {
				// A later change to the same field may have cancelled this task before it ran; the
				// finally block still runs on this early return.
				if (token.isCancelled())
					return;

				if (!detailListener.reportScreen.isFieldDisplayable(field))
					return;
				// Both values are cut to their first 100 characters, so a 250-character value is
				// logged as its first 100; a null value is logged as null.
				RFormUtil.logInfo(
						"FieldValueChanged",
						String.format(
								"field value changed:%s.%s, old value:%s, new value:%s",
								field.getRecord().getReport().getTableName(),
								field.getKey(),
								oldValue != null && oldValue.length() > 100 ? oldValue
										.substring(0, 100) : oldValue,
								field.getValue() != null
										&& field.getValue().length() > 100 ? field
										.getValue().substring(0, 100) : field
										.getValue()));

				// The new token carries the current value and is passed to the recalculation and
				// sync tasks, which check or forward it.
				ReportInScreen.CancelToken ct = detailListener.reportScreen.new CancelToken(field
						.getRecord().getReportCode(), field.getRecord()
						.getRecordId(), field.getKey(), field.getValue());
				// Cancel each pending token for the same report, record and column whose value
				// differs from the new one, so work for an older value stops; a token with an
				// equal value is kept.
				for (ReportInScreen.CancelToken pendingToken : detailListener.reportScreen.pendingTasks) {
					if (pendingToken != ct
							&& !pendingToken.isCancelled()
							&& pendingToken.getColumnKey().equals(field.getKey())
							&& pendingToken.getRecordId().equals(
									field.getRecord().getRecordId())
							&& pendingToken.getReportCode().equals(
									field.getRecord().getReportCode())
							&& RFormUtil.valuesDiffer(pendingToken.getValue(),
									field.getValue()))
						pendingToken.setCancelled(true);
				}

				ct.resetSelectedFlag(true);
				detailListener.reportScreen.acquireWakeLock();
				Column column = null;
				boolean isSubDetail = false;
				// A field whose record has a different report code than the screen's report is a
				// sub-detail field.
				if (!field.getRecord().getReportCode()
						.equals(detailListener.reportScreen.report.getReportCode())) {
					isSubDetail = true;
				}
				final FormRecord record = field.getRecord();
				ColumnEditorView columnEditor = null;
				if (!isSubDetail)
					column = detailListener.reportScreen.report.getColumn(field
							.getKey());
				else {
					// Take the column from the first sub-detail band whose sub-detail report
					// matches the record's report code; if nothing matches, column stays null.
					if (detailListener.reportScreen.report.getBands() != null)
						for (Band band : detailListener.reportScreen.report
								.getBands().values()) {
							if (band.isSubDetailBand()
									&& record.getReportCode().equals(
											band.getSubDetailReportCode())
									&& band.getSubDetailReport() != null)
								column = band.getSubDetailReport().getColumn(
										field.getKey());
							if (column != null)
								break;
						}
				}
				// Without a column the field cannot be handled; the finally block still runs.
				if (column == null)
					return;

				// Drop changes for a record no longer shown: a master field's record must be the
				// current record, and a sub-detail field's parent must belong to this screen's
				// report and be the current record.
				if (!isSubDetail) {
					if (detailListener.reportScreen.currentRecord != null
							&& !detailListener.reportScreen.currentRecord
									.getRecordId().equals(
											field.getRecord().getRecordId()))
						return;// master details
								// record
								// changed in
								// the UI
				} else {
					if (record.getParentRecord() != null) {
						if (!detailListener.reportScreen.reportCode
								.equals(record.getParentRecord()
										.getReportCode()))
							return;// another
									// master
									// details
									// screen
						if (detailListener.reportScreen.currentRecord != null
								&& !detailListener.reportScreen.currentRecord
										.getRecordId().equals(
												record.getParentRecord()
														.getRecordId()))
							return;// master
									// screen
									// record
									// changed
					}
				}

				// Only master fields look up an editor in fieldWidgets; sub-detail fields are
				// updated through their sub-detail view instead.
				if (!isSubDetail
						&& detailListener.reportScreen.fieldWidgets
								.containsKey(column.getKey()))
					columnEditor = detailListener.reportScreen.fieldWidgets
							.get(column.getKey());

				// When a location value is cleared, its linked address column is emptied too. When
				// a binary value is cleared, its file name and file name column are emptied;
				// otherwise the file name is taken from the binary editor.
				if (!silent) {
					// reset address and binary fields if value removed
					if (column instanceof LocationColumn) {
						LocationColumn loc = (LocationColumn) column;
						if (RFormUtil.isEmpty(field.getValue())
								&& !RFormUtil.isEmpty(loc.getAddressColumn())) {
							record.setFieldValue(loc.getAddressColumn(), "");
						}
					} else if (column instanceof BinaryColumn) {
						BinaryColumn bin = (BinaryColumn) column;
						if (RFormUtil.isEmpty(field.getValue())) {// clearing
																	// image
																	// path
							field.setBinaryFileName("");
							if (!RFormUtil
									.isEmpty(bin.getFileNameColumn()))
								record.setFieldValue(bin.getFileNameColumn(),
										"");
						} else if (columnEditor instanceof BinaryFieldView) {
							BinaryFieldView bfv = (BinaryFieldView) columnEditor;
							if (bfv != null) {
								field.setBinaryFileName(bfv.getFileName());
								if (!RFormUtil.isEmpty(bin
										.getFileNameColumn()))
									record.setFieldValue(
											bin.getFileNameColumn(),
											field.getBinaryFileName());
							}
						}
					}
				}

				// Lookups and formulas run 100 ms later on the handler, and are skipped while the
				// record is being copied from a sub-detail.
				if (!record.isIsCopyingFromSubdetail()
						&& (column.getLookup() != null || column
								.isPartOfFormula())) {
					detailListener.reportScreen.handler
							.postDelayed(
									new FormulaRecalcTask(this, column,
											isSubDetail, record, ct), 100);
				}
				if (isSubDetail) {
					if (detailListener.reportScreen.subDetailViews
							.containsKey(record.getReportCode())) {
						final RFormSubdetailView subView = detailListener.reportScreen.subDetailViews
								.get(record.getReportCode());
						// Skip the row update if the sub-detail view already has a refresh
						// pending.
						if (!subView.isRefreshPending())
							detailListener.reportScreen.handler
									.post(new Runnable() {
										public void run() {
											try {
												subView.updateDataRow(record,
														record.getAction());
											} catch (Exception e) {
												RFormUtil
														.logException(
																"ReportInScreen.onFieldValueChanged",
																e);
											}
										}
									});
					}
				} else { // need to sync control value
					// Post a sync only when the editor shows a value different from the field's,
					// so the editor is not rewritten with its own value.
					if (columnEditor != null
							&& RFormUtil.valuesDiffer(field.getValue(),
									columnEditor.getCurrentValue())) {
						detailListener.reportScreen.handler
								.post(new SyncControlValueTask(this, ct,
										columnEditor));
					}
					// Dashboards listed in columnValueKeys for this column are refreshed 10 ms
					// later; other editors under those keys are left alone.
					if (!silent
							&& detailListener.reportScreen.columnValueKeys != null
							&& detailListener.reportScreen.columnValueKeys
									.containsKey(column)) {
						for (String key : detailListener.reportScreen.columnValueKeys
								.get(column)) {
							if (detailListener.reportScreen.fieldWidgets
									.containsKey(key)) {
								final ColumnEditorView editor = detailListener.reportScreen.fieldWidgets
										.get(key);
								if (editor instanceof DashboardView) {
									detailListener.reportScreen.handler
											.postDelayed(new Runnable() {
												public void run() {
													try {
														((DashboardView) editor)
																.refresh();
													} catch (Exception e) {
														RFormUtil
																.logException(
																		"ReportInScreen.onFieldValueChanged",
																		e);
													}
												}
											}, 10);
								}
							}
						}
					}

				}
			} catch (Exception e) {
				RFormUtil.logException("ReportInScreen.onFieldValueChanged", e);

			} finally {
				// Runs on every exit, including the early returns, so the token never stays in
				// pendingTasks and the wake lock check is always scheduled.
				if (detailListener.reportScreen.pendingTasks.contains(token))
					detailListener.reportScreen.pendingTasks.remove(token);
				detailListener.reportScreen.handler
						.post(new ScheduleRefreshTask(this));
			}
		}
	}
