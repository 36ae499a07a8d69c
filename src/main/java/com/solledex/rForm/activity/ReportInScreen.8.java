package com.solledex.rForm.activity;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnEnableConditon;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.DashboardView;
import com.solledex.reportnow.util.RFormUtil;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener{

	private List<Column> columns;
	LinkedHashMap<String, ColumnEditorView> fieldWidgets;
	Handler handler;

	private boolean flagJ = false;
	FormRecord currentRecord;
	private ConcurrentLinkedQueue<DeferredLayoutTask> pendingCallbackQueue;

	boolean busy2;

	private LinkedHashMap<String, ColumnLayout> columnStates;

	/**
	 * Recomputes each column's disabled state from its enable conditions against the changed
	 * columns, then regroups, shifts and hides the layout; the view updates always run on the
	 * handler, even after an exception.
	 */
	private void evaluateEnableConditions(final List<Column> columns) {
		if (columns == null || this.columnStates == null || columns.isEmpty() || this.columnStates.isEmpty())
			return;

		try
		{
			for (Column column : columns)
			{
				for (ColumnEditorView fieldView : this.fieldWidgets.values())
				{
					Column relColumn = fieldView.getColumn();

					// Only columns with conditions and a tracked layout state are evaluated;
					// children (parent set) inherit their group head's state instead.
					if (relColumn != null && relColumn.getEnableConditions() != null && !relColumn.getEnableConditions().isEmpty() && this.columnStates.containsKey(relColumn.getKey()))
					{
						ColumnLayout colState = this.columnStates.get(relColumn.getKey());

						if (colState.parent != null)
							continue;

						List<ColumnEnableConditon> conditions = relColumn.getEnableConditions();

						boolean hasSource = false;
						// A column is re-evaluated only if at least one of its conditions reads
						// from a column in the changed list, compared case-insensitively.
						for (ColumnEnableConditon condition : conditions) {
							if (!RFormUtil.isEmpty2(condition.getSourceColumnName()) && condition.getSourceColumnName().equalsIgnoreCase(column.getKey()))
								hasSource = true;
						}

						if (hasSource == false)
							continue;

						try {
							// disabled as soon as one condition has no matching value
							boolean disabledFlag = false;
							// Conditions are ANDed, values within one condition are ORed: the
							// column is disabled as soon as one condition has no matching value.
							for (ColumnEnableConditon condition : conditions) {
								if (RFormUtil.isEmpty2(condition.getSourceColumnName()))
									continue;

								boolean conditionMatched = false;
								if (this.currentRecord != null) {
									for (String condValue : condition.getValues()) {

										String currVal = null;
										// The record's stored value wins; the live widget value is
										// used only when the record has none.
										Column sourceColumn = this.report.getColumn(condition.getSourceColumnName());
										if (sourceColumn != null) {
											FormRecordField recordField = this.currentRecord.getField(condition.getSourceColumnName());
											if (recordField != null)
												currVal = recordField.getValue();

											if (currVal == null && this.fieldWidgets.keySet().contains(condition.getSourceColumnName())) {
												currVal = this.fieldWidgets.get(condition.getSourceColumnName()).getCurrentValue();
											}
										}

										// With no current value this condition value cannot match,
										// so a missing source value leaves the condition unmet.
										if (currVal == null)
											continue;

										Number currValNum = null;
										if (RFormUtil.isNumeric(currVal)) {
											try {currValNum = RFormUtil.parseNumber(currVal);}
											catch (Exception localException) {RFormUtil.logException("ReportInScreen.evalEnableConditions", localException);}
										}

										Number condValNum = null;
										if (RFormUtil.isNumeric(condValue))
										{
											try {condValNum = RFormUtil.parseNumber(condValue);}
											catch (Exception localException) {RFormUtil.logException("ReportInScreen.evalEnableConditions", localException);}
										}

										boolean match = false;
										// Both sides are compared through formatNumber so
										// differently written numbers match, e.g. "5" and "5.0"
										// give the same text; non-finite numbers fall back to text
										// comparison.
										if (condValNum != null && !Double.isInfinite(condValNum.doubleValue()) && !Double.isNaN(condValNum.doubleValue())) {
											if (currValNum != null && !Double.isInfinite(currValNum.doubleValue()) && !Double.isNaN(currValNum.doubleValue())) {
												String p1 = RFormUtil.formatNumber(condValNum.doubleValue(), null);
												String p2 = RFormUtil.formatNumber(currValNum.doubleValue(), null);
												match = p1.equals(p2);
											}
											else {
												match = condValue.equalsIgnoreCase(currVal);
											}
										}
										else
										{
											if (sourceColumn.getType() == ColumnType.CheckBoxGroup || sourceColumn.getType() == ColumnType.SelectionBox)
											{
												// Multi-value columns store "|"-separated values:
												// "A|B" matches "b|a" as a set, and a single "B"
												// matches inside "A|B".
												if (currVal.contains("|") && condValue.contains("|") && RFormUtil.containsSameValues(currVal.toUpperCase().split("\\|"), condValue.toUpperCase().split("\\|")))
												{
													match = true;
												}
												else if (currVal.contains("|") && Arrays.asList(currVal.toUpperCase().split("\\|")).contains(condValue.toUpperCase()))
												{
													match = true;
												}
												else if (condValue.equalsIgnoreCase(currVal))
													match = true;
											}
											else
											{
												match = condValue.equalsIgnoreCase(currVal);
											}

										}
										if (match) {
											conditionMatched = true;
											break;
										}
									}
								}
								if (!conditionMatched) {
									disabledFlag = true;
									break;
								}
							}


							// A changed head state is copied to every column whose parent is this
							// state, so a group shows and hides together.
							if (colState.disabled != disabledFlag) {
								colState.disabled = disabledFlag;

								for (ColumnLayout child : this.columnStates.values()) {
									ColumnLayout pState = child.parent;
									if (pState != null && pState.equals(colState)) {
										if (child.disabled != colState.disabled) {
											child.disabled = colState.disabled;
										}
									}
								}
							}
						}
						catch (Exception innerEx) {
							RFormUtil.logException("ReportInScreen.evalEnableConditions", innerEx);
						}
					}
				}
			}
			// Group bounds and shifts are rebuilt from scratch each pass; the null groupTop forces
			// the recalculation below.
			for (ColumnLayout state : this.columnStates.values()) {
				state.overlapped = false;
				state.shiftedTop = null;
				state.groupTop = null;
				state.groupHeight = null;
				state.groupBottom = null;
			}
			for (ColumnLayout state : this.columnStates.values()) {
				// Only group heads are processed; the parent links are reassigned inside this
				// loop.
				if (state.groupId == null || state.parent != null) {
					continue;
				}

				Integer newT = state.groupTop;
				Integer newH = state.groupHeight;
				Integer newB = state.groupBottom;

				if (newT == null || newH == null || newB == null) {
					newT = state.top;
					newH = state.height;
					newB = newT + newH;
					for (ColumnLayout pairedState : this.columnStates.values()) {
						if (pairedState.groupId == null || !state.groupId.equals(pairedState.groupId) || state.equals(pairedState)) {
							continue;
						}
						int pairedT = pairedState.top;
						int pairedB = pairedT + pairedState.height;
						// a column outside the group between the two tops keeps the group from growing upwards
						boolean topBlocked = false;
						// A member above the head extends the group top only if no outside column
						// starts between the two tops; an extension blocked either way detaches
						// that member from the group.
						if (pairedT < newT) {
							for (ColumnLayout overlappedState : this.columnStates.values()) {
								boolean skip = (overlappedState.groupId != null && state.groupId.equals(overlappedState.groupId)) ||
										state.equals(overlappedState) ||
										pairedState.equals(overlappedState) ||
										overlappedState.top < pairedT ||
										overlappedState.top > newT;
								if (!skip) {
									topBlocked = true;
									break;
								}
							}
							if (!topBlocked) {
								newT = pairedT;
							}
						}
						// likewise between the two bottoms
						boolean bottomBlocked = false;
						if (pairedB > newB) {
							for (ColumnLayout overlappedState : this.columnStates.values()) {
								boolean skip = (overlappedState.groupId != null && state.groupId.equals(overlappedState.groupId)) ||
										state.equals(overlappedState) ||
										pairedState.equals(overlappedState) ||
										overlappedState.top > pairedB ||
										overlappedState.top < newB;
								if (!skip) {
									bottomBlocked = true;
									break;
								}
							}
							if (!bottomBlocked) {
								newB = pairedB;
							}
						}
						if (topBlocked || bottomBlocked) {
							pairedState.parent = null;
						} else {
							pairedState.parent = state;
						}
						newH = newB - newT;
					}
					// The group top is then raised to the lowest bottom of any other column ending
					// above it, e.g. a column ending at 120 lifts a group top of 100 to 120 only
					// if 120 < 100, so it only applies when that bottom is below newT.
					int maxB = 0;
					for (ColumnLayout overlappedState : this.columnStates.values()) {
						if (state.equals(overlappedState)) {
							continue;
						}
						int otherB = overlappedState.top + overlappedState.height;
						if (otherB < newT && otherB > maxB) {
							maxB = otherB;
						}
					}
					if (maxB > 0) {
						newT = maxB;
						newH = newB - newT;
					}
					state.groupTop = newT;
					state.groupHeight = newH;
					state.groupBottom = newB;
				}

				// A group is overlapped when its own span crosses the computed span of another
				// disabled column; overlapped groups never shift the rest.
				if (newH > 0) {
					for (ColumnLayout overlapCheckState : this.columnStates.values()) {
						if (state.equals(overlapCheckState) || !overlapCheckState.disabled ||
								overlapCheckState.groupTop == null || overlapCheckState.groupHeight == null ||
								overlapCheckState.groupBottom == null) {
							continue;
						}
						int stateT = state.top;
						int stateB = state.height + stateT;
						int otherT = overlapCheckState.groupTop;
						int otherB = overlapCheckState.groupBottom;
						if ((stateT < otherT || stateT > otherB) && (stateB < otherT || stateB > otherB) &&
								(otherT < stateT || otherT > stateB) && (otherB < stateT || otherB > stateB)) {
							continue;
						}
						state.overlapped = true;
						break;
					}
					// a disabled group that overlaps nothing pulls the columns below it upwards
					if (state.disabled && !state.overlapped) {
						for (ColumnLayout otherState : this.columnStates.values()) {
							if (state.equals(otherState)) {
								continue;
							}
							int stateT = otherState.top;
							// shiftedTop accumulates, so two collapsed groups of heights 40 and 30
							// above a column at 500 move it to 430.
							if (stateT > newB) {
								stateT = otherState.shiftedTop == null ? stateT : otherState.shiftedTop;
								otherState.shiftedTop = stateT - newH;
							}
						}
					}
				}
			}

			for (ColumnLayout state : this.columnStates.values()) {
				if (state.groupId == null || state.parent != null) {
					continue;
				}

				if (state.view != null) {
					// Visibility follows disabled for group heads and their attached children;
					// columns without a group keep their current visibility.
					if (state.disabled) {
						if (state.visible)
							state.visible = false;
					} else if (!state.visible)
						state.visible = true;
				}

				for (ColumnLayout childState : this.columnStates.values()) {
					if (state.equals(childState) ||
							childState.view == null ||
							childState.parent == null || !childState.parent.equals(state))

						continue;
					if (childState.disabled) {
						if (childState.visible)
							childState.visible = false;
					} else if (!childState.visible)
						childState.visible = true;
				}
			}
		}
		catch (Exception ex)
		{
			RFormUtil.logException("ReportInScreen.evalEnableConditions", ex);
		}
		finally
		{
			// View changes are posted to the handler so they run on its thread; applied* fields
			// remember what the view already shows, so only differences touch the view.
			this.handler.post(new Runnable() {
				public void run() {
					try {
						for (ColumnLayout state : ReportInScreen.this.columnStates.values()) {

							if (state.appliedDisabled != state.disabled) {
								state.appliedDisabled = state.disabled;

								// This line calls the view without a null check, so every tracked
								// state must have a view here.
								if (state.view.isDisabled() != state.appliedDisabled) {
									state.view.setIsDisabled(state.appliedDisabled);
								}
							}

							Integer newT = state.shiftedTop == null ? state.top : state.shiftedTop;
							// appliedTop must be non-null before the first pass, or this
							// comparison throws and the remaining states are skipped.
							if (!state.appliedTop.equals(newT)) {
								state.appliedTop = newT;

								if (state.view != null && state.view.getLayoutParams() != null &&
										state.view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {

									RelativeLayout.LayoutParams positions = (RelativeLayout.LayoutParams) state.view.getLayoutParams();
									if (positions.topMargin != state.appliedTop) {
										positions.topMargin = state.appliedTop;
										state.view.setLayoutParams(positions);
									}
								}
							}

							if (state.appliedVisible != state.visible) {
								state.appliedVisible = state.visible;

								if (state.appliedVisible) {
									state.view.setVisibility(View.VISIBLE);

									// A dashboard that becomes visible is refreshed, passing
									// whether it had already loaded.
									if (state.view instanceof DashboardView) {
										((DashboardView) state.view).refreshDashboard(((DashboardView) state.view).isLoaded());
									}
								} else {
									state.view.setVisibility(View.GONE);
								}
							}
						}
						// The form is resized once after all positions and visibilities are
						// applied.
						ReportInScreen.this.resizeFormLayout();
					} catch (Exception layoutEx1) {
						RFormUtil.logException("ReportInScreen.evalEnableConditions", layoutEx1);
					}
				}
			});
		}
	}



}
