package com.solledex.rForm.activity;

import android.graphics.Color;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import app.files.FirebaseReporter;
import app.files.JsonHelper;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnEnableConditon;
import com.solledex.rForm.beans.ColumnLinkPair;
import com.solledex.rForm.beans.ColumnLookup;
import com.solledex.rForm.beans.ColumnLookupReference;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.beans.SubDetailBandColumn;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.DashboardView;
import com.solledex.rForm.widget.RFormSubdetailView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.mariuszgromada.math.mxparser.Expression;
import org.mariuszgromada.math.mxparser.parsertokens.Token;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {
    LinkedHashMap<String, RFormSubdetailView> onNetworkConnectionChanged;
    private LinkedHashMap<String, RelativeLayout> bandLayouts;
    LinkedHashMap<Column, List<String>> columnValueKeys;
    List<CalculatedColumn> calculatedColumns;
    private List<Column> columns;
    private List<Column> columns2;
    private LinkedHashMap<String, FieldEntry> columnStates;
    Handler handler;
    LinearLayout baseLayout;
    private boolean entryFormReady;
    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    private LinkedHashMap<String, ColumnEditorView> detailFieldViews;
    private final ArrayList<String> operatorSymbols = new ArrayList<>(Arrays.asList(new String[]{"+", "-", "*", "/", "%", "&", "(",
            ")", " "}));
    View.OnClickListener bandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ReportInScreen.this.onFormTouched();
        }
    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ReportInScreen.this.onFormTouched();
            return false;
        }
    };
    ColumnEditorView.GetFormRecordListener recordProvider = new ColumnEditorView.GetFormRecordListener() {
        @Override
        public FormRecord getFormRecord(ColumnEditorView view) {
            return ReportInScreen.this.getCurrentRecord();
        }
    };

	public interface ResultCallback {
		void onResult(boolean success);
	}
	
	private void initEntryForm(Report report, ResultCallback callback) {
		try {
			this.report = report;

			if (this.report != null) {
				String name = this.report.getTranslatedText(this.report.getTitle());

				if (!RFormUtil.isEmpty2(name)) {
					FirebaseReporter.initAnalytics(this).setCurrentScreen(this, name, null);
				}
			}

			updateTitle();
			invalidateOptionsMenu();
			// For mobile layouts, drawing widgets are left out of auto-adjust and the final form
			// resize is skipped.
			entryFormReady = this.report.isMobileLayout();
			baseLayout.setBackgroundColor(Color.WHITE);
			// Kept hidden while widgets are built and arranged, and each band stays invisible
			// until its layout is adjusted.
			baseLayout.setVisibility(View.INVISIBLE);
			fieldWidgets = new LinkedHashMap<>();
			detailFieldViews = new LinkedHashMap<>();
			onNetworkConnectionChanged = new LinkedHashMap<>();
			calculatedColumns = new ArrayList<>();
			columns = new ArrayList<>();
			columns2 = new ArrayList<>();
			columnValueKeys = new LinkedHashMap<>();
			
			bandLayouts = new LinkedHashMap<>();
			
			String jsonItem = null;
			Map<String, List<ColumnEditorView>> optionalWidgets = new LinkedHashMap<>(); 
			
			// First pass collects formula columns, including those inside sub-detail reports, with
			// no duplicates. It also collects color and enable-condition source columns and flags
			// columns targeted by lookups in the same band.
			if (this.report.getBands() != null && !this.report.getBands().isEmpty()) {
				for (Band band : this.report.getBands().values()) {
					if (band.isSubDetailBand() && !RFormUtil.isEmpty2(band.getSubDetailReportCode())) {
						Report subDetailReport = band.getSubDetailReport();

						if (subDetailReport != null) {
							for (Band subBand : subDetailReport.getBands().values()) {
								for (Column subColumn : subBand.getColumns().values()) {
									if (subColumn instanceof CalculatedColumn && !calculatedColumns.contains(subColumn)) {
										CalculatedColumn formulaColumn = (CalculatedColumn) subColumn;

										if (!RFormUtil.isEmpty2(formulaColumn.getFormula())) {
											calculatedColumns.add(formulaColumn);
										}
									}
								}
							}
						}
					} else {
						for (Column column : band.getColumns().values()) {
							if (column instanceof CalculatedColumn && !calculatedColumns.contains(column)) {
								CalculatedColumn formulaColumn = (CalculatedColumn) column;

								if (!RFormUtil.isEmpty2(formulaColumn.getFormula())) {
									calculatedColumns.add(formulaColumn);
								}
							}

							if (column.getColor() != null && !RFormUtil.isEmpty2(column.getColor().getSourceColumnName())) {
								Column actionColumn = this.report.getColumn(column.getColor().getSourceColumnName());

								if (actionColumn != null && !columns.contains(actionColumn)) {
									columns.add(actionColumn);
								}
							}

							if (column.getEnableConditions() != null && !column.getEnableConditions().isEmpty()) {
								for (ColumnEnableConditon condition : column.getEnableConditions()) {
									if (!RFormUtil.isEmpty2(condition.getSourceColumnName()) && condition.getValues() != null && !condition.getValues().isEmpty()) {
										Column actionColumn = this.report.getColumn(condition.getSourceColumnName());

										if (actionColumn != null && !columns2.contains(actionColumn)) {
											columns2.add(actionColumn);
										}
									}
								}
							}

							if (column.getLookup() != null) {
								if (column.getLookup().getLookupReferences() != null && !column.getLookup().getLookupReferences().isEmpty()) {
									for (ColumnLookupReference ref : column.getLookup().getLookupReferences()) {
										// A reference with no target band points into this report,
										// so that column is marked as referenced.
										if (RFormUtil.isEmpty2(ref.getTargetBandName()) && !RFormUtil.isEmpty2(ref.getTargetColumnName())) {
											Column targetColumn = this.report.getColumn(ref.getTargetColumnName());

											if (targetColumn != null) {
												targetColumn.setIsReferencedColumn(true);
											}
										}
									}
								}

								if (column.getLookup().getSubDetailLookups() != null && !column.getLookup().getSubDetailLookups().isEmpty()) {
									for (ColumnLookup lookup : column.getLookup().getSubDetailLookups()) {
										if (lookup.getLookupReferences() != null && !lookup.getLookupReferences().isEmpty()) {
											for (ColumnLookupReference ref : lookup.getLookupReferences()) {
												if (!RFormUtil.isEmpty2(ref.getTargetColumnName())
														&& !ref.getTargetColumnName().equalsIgnoreCase(column.getKey())) {
													if (!RFormUtil.isEmpty2(ref.getSourceColumnName()) && !RFormUtil.isEmpty2(ref.getTargetColumnName())
															&& RFormUtil.isEmpty2(ref.getTargetBandName())) {
														Column targetColumn = this.report.getColumn(ref.getTargetColumnName());

														if (targetColumn != null) {
															targetColumn.setIsReferencedColumn(true);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				for (Map.Entry<String, Band> entry : this.report.getBands().entrySet()) {
					String key = entry.getKey();
					Band band = entry.getValue();
					
					// Only top-level bands with columns get their own layout; child and sub-detail
					// bands are shown through their band column widgets.
					if (!band.isChildBand() && !band.isSubDetailBand() && band.getColumns() != null && !band.getColumns().isEmpty()) {
						RelativeLayout bandLayout = new RelativeLayout(this);
						bandLayout.setBackgroundColor(Color.WHITE);
						bandLayout.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT
						));
						// The view id comes from the band key's hash; two band keys with the same
						// absolute hash would get the same id.
						bandLayout.setId(Math.abs(key.hashCode()));
						bandLayout.setOnClickListener(bandClickListener);
						bandLayout.setOnTouchListener(touchListener);
						bandLayout.setVisibility(View.INVISIBLE);
						baseLayout.addView(bandLayout);
						bandLayouts.put(key, bandLayout);
						
						Map<Column, ColumnEditorView> headerWidgets = new LinkedHashMap<>();
						Map<Column, ColumnEditorView> widgets = new LinkedHashMap<>();

						List<Column> sortedColumns = new ArrayList<Column>(band.getColumns().values());
						
						if (sortedColumns.size() > 1) {
							Collections.sort(sortedColumns, new Comparator<Column>() {
								@Override
								public int compare(Column column1, Column column2) {
									int value1 = column1.getTop();
									int value2 = column2.getTop();
									
									if (value1 == value2) {
										value1 = column1.getLeft();
										value2 = column2.getLeft();
									}
									
									// Orders columns top to bottom, then left to right when the
									// tops are equal, so widgets are created and added in reading
									// order. Subtraction is fine for on-screen coordinates.
									return value1 - value2;
								}
							});
						}
						
						for (Column column : sortedColumns) {
							ColumnEditorView widget = createWidget(column);
							
							if (widget == null) {
								continue;
							}

                            ColumnType type = column.getType();

                            if (type == ColumnType.DrawBox ||
                                    type == ColumnType.DrawHorizontalLine ||
                                    type == ColumnType.DrawLeftRight ||
                                    type == ColumnType.DrawTopBottom ||
                                    type == ColumnType.DrawVerticalLine) {
                                // Drawing columns go into a separate map so they are added to the
                                // layout first and drawn beneath the input controls.
                                headerWidgets.put(column, widget);// Add lines below other controls
                            } else {
                                widgets.put(column, widget);
                            }
							
							// The first widget for a key wins, so a repeated key in a later band
							// keeps the earlier widget.
							if (!fieldWidgets.containsKey(column.getKey())) {
								fieldWidgets.put(column.getKey(), widget);
							}

							// Only editable widgets are kept here, and again the first one for
							// each key wins.
							if (widget.canEdit() && !detailFieldViews.containsKey(column.getKey())) {
								detailFieldViews.put(column.getKey(), widget);
							}
							
							if (widget instanceof RFormSubdetailView) {
								RFormSubdetailView subReportWidget = (RFormSubdetailView) widget;
								SubDetailBandColumn subDetailBandColumn = (SubDetailBandColumn) column;
								// Sub-detail widgets are indexed by their sub-report code, so a
								// later band using the same code replaces the earlier widget.
								onNetworkConnectionChanged.put(subDetailBandColumn.getSubDetailReportCode(), subReportWidget);
							}

							if (widget instanceof DashboardView && column.getColumnLink() != null && column.getColumnLink().getLinkedColumns() != null && !column.getColumnLink().getLinkedColumns().isEmpty()) {
								for (ColumnLinkPair link : column.getColumnLink().getLinkedColumns()) {
									if (!RFormUtil.isEmpty2(link.getSourceColumnName())) {
										Column sourceColumn = this.report.getColumn(link.getSourceColumnName());

										if (sourceColumn != null) {
											List<String> targetPieceKeys;

											// Builds a reverse index from each source column to
											// the dashboard keys it feeds, with no duplicate keys
											// per source.
											if (this.columnValueKeys.containsKey(sourceColumn)) {
												targetPieceKeys = this.columnValueKeys.get(sourceColumn);
											} else {
												targetPieceKeys = new ArrayList<>();
												this.columnValueKeys.put(sourceColumn, targetPieceKeys);
											}

											if (!targetPieceKeys.contains(column.getKey())) {
												targetPieceKeys.add(column.getKey());
											}
										}
									}
								}
							}

							// Band-type widgets report changes to their detail records; all other
							// widgets report value changes and can open drill-downs.
							if (type == ColumnType.SubDetailBand || type == ColumnType.ChildBand) {
								widget.setSubDetailChangedListener(detailRecordListener);
							} else {
								widget.setValueChangedListener(valueChangeListener);
								widget.setOpenDrillDownListener(drillDownListener);
							}
							
							widget.setGetFormRecordListener(recordProvider);

							if (!column.isHidden() && column.getEnableConditions() != null) {
								// Enable conditions are serialized to JSON to use as a grouping
								// key, so widgets with identical conditions share one list.
								// Serialization can throw, which ends the whole set-up in the
								// catch below.
								jsonItem = JsonHelper.getObjectMapper().writeValueAsString(column.getEnableConditions());
								List<ColumnEditorView> itemList;

								if (optionalWidgets.keySet().contains(jsonItem)) {
									itemList = optionalWidgets.get(jsonItem);
								} else {
									itemList = new ArrayList<>();
									optionalWidgets.put(jsonItem, itemList);
								}

								itemList.add(widget);
							}
						}
						
						// Add headerWidgets first
						for (Map.Entry<Column, ColumnEditorView> header : headerWidgets.entrySet()) {
							Column column = header.getKey();
							ColumnEditorView widget = header.getValue();
							bandLayout.addView(widget);

							if (column.isHidden()) {
								widget.setVisibility(View.INVISIBLE);
							}
						}
						
						// Add other widgets
						for (Map.Entry<Column, ColumnEditorView> entry2 : widgets.entrySet()) {
                            Column column = entry2.getKey();
							ColumnEditorView widget = entry2.getValue();
							bandLayout.addView(widget);

                            if (column.isHidden()) {
                                widget.setVisibility(View.INVISIBLE);
                            }
						}

                        List<ColumnEditorView> tempWidgets = new ArrayList<>();

                        // Drawing widgets are only auto-adjusted when the report is not laid out
                        // for mobile.
                        if (!entryFormReady) {
                            tempWidgets.addAll(headerWidgets.values());
                        }

                        tempWidgets.addAll(widgets.values());

                        autoAdjustLayout(tempWidgets);

						bandLayout.setVisibility(View.VISIBLE);
					} 
				}

                // The overall form is resized only for the non-mobile layout.
                if (!entryFormReady) {
					resizeFormLayout();
				}
			}

			for (CalculatedColumn column : calculatedColumns) {
				if (!RFormUtil.isEmpty2(column.getFormula())) {
					// A formula that is just a column key is a direct reference, so only that
					// column is flagged and no tokenizing is needed.
					Column refColumn = this.report.getColumn(column.getFormula());

					if (refColumn != null) {
						refColumn.setIsPartOfFormula(true);
					} else {
						// Mapped to "+" so the formula parses as an expression and yields tokens;
						// only the tokens are used here, never a computed value.
						Expression e = new Expression(column.getFormula().replace("&", "+"));
						List<Token> tokens = e.getCopyOfInitialTokens();

						if (tokens != null && !tokens.isEmpty()) {
							boolean processed;

							for (int i = 0; i < tokens.size(); i++) {
								Token token = tokens.get(i);
								processed = false;

								if (!RFormUtil.isEmpty2(token.tokenStr)) {
									int nextPosition = i + 3;

									// Aggregate over a sub-detail column, written as FUNC(band.column)
									if (nextPosition < tokens.size() && (token.tokenStr.equalsIgnoreCase("SUM") || token.tokenStr.equalsIgnoreCase("AVG")
										|| token.tokenStr.equalsIgnoreCase("MIN") || token.tokenStr.equalsIgnoreCase("MAX") || token.tokenStr.equalsIgnoreCase("COUNT"))) {
										Token space = tokens.get(i + 1);
										// Relies on the parser splitting "SUM(band.col)" into
										// name, "(", identifier and ")" as consecutive tokens; the
										// identifier must contain exactly one dot, e.g.
										// "Items.Qty" splits into band "Items" and column "Qty".
										Token id = tokens.get(i + 2);
										Token space2 = tokens.get(nextPosition);

										if (!RFormUtil.isEmpty2(space.tokenStr) && !RFormUtil.isEmpty2(id.tokenStr) && !RFormUtil.isEmpty2(space2.tokenStr)
											&& space.tokenStr.equalsIgnoreCase("(") && id.tokenStr.contains(".") && space2.tokenStr.equalsIgnoreCase(")")) {
											String[] items = id.tokenStr.split("\\.");

											if (items != null && items.length == 2) {
												String subBandName = items[0];
												String subColumnName = items[1];

												for (Band band : column.getBand().getReport().getBands().values()) {
													for (Column refColumn2 : band.getColumns().values()) {
														if (refColumn2 instanceof SubDetailBandColumn) {
															SubDetailBandColumn pBandColumn = (SubDetailBandColumn) refColumn2;

															if (pBandColumn.getSubBandName().equalsIgnoreCase(subBandName)) {
																Band subBand = column.getBand().getReport().getBands().get(subBandName);

																if (subBand != null && subBand.getSubDetailReport() != null) {
																	Column linkedColumn = subBand.getSubDetailReport().getColumn(subColumnName);

																	if (linkedColumn != null) {
																		if (pBandColumn.getFormulaSources() == null) {
																			pBandColumn.setFormulaSources(new ArrayList<Column>());
																		}

																		pBandColumn.getFormulaSources().add(column);
																		pBandColumn.setIsPartOfFormula(true);

																		if (linkedColumn.getFormulaSources() == null) {
																			linkedColumn.setFormulaSources(new ArrayList<Column>());
																		}

																		linkedColumn.getFormulaSources().add(column);
																		linkedColumn.setIsPartOfFormula(true);
																	}
																}

																// Marked processed once the sub-detail band name
																// matches, even if the linked column is missing, so
																// the aggregate token is never retried as a plain
																// key.
																processed = true;
																break;
															}
														}
													}

													if (processed) {
														break;
													}
												}

												// Skips past the closing parenthesis so the bracket
												// and identifier are not also matched as plain
												// column keys; together with the loop increment,
												// scanning resumes at i + 4.
												i = nextPosition;
											}
										}
									}

									// Any leftover token that is not an operator is treated as a
									// possible column key; only the first column with a matching
									// key (ignoring case) across all bands is linked.
									if (!processed && !RFormUtil.isEmpty2(token.tokenStr) && !this.operatorSymbols.contains(token.tokenStr)) {
										for (Band band2 : column.getBand().getReport().getBands().values()) {
											for (Column refColumn2 : band2.getColumns().values()) {
												if (refColumn2.getKey().equalsIgnoreCase(token.tokenStr)) {
													if (refColumn2.getFormulaSources() == null) {
														refColumn2.setFormulaSources(new ArrayList<>());
													}

													refColumn2.getFormulaSources().add(column);
													refColumn2.setIsPartOfFormula(true);
													processed = true;
													break;
												}
											}

											if (processed) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// Enable-condition state is built only when some condition names a source column and
			// at least one visible widget has conditions.
			if (columns2 != null && !columns2.isEmpty() && !optionalWidgets.isEmpty()) {
				columnStates = new LinkedHashMap<>();
				for (Band band : report.getBands().values()) {
					for (Column c : band.getColumns().values()) {
                        // Columns without a widget, such as those where no widget was created, get
                        // no state entry.
                        if (!fieldWidgets.containsKey(c.getKey())) {
                            continue;
                        }

                        ColumnEditorView widget = fieldWidgets.get(c.getKey());
                        FieldEntry entryState = new FieldEntry(widget);
                        columnStates.put(entryState.key, entryState);
					}
				}

				int order = 0;
				List<ColumnEditorView> list;
				
				// Each group of identical conditions gets the next order number, starting at 1, in
				// insertion order. The first widget in the group is the parent and the other
				// visible widgets share its order.
				for (Object rawKey : optionalWidgets.keySet()) {
					list = optionalWidgets.get(rawKey);

					if (!list.isEmpty()) {
						ColumnEditorView mainWidget = list.get(0);
						// Assumes every grouped widget's column has a state entry; this holds
						// because grouped widgets come from report bands that also populate
						// fieldWidgets.
						FieldEntry entryState = columnStates.get(mainWidget.getColumn().getKey());
						entryState.order = ++order;

						if (list.size() > 1) {
							ColumnEditorView widget;

							for (int i = 1; i < list.size(); i++) {
								widget = list.get(i);

								if (widget.getColumn() != null && !widget.getColumn().getKey().equals(entryState.key) && !widget.getColumn().isHidden()) {
									FieldEntry childEntryState = columnStates.get(widget.getColumn().getKey());
									childEntryState.order = entryState.order;
									childEntryState.parent = entryState;
								}
							}
						}
					}
				}
				
				evaluateEnableConditions(columns2);
			}
			
			// Completion is posted with a short delay so views added above can be laid out before
			// the callback runs. On an exception this is skipped, so the callback is never called.
			handler.postDelayed(new InitEntryFormTask(this, callback), 50L);
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.initEntryForm", ex);
		}
	}
}
