package com.solledex.rForm.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import app.files.JsonHelper;
import io.realm.Realm;
import app.rform.ui.OcrResultDialogFragment;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import labels.BadgeText;
import navigation.FormDataStore;
import entries.PendingOperation;

public class ReportInScreen
	extends RFormBaseActivity
	implements MenuItem.OnMenuItemClickListener
{
	private ConcurrentHashMap<String, String> columnValueKeys;
	boolean						  loadingRecord;
	FormRecord						  currentRecord;
	boolean						  formLoaded;
	LinkedHashMap<Column, List<String>> columnOptions;
	private FormRecord keyRecord;
	boolean fromCaller;
	private boolean submitPending;
	String reportCode;
	String formName;
	WebView webView;
	private boolean entryFormTarget;
	private File tempFile;
	private ResultCallback loadCallback;
	LinkedHashMap<String, ColumnEditorView> fieldWidgets;
	LinkedHashMap<String, String> fieldValues;
	protected ProgressDialog progressDialog;
	private PendingOperation autoSaveTask;
	private PendingOperation favoritesMenuItem;
	private PendingOperation menuRefresh;
	private PendingOperation locationCallback;
	private PendingOperation alertHandler;
	private PendingOperation dialogHandler;
	private PendingOperation aboutMenuItem;
	private PendingOperation exportTask;
	private FormDataStore backgroundTask;
	Handler handler;
	private String currentFormTitle;
	private boolean isClosing;
	private String currentQuery = null;
	private boolean entryFormReady;
	private OcrResultDialogFragment ocrCallback;
	private boolean handled;
	boolean busy2;
	private PendingOperation showHandler;

	public interface ActionCallback {
		void onError(Exception e);
		void onSuccess();
	}

	public interface BooleanCallback {
		void onDecision(boolean submit);
	}

	@Override
	protected void onDestroy() {
		try {
			clearTempFiles();
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onDestroy", e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the configured main form asks the user to confirm quitting instead of closing
		// the screen. Back on any other report goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppConfig config = AppConfig.getInstance();
			String mainFormReportCode = config.getMainFormReportCode();
			if (!RFormUtil.isEmpty2(mainFormReportCode)
					&& config.getMainFormReportCode().equalsIgnoreCase(this.reportCode)
					)
			{
				confirmQuit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		handleMenuItemClicked(item);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		handleMenuItemClicked(item);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// isClosing is set only after the report and its sub-detail reports have been fetched
			// without an exception. Until then, every pause starts another background fetch.
			if (!this.isClosing) {
				// Load the report and its sub-detail reports once, in the background
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Report report = RFormUtil.getOnlineReport(ReportInScreen.this.reportCode);
							if (report != null) {
								for (Band b : report.getBands().values()) {
									// Only sub-detail bands name another report that has to be
									// fetched as well.
									if (!b.isSubDetailBand()) continue;
									RFormUtil.getOnlineReport(b.getSubDetailReportCode());
								}
							}
							ReportInScreen.this.isClosing = true;
						} catch (Exception e) {
							RFormUtil.logException("ReportInScreen.onPause", e);
						}
					}
				});
				t.start();
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onPause", e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			if (this.backgroundTask != null) {
				// The drawer refresh runs 5000 ms after the menu is prepared, on a new thread,
				// because the counts come from web-service calls that must stay off the UI thread.
				ReportInScreen.this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								int nSchedules = 0;
								int nMessages = 0;
								int nNewMessages = 0;
								int nFavorites = 0;
								int nUnSubmittedArticles = 0;
								int nUnsubmittedNew = 0;
								int nFormRecords = 0;
								try {
									// Each count has its own try block, so a failure leaves that
									// count at 0 and does not stop the other counts.
									if (isOnline() || AppConfig.getInstance().isOfflineModeEnabled()) {
										try {
											ArrayList<RnElement> favorites = WebServiceUtil.getInstance().getFavorites();
											if (favorites != null && !favorites.isEmpty()) {
												nFavorites = favorites.size();
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
										}

										try {
											ArrayList<RnElement> articles = WebServiceUtil.getInstance().getArticles();
											if (articles != null && !articles.isEmpty()) {
												nUnSubmittedArticles = articles.size();
											}

											nUnsubmittedNew = WebServiceUtil.getInstance().getArticlesCount("N");
											// The larger of the list size and the count of new
											// ("N") items is kept, so the item still shows when
											// the list is shorter than the new-item count. For
											// example, 2 listed articles and 5 new ones give 5.
											if (nUnsubmittedNew > nUnSubmittedArticles) {
												nUnSubmittedArticles = nUnsubmittedNew;
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
											if (nUnSubmittedArticles < 0) {
												nUnsubmittedNew = 0;
												nUnSubmittedArticles = 0;
											}
										}

										try {
											ArrayList<RnElement> schedules = WebServiceUtil.getInstance().getSchedules();
											if (schedules != null && !schedules.isEmpty()) {
												nSchedules = schedules.size();
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
										}

										try {
											ArrayList<RnElement> messages = WebServiceUtil.getInstance().getMessages();
											if (messages != null && !messages.isEmpty()) {
												nMessages = messages.size();
											}
											nNewMessages = WebServiceUtil.getInstance().getMessagesCount("N");
											if (nNewMessages > nMessages) {
												nMessages = nNewMessages;
											}
										} catch (Exception e) {
											RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
											if (nMessages < 0) {
												nNewMessages = 0;
												nMessages = nNewMessages;
											}
										}
									}

									// count the form records stored locally
									if (AppConfig.getInstance().isOfflineModeEnabled()) {
										Realm realm = RealmUtil.getRealmInstance();
										nFormRecords = (int) RealmUtil.countFormRecordEntities(realm);
										// The Realm instance is closed right after counting, on
										// the same thread that opened it.
										realm.close();
										realm = null;
									}

									// Nothing is posted to the UI once the activity is finishing,
									// because the drawer may already be gone.
									if (!ReportInScreen.this.isFinishing()) {
										final int finalFavorites = nFavorites;
										final int finalUnSubmittedArticles = nUnSubmittedArticles;
										final int finalUnSubmittedNew = nUnsubmittedNew;
										final int finalnSchedules = nSchedules;
										final int finalnMessages = nMessages;
										final int finalnNewMessages = nNewMessages;
										final int finalnFormRecords = nFormRecords;
										ReportInScreen.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// The drawer is rebuilt from scratch each time, so
													// items whose count has dropped to 0 disappear.
													backgroundTask.removeAllItems();

													// When the device is offline and offline mode is
													// off, the counts were never fetched, so all items
													// are shown without badges or filtering.
													if (!isOnline() && !AppConfig.getInstance().isOfflineModeEnabled()) {
														backgroundTask.addItem(ReportInScreen.this.autoSaveTask);
														backgroundTask.addItem(ReportInScreen.this.favoritesMenuItem);
														backgroundTask.addItem(ReportInScreen.this.menuRefresh);
														backgroundTask.addItem(ReportInScreen.this.locationCallback);
														backgroundTask.addItem(ReportInScreen.this.alertHandler);
													} else {
														backgroundTask.addItem(ReportInScreen.this.autoSaveTask);
														if (finalFavorites > 0) backgroundTask.addItem(ReportInScreen.this.favoritesMenuItem);
														if (finalUnSubmittedArticles > 0) {
															backgroundTask.addItem(ReportInScreen.this.menuRefresh);
															if (finalUnSubmittedNew > 0) {
																// A null badge clears any number left over from an
																// earlier refresh.
																backgroundTask.updateBadge(ReportInScreen.this.menuRefresh.getIdentifier(), new BadgeText(String.valueOf(finalUnSubmittedNew)));
															} else {
																backgroundTask.updateBadge(ReportInScreen.this.menuRefresh.getIdentifier(), null);
															}
														}
														if (finalnSchedules > 0) {
															backgroundTask.addItem(ReportInScreen.this.locationCallback);
														}
														if (finalnMessages > 0) {
															backgroundTask.addItem(ReportInScreen.this.alertHandler);
															if (finalnNewMessages > 0) {
																backgroundTask.updateBadge(ReportInScreen.this.alertHandler.getIdentifier(), new BadgeText(String.valueOf(finalnNewMessages)));
															} else {
																backgroundTask.updateBadge(ReportInScreen.this.alertHandler.getIdentifier(), null);
															}
														}
														if (finalnFormRecords > 0) {
															backgroundTask.addItem(ReportInScreen.this.exportTask);
															backgroundTask.updateBadge(ReportInScreen.this.exportTask.getIdentifier(), new BadgeText(String.valueOf(finalnFormRecords)));
														}
													}
													// These two items are always added last, whatever
													// the counts are.
													backgroundTask.addItem(ReportInScreen.this.dialogHandler);
													backgroundTask.addItem(ReportInScreen.this.aboutMenuItem);
												} catch (Exception e) {
													RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
												}
											}
										});
									}
								} catch (Exception e) {
									RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
									return;
								}
							}
						});
						t.setPriority(Thread.MAX_PRIORITY);
						t.start();
					}
				}, 5000);
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onPrepareOptionsMenu", e);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			// Each request code re-runs the action that needed the permission once access is
			// granted. A denial shows a message, except for 9005, which is ignored silently.
			switch (requestCode) {
				case 9005:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						printForm();
					}
					break;
				case 9007:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						captureOcrImage();
					} else {
						showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
					}
					break;
				case 1001:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						submitCurrentRecord();
					} else {
						showErrorResource(R.string.Alert_RTagFineLocationDenied);
					}
					break;
				case 1002:
					if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
						deleteFormRecord(new RFormUtil.FormRecordCallback() {
							@Override
							public void onError(Exception e) {
								// nothing to do
							}

							@Override
							public void onSuccess(FormRecord record) {
								// nothing to do
							}
						});
					} else {
						showErrorResource(R.string.Alert_RTagFineLocationDenied);
					}
					break;
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onRequestPermissionsResult", e);
			showException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Pending offline submission comes first. Otherwise the form is loaded if it is not
			// loaded yet, or the layout is resized if the entry form is not ready.
			if (this.submitPending) {
				submitOfflineRecords();
			} else if (!ReportInScreen.this.formLoaded) {
				loadReportAsync(null);
			} else if (!ReportInScreen.this.entryFormReady) {
				ReportInScreen.this.resizeFormLayout();
			}

			// entryFormTarget is cleared before use, so the check for pending changes runs only
			// once per return. The record is reloaded only when the user decides not to submit.
			if (this.entryFormTarget) {
				this.entryFormTarget = false;
				if (this.fieldValues != null && !this.fieldValues.isEmpty()) {
					checkPendingChangesWith(false, new BooleanCallback() {
						@Override
						public void onDecision(boolean submit) {
								if (!submit) {
									reloadRecord();
								}
							}
					});
				}
			}

			// refresh the drawer items
			if (this.backgroundTask != null) {
				invalidateOptionsMenu();
			}

			// finishLoadingRecord runs on every resume after the form has loaded, including the
			// first resume that follows loadReportAsync if formLoaded is already set by then.
			if (this.formLoaded) {
				finishLoadingRecord();
			}
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.onResume", e);
		}
	}

	/**
	 * The super call is left out, so no instance state is written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	public void showRecordField(FormRecord record, Column column)
	{
		this.executeLookup(record, column, this.formLoaded, isBusy(), this.loadingRecord, null);
	}

	public void exitEditMode() {
		try {
			if (this.fieldWidgets != null) {
				for (ColumnEditorView view : this.fieldWidgets.values()) {
					// Each widget's focus drop is guarded by its own try block, so one failing
					// view does not keep the others focused or the keyboard open.
					try {
						view.dropFocus();
					} catch (Exception e) {
						RFormUtil.logException("ReportInScreen.exitEditMode", e);
					}
				}
			}
			this.hideKeyboard();
		} catch (Exception e) {
			RFormUtil.logException("ReportInScreen.exitEditMode", e);
		}
	}

	public void handleResponseErrors(FormRecord record, List<JsonNode> errors, ActionCallback callback) {
		// The progress dialog is dismissed first, so the error dialogs that follow are not hidden
		// behind it.
		this.dismissProgress();
		Runnable doSubmit = new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					// The RTag confirmation popup is shown only for an online, non-offlined record
					// of this same report; every other case counts as success at once.
					if (ReportInScreen.this.report.isRTagControl()
						&& ReportInScreen.this.report.getReportCode().equals(record.getReportCode())
						&& !record.isOfflined()
						&& isOnline()
						) {
						showRTagConfirmationPopup(callback);
					} else {
						callback.onSuccess();
					}
				}
			}
		};
		// With no errors (null or empty list), the save goes straight on to doSubmit, but only
		// when a callback was given.
		if (errors == null || errors.size() <= 0) {
			if (callback != null) {
				doSubmit.run();
			}
		} else {
			// Errors are shown one at a time: the first is taken and removed, and each dialog's
			// handler recurses with the rest, so the same list is consumed across dialogs and must
			// not be shared with other code while this runs.
			JsonNode node = errors.get(0);
			int errCode = JsonHelper.getInt(node, "ErrorCode");
			final String errMsg = String.format("%s\r\nCode: %d",
					JsonHelper.getText(node, "ErrorText"),
					errCode);
			errors.remove(0);
			// A negative ErrorCode is blocking: after the last error the callback gets
			// onError(null). A positive code asks the user to confirm, where cancel fails and
			// accept continues. Zero is only informational and continues to doSubmit.
			if (errCode < 0) {
				showErrorWithListener(errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errors.size() > 0) {
							handleResponseErrors(record, errors, callback);
						} else if (callback != null) {
							callback.onError(null);
						}
					}
				});
			} else if (errCode > 0) {
				showConfirm(errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errors.size() > 0) {
							handleResponseErrors(record, errors, callback);
						} else if (callback != null) {
							doSubmit.run();
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onError(null);
						}
					}
				});
			} else {
				showMessageDialog(null, errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errors.size() > 0) {
							handleResponseErrors(record, errors, callback);
						} else if (callback != null) {
							doSubmit.run();
						}
					}
				});
			}
		}
	}

	public void submitCurrentRecord() {
		// A missing current record is treated as online, not offlined.
		this.submitFormRecord(this.currentRecord != null
				&& this.currentRecord.isOfflined());
	}

	public void submitFormRecord(final boolean offlined) {
		this.runDeferred(new Runnable() {
			@Override
			public void run() {
				// An offlined record is saved twice in sequence, first with false and then with
				// true once the first save succeeds. busy2 stays true until the second save ends,
				// whether it succeeds or fails.
				if (offlined) {
					ReportInScreen.this.busy2 = true;
					saveRecord(false, new RFormUtil.FormRecordsResultCallback() {
						@Override
						public void onError(Exception e) {
							ReportInScreen.this.busy2 = false;
							RFormUtil.logException("ReportInScreen.submitFormRecord", e);
						}

						@Override
						public void onSuccess(LinkedHashMap<String, String> changedFields, FormRecord saved) {
							try {
								saveRecord(true, new RFormUtil.FormRecordsResultCallback() {
									@Override
									public void onError(Exception e) {
										try {
											ReportInScreen.this.busy2 = false;
											RFormUtil.logException("ReportInScreen.submitFormRecord", e);
											// After a failed final save, an offlined record is
											// reloaded by id, so the screen shows the stored state
											// again instead of the edited copy.
											if (ReportInScreen.this.currentRecord != null && ReportInScreen.this.currentRecord.isOfflined()) {
												loadFormRecordById(ReportInScreen.this.currentRecord.getRecordId());
											}
										} catch (Exception e2) {
											RFormUtil.logException("ReportInScreen.submitFormRecord", e2);
										}
									}

									@Override
									public void onSuccess(LinkedHashMap<String, String> changedFields, FormRecord saved) {
										ReportInScreen.this.busy2 = false;
									}
								});
							} catch (Exception e) {
								RFormUtil.logException("ReportInScreen.submitFormRecord", e);
							}
						}
					});
				} else {
					Runnable doSubmit = new Runnable() {
						@Override
						public void run() {
							saveRecord(false, new RFormUtil.FormRecordsResultCallback() {
								@Override
								public void onError(Exception e) {
									try {
										RFormUtil.logException("ReportInScreen.submitFormRecord", e);
										if (ReportInScreen.this.currentRecord != null && ReportInScreen.this.currentRecord.isOfflined()) {
											loadFormRecordById(ReportInScreen.this.currentRecord.getRecordId());
										}
									} catch (Exception e2) {
										RFormUtil.logException("ReportInScreen.submitFormRecord", e2);
									}
								}

								@Override
								public void onSuccess(LinkedHashMap<String, String> changedFields, FormRecord saved) {
									try {
										if (ReportInScreen.this.currentRecord != null && ReportInScreen.this.currentRecord.isOfflined()) {
											loadFormRecordById(ReportInScreen.this.currentRecord.getRecordId());
										}
									} catch (Exception e2) {
										RFormUtil.logException("ReportInScreen.submitFormRecord", e2);
									}
								}
							});
						}
					};
					// For an RTag report with an online current record, location and Bluetooth are
					// ensured before the save. In every other case the save runs at once.
					if (ReportInScreen.this.report.isRTagControl()
							&& ReportInScreen.this.currentRecord != null
							&& !ReportInScreen.this.currentRecord.isOfflined()
							) {
						ensureLocationAndBluetooth(false, true, doSubmit);
					} else {
						doSubmit.run();
					}
				}
			}
		}, true);
	}

	/**
	 * Builds a copy of the current record for saving. It returns null when there is no current
	 * record or the copy fails. An empty report code is filled in from this screen, and the None
	 * action becomes Insert.
	 */
	public FormRecord buildRecordForSave(boolean includePrimaryKeys, boolean includeSelectedKeys, boolean forReload) {
		FormRecord newRecord = null;
		if (this.currentRecord != null) {
			newRecord = RFormUtil.copyRecord(this.currentRecord, includePrimaryKeys, includeSelectedKeys, forReload);
			if (newRecord != null) {
				if (RFormUtil.isEmpty2(newRecord.getReportCode())) {
					newRecord.setReportCode(this.reportCode);
				}
				if (newRecord.getAction() == FormRecord.RecordAction.None) {
					newRecord.setAction(FormRecord.RecordAction.Insert);
				}

				// When the screen was opened by a caller, the caller's non-empty primary-key
				// values are written into the copy and marked as keys.
				if (this.fromCaller && this.keyRecord != null) {
					if (this.report.getPrimaryKeys() != null) {
						for (String key : this.report.getPrimaryKeys()) {
							FormRecordField field = this.keyRecord.getField(key);
							if (field != null && field.isPrimaryKey()) {
								if (!RFormUtil.isEmpty2(field.getValue())) {
									newRecord.setFieldValue(key, field.getValue()).setPrimaryKey(true);
								}
							}
						}
					}
				}

				// make sure the primary keys are not being overwritten
				String[] keys = newRecord.getFields().keySet().toArray(new String[0]);
				for (String key : keys) {
					FormRecordField field = newRecord.getField(key);
					if (field.isPrimaryKey()) {
						if (this.currentRecord != null && !this.currentRecord.isOfflined()) {
							FormRecordField field2 = this.currentRecord.getField(field.getKey());
							if (field2 != null && !RFormUtil.isEmpty2(field2.getValue())) {
								if (RFormUtil.valuesDiffer(field2.getValue(), field.getValue())) {
									field.setValue(field2.getValue());
								}
							}
						}
					}
				}
			}
		}
		if (newRecord != null) {
			RFormUtil.prepareFormRecord(newRecord);
			if (this.currentRecord != null) {
				// The merge runs after prepareFormRecord, so anything preparation changes in the
				// copy then goes through the merge with the current record.
				RFormUtil.mergeRecords(newRecord, this.currentRecord);
			}
		}
		return newRecord;
	}

	/**
	 * This returns the live map, not a copy, so callers can see later edits.
	 */
	public LinkedHashMap<String, String> getChangedFields() {
		return this.fieldValues;
	}

	public FormRecord getCurrentRecord() {
		return this.currentRecord;
	}

	private void resetState() {

	}

}
