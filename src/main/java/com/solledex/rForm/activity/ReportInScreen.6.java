package com.solledex.rForm.activity;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecord.RecordAction;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.rForm.widget.SystemValueColumnView;
import com.solledex.rForm.widget.TwoDScrollView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import app.files.FileUtil;
import app.rform.ui.OcrResultDialogFragment;
import io.realm.Realm;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import org.altbeacon.beacon.BeaconManager;

import operations.PendingOperation;

/**
 * Activity that displays a report's entry form.
 */

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

	LinkedHashMap<String, RFormSubdetailView> onNetworkConnectionChanged;

	private static final int RequestCode_Capture_Photo = 101;
	private static final int RequestCode_Capture_Document = 102;

	private LinkedHashMap<String, RelativeLayout> bandLayouts;

	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1001;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION_RTAG = 1002;

	private static final int PERMISSION_REQUEST_PrintForm = 9005;
	final public static int PERMISSION_REQUEST_OCRPhotoCapture = 9007;

	private String currentFormTitle;

	private TwoDScrollView scrollView;
	private TextView titleView;

	private List<Column> columns;
	private List<Column> columns2;
	List<CalculatedColumn> calculatedColumns;

	private boolean bluetoothEnabling, entryFormTarget;

	String formName;

	private LinkedHashMap<String, ColumnLayout> columnStates;

	private RecordListener recordListener;

	LinearLayout baseLayout;

	private String currentQuery = null;

	// Supplies the form's record to the field views.
	ColumnEditorView.RecordProvider recordProvider = new ColumnEditorView.RecordProvider() {
		@Override
		public FormRecord getRecord(ColumnEditorView view) {
			return getFormRecord();
		}
	};

	private ConcurrentHashMap<String, String> pendingValues;

	Handler handler;

	ConcurrentLinkedQueue<RecordTask> pendingTasks;
	ConcurrentLinkedQueue<FieldChangeTask> pendingFieldChanges;


	private ConcurrentLinkedQueue<FormFieldHint> pendingImageTasks;

	private ConcurrentLinkedQueue<DeferredLayoutTask> pendingCallbackQueue;

	private ExecutorService executor;

	private File tempFile;

	boolean isDirty, isRefreshing;

	private boolean clearingForm;

	FormRecord currentRecord;

	String reportCode;

	private PendingOperation locationCallback;

	LinkedHashMap<String, ColumnEditorView> fieldWidgets;
	LinkedHashMap<String, String> fieldValues;
	private LinkedHashMap<String, ColumnEditorView> detailFieldViews;

	private OcrResultDialogFragment ocrCallback;
	public interface BooleanCallback {
		void onDecision(boolean shouldDiscard);
	}

	/**
	 * Starts the camera for OCR. Each missing permission triggers a request and returns, so the
	 * user has to call this again once the permission result arrives; nothing resumes on its own.
	 */
	final void captureOcrImage() {
		try {
			if (!getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
				showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
				return;
			}
			int i1 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			int i2 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When both permissions are missing they are asked for in one request, so the user
			// sees a single prompt rather than two in a row.
			if (i1 != PackageManager.PERMISSION_GRANTED && i2 != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_OCRPhotoCapture);
				return;
			}
			if (i1 != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_OCRPhotoCapture);
				return;
			}
			if (i2 != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_OCRPhotoCapture);
				return;
			}
			// The previous capture file is deleted first so that only one temp image exists at a
			// time; uploadCapturedFile reads whatever tempFile points to.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
				tempFile = null;
			}
			String reportFolder = AppConfig.getInstance().getReportFolder();
			// With no report folder there is nowhere to put the image, so the capture is dropped
			// without any message.
			if (RFormUtil.isEmpty2(reportFolder)) {
				return;
			}
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				tempFile = RFormUtil.createTempFile("jpg", new File(reportFolder));
				if (tempFile != null && tempFile.exists()) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
						Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					} else {
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
					}
					takePictureIntent.putExtra("return-data", false);
					startActivityForResult(takePictureIntent, RequestCode_Capture_Photo);
				}
			}
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.captureOcrImage", ex);
			showException(ex);
		}
	}

    /**
     * Fits the scroll view to the form. The form is shifted left by the smallest visible left
     * margin, the width becomes match_parent (-1) when the content fits the screen and
     * wrap_content (-2) when it does not, and the height is stretched to fill the screen when the
     * content is shorter.
     */
    private void resizeFormLayout() {
        if (bandLayouts == null || bandLayouts.isEmpty())
            return;

        final View scrollview = findViewById(R.id.base_ll);
        final int maxWidth = RFormUtil.getScreenSize().x - scrollview.getPaddingLeft()
                - scrollview.getPaddingRight();
        int maxHeight = RFormUtil.getScreenSize().y - scrollview.getPaddingTop()
                - scrollview.getPaddingBottom();

        Integer marginX = null;
        // leave room for the action bar
        TypedValue actionBarSize = new TypedValue();
        // The action bar height is subtracted so a form that just fills the screen is not treated
        // as short. Example: a 1920 px screen with 0 padding and a 168 px action bar gives
        // maxHeight 1752.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true)) {
            maxHeight -= TypedValue.complexToDimensionPixelSize(actionBarSize.data,
                    getResources().getDisplayMetrics());
        }
        int contentWidth = 0, height = 0;

        /*
		 * Shift everything to the left for the narrowest left margin.
		 */
        for (ColumnEditorView cev : fieldWidgets.values()) {
            if (cev.getLayoutParams() != null && cev.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				/*true if the field is hidden or not shown*/
                boolean invisible = cev.getColumn() != null && cev.getColumn().isHidden();
                invisible = invisible || cev.getVisibility() != View.VISIBLE;
                if (!invisible) {
                    final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cev.getLayoutParams();
                    // Negative margins are ignored, and marginX stays null when no visible widget
                    // has RelativeLayout params, which turns off the shift.
                    if (rlp.leftMargin >= 0 && (marginX == null || rlp.leftMargin < marginX)) {
                        marginX = rlp.leftMargin;
                    }
                }
            }
        }
        for (RelativeLayout lc : bandLayouts.values()) {
            // Each band is measured at most as wide as the screen and with an unbounded height, so
            // the summed heights give the full scrollable length.
            lc.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (lc.getMeasuredWidth() > contentWidth) {
                contentWidth = lc.getMeasuredWidth();
            }
            height += lc.getMeasuredHeight();
        }
        if (contentWidth > 0) {
            if (marginX != null && marginX.intValue() > 0) {
                for (ColumnEditorView cev : fieldWidgets.values()) {
                    if (cev.getLayoutParams() != null && cev.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
						/*true if the field is hidden or not shown*/
                        boolean invisible = cev.getColumn() != null && cev.getColumn().isHidden();
                        invisible = invisible || cev.getVisibility() != View.VISIBLE;
                        if (!invisible) {
                            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cev.getLayoutParams();
                            // Only margins at least marginX are reduced, so no margin goes below
                            // zero. Example: margins 40 and 100 with marginX 40 become 0 and 60,
                            // and contentWidth drops by 40.
                            if (rlp.leftMargin >= marginX.intValue()) {
                                rlp.leftMargin -= marginX.intValue();
                            }
                        }
                    }
                }
                contentWidth = contentWidth - marginX.intValue();
            }
            final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) scrollview.getLayoutParams();
            if (contentWidth < maxWidth) {
                // This width is applied to the scrollView field, while the height below is applied
                // to the view found by R.id.base_ll.
                scrollView.getLayoutParams().width = -1;
            } else {
                scrollView.getLayoutParams().width = -2;
            }
        }
        if (height < maxHeight) {
            scrollview.getLayoutParams().height = maxHeight;
        } else {
            scrollview.getLayoutParams().height = -2;
        }
    }

    /**
     * Renders baseLayout to a PNG and sends it through the PRINT action. The work is posted
     * through post2, so it runs after the current layout pass instead of inside the caller.
     */
    final void printForm() {
		post2(new Runnable() {

			@Override
			public void run() {
				int readPermission = ContextCompat.checkSelfPermission(ReportInScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// Without write permission the request is made and the method returns, so printing
				// has to be started again after the permission is granted.
				if (readPermission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(ReportInScreen.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PERMISSION_REQUEST_PrintForm);
					return;
				}
				File file = null;
				Bitmap bitmap = null;
				try {
					file = RFormUtil.createTempFile("png", FileUtil.getReportFolder2());
					// createBitmap throws when width or height is 0, which is the case before the
					// layout has been measured; the catch then leaves bitmap null and the user
					// sees the toast.
					bitmap = Bitmap.createBitmap(baseLayout.getWidth(), baseLayout.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					baseLayout.draw(canvas);
				} catch (Exception e) {
					RFormUtil.logException("ReportInScreen.printForm", e);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				}
				if (bitmap == null || file == null) {
					Toast.makeText(ReportInScreen.this, "Cannot render the bitmap", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					FileOutputStream out = new FileOutputStream(file);
					// PNG is lossless, so the quality value 70 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
					out.close();
					// The file is kept for the receiving app to read and is only removed when the
					// process exits.
					file.deleteOnExit();
				} catch (Exception e) {
					RFormUtil.logException("ReportInScreen.printForm", e);
					file.delete();
				} finally {
					bitmap.recycle();
				}
				if (!file.exists()) {
					Toast.makeText(ReportInScreen.this, "Cannot render the bitmap", Toast.LENGTH_LONG).show();
					return;
				}

				Intent shareIntent = new Intent();
				shareIntent.setAction("com.solledex.reportnow.PRINT");
				if (currentQuery != null && currentQuery.length() > 0) {
					shareIntent.putExtra(Intent.EXTRA_TEXT, currentQuery);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareIntent.setType("image/*");
				if (shareIntent.resolveActivity(getPackageManager()) != null) {
					Intent chooseFile = Intent.createChooser(shareIntent, "choose");
					startActivityForResult(chooseFile, RequestCode_Capture_Document);
				} else {
					createDialogWithButton(null,
							getResources().getString(R.string.Alert_Install_Plugin),
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The store is opened only when online. The market: scheme is
									// tried first, and the web page is the fallback when no app
									// handles that scheme.
									if (RFormUtil.isNetworkAvailable()) {
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri
													.parse("market://details?id=com.solledex.reportnowprintingplugin")));
										} catch (android.content.ActivityNotFoundException anfe) {
											startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("http://play.google.com/store/apps/details?id=com.solledex.reportnowprintingplugin")));
										}
									}
								}
							}).show();
				}
			}
		});
    }

	/**
	 * Asks the user before unsaved changes are discarded. The callback gets false when the user
	 * discards the changes or there is nothing to save, and true when the user chooses to keep
	 * editing.
	 */
	final void checkPendingChanges(BooleanCallback confirmListener) {
		checkPendingChangesWith(true, confirmListener);
	}

	private void uploadCapturedFile() {
		if ((tempFile != null) && tempFile.exists() && tempFile.length() != 0) {
			new ImageUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempFile);
		}
	}

    private void checkPendingChangesWith(boolean needConfirm, BooleanCallback confirmListener) {
        boolean pending = false;
        try {
            if (!isBusy()) {
                exitEditMode();
            }
            // Changes only count as pending when the user edited them and the report allows that
            // action: adding for a new record, editing for an existing one. Read-only reports and
            // reports with the warning turned off never prompt.
            if (report != null && !report.isReadOnly() && !report.isDisableDiscardChangesWarning()) {
                if (currentRecord != null && currentRecord.isChangedByUser()) {
                    if (currentRecord.getAction() == RecordAction.Insert && report.isAllowAdd()
                            || currentRecord.getAction() != RecordAction.Insert && report.isAllowEdit()) {
                        pending = true;
                    }
                }
            }
            if (pending) {
                if (needConfirm) {
                    showConfirm(getResources().getString(R.string.Alert_Discard_Changes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (hasPendingWork()) {
                                            // Queued work is cancelled only when the user agrees
                                            // to discard, so a user who stays on the form keeps
                                            // the pending work.
                                            purgeExecutors();
                                        }
                                        if (confirmListener != null) {
                                            confirmListener.onDecision(false);
                                        }
                                    } catch (Exception ex1) {
                                        RFormUtil.logException("ReportInScreen.checkPendingChanges", ex1);
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (confirmListener != null) {
                                            confirmListener.onDecision(true);
                                        }
                                    } catch (Exception ex1) {
                                        RFormUtil.logException("ReportInScreen.checkPendingChanges", ex1);
                                    }
                                }
                            });
                } else {
                    // Here pending is always true, so the callback is told to keep the changes
                    // without any dialog. confirmListener is not null-checked on this path.
                    confirmListener.onDecision(pending);
                }
            } else {
                if (!pending && hasPendingWork()) {
                    purgeExecutors();
                }
                if (confirmListener != null) {
                    confirmListener.onDecision(pending);
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("ReportInScreen.checkPendingChanges", ex);
            // On an exception the callback still runs with whatever pending was computed, so the
            // caller is never left waiting.
            if (confirmListener != null) {
                confirmListener.onDecision(pending);
            }
        }
    }

    /**
     * Used only when this report is the app's main form. After 5 s, and only if the activity is
     * still active, a session exists and the service is online, the settings are refreshed on a
     * background thread. The app restarts at AppEntrance when the main form has changed or its
     * definition is newer than the last sync.
     */
    private void refreshAppSettings() {
		try {
			AppConfig appConf = AppConfig.getInstance();
			if (!RFormUtil.isEmpty2(appConf.getMainFormReportCode())
					&& appConf.getMainFormReportCode().equals(reportCode)) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (isPaused() || isDestroyed()) return;
							requestSession(new BaseActivity.SessionCallback() {
								@Override
								public void onResult(String session) {
									try {
										if (isPaused() || isDestroyed())
											return;
										if (RFormUtil.isEmpty2(session)) {
											return;
										}
										if (!RFormUtil.isOnlineAvailable()) {
											return;
										}
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													RFormUtil.refreshAppSettings();
													Runnable startNewApp = new Runnable() {

														@Override
														public void run() {
															try {
																if (!isPaused()) {
																	// startNewApp may run on the background thread, so
																	// the activity switch is posted to the handler that
																	// the delayed work used.
																	handler.post(new Runnable() {

																		public void run() {
																			Intent intent = new Intent(ReportInScreen.this, AppEntrance.class);
																			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																			startActivity(intent);
																			finish();
																		}
																	});
																}
															} catch (Exception ex) {
																RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
															}
														}
													};
													String reportCode2 = AppConfig.getInstance().getMainFormReportCode();
													// The comparison ignores case here, while the check
													// at the top of the method uses equals.
													if (RFormUtil.isEmpty2(reportCode2) || !reportCode2.equalsIgnoreCase(reportCode)) {
														startNewApp.run();
													} else {
														RFormUtil.getReportList(false);
														try (Realm r1 = RealmUtil.getRealmInstance()) {
															ReportEntity re = RealmUtil.getReportEntity(r1, reportCode);
															if (re != null
																	&& re.getLastUpdateDate() != null && re.getBeanLastSyncDate() != null
																	&& re.getLastUpdateDate().getTime() > re.getBeanLastSyncDate().getTime()) {
																startNewApp.run();
															}
														}
													}
												} catch (Exception ex) {
													RFormUtil.logException("ReportInScreen.refreshAppSettings",
															ex);
												}
											}
										}).start();
									} catch (Exception ex) {
										RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
									}
								}
							});
						} catch (Exception ex) {
							RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
						}
					}
				}, 5000);
			}
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.refreshAppSettings", ex);
		}
	}

	/**
	 * Runs onReady only when location services are on, beacons are available and fine location is
	 * granted. Otherwise a message is shown or a permission request is made, and onReady does not
	 * run.
	 */
	final void ensureLocationAndBluetooth(final boolean highAccuracy, final boolean checkBluetooth,
										  final Runnable onReady) {
		boolean locationAndBluetoothReady = true;
		// The request code tells the permission result which flow asked, high accuracy or not, so
		// it can retry the right one.
		final int requestCode = highAccuracy ? PERMISSION_REQUEST_COARSE_LOCATION_RTAG : PERMISSION_REQUEST_COARSE_LOCATION;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationAndBluetoothReady = false;
			showMessageResId(R.string.Alert_RTagLocationServiceIsDisabled);
		} else {
			if (checkBluetooth) {
				BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
				// When Bluetooth is off, it is turned on and the check runs again after 2 s with
				// checkBluetooth false, so an adapter that is slow to turn on cannot cause a loop.
				// STATE_TURNING_ON already counts as on.
				if (bluetoothAdapter != null && bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON
						&& bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON) {
					// Enable bluetooth and check again after a short delay.
					bluetoothEnabling = true;
					bluetoothAdapter.enable();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							ensureLocationAndBluetooth(highAccuracy, false, onReady);
						}
					}, 2000);
					return;
				}
			}
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
			if (!beaconManager.checkAvailability()) {
				locationAndBluetoothReady = false;
				showMessageResId(R.string.Alert_RTagBluetoothIsDisabled);
			} else {
				if (android.os.Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					locationAndBluetoothReady = false;
					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
				}
			}
		}
		if (locationAndBluetoothReady)
			onReady.run();
	}

	/**
	 * Clears the form's field values. isRefreshing and clearingForm stay true until the deferred
	 * step resets them, so field changes made during the clear can tell they came from the clear.
	 */
	final void clearFormState() {
        isRefreshing = true;
        clearingForm = true;
        if (fieldWidgets != null) {
            for (ColumnEditorView cev : fieldWidgets.values()) {
                // getColumn() is called here without a null check, so the null check that follows
                // cannot protect this line.
                boolean active = cev.canEdit() || cev.getColumn().isReferencedColumn();
                // Fields the user cannot edit that have no system default keep their values,
                // except calculated and QR labels. Editable fields, referenced fields,
                // system-value fields and fields with a system default are always cleared.
                if (!active && !(cev instanceof SystemValueColumnView)
                        && (cev.getColumn() == null ||
                        RFormUtil.isEmpty2(cev.getColumn().getDefaultValueSystemField()))) {
					/*always clear calculated and QR code labels*/
                    if (cev.getColumn().getType() == ColumnType.CalculatedLabel || cev.getColumn().getType() == ColumnType.QRCodeLabel) {
                        cev.clearValue();
                    }
                } else {
                    cev.clearValue();
                }
            }
        }
        onFieldChanged(currentRecord, null, null, false, false);
        clearTempFiles();
        runDeferred(new Runnable() {

            @Override
            public void run() {
                currentFormTitle = null;
                isRefreshing = false;
                clearingForm = false;
                if (columns2 != null && columnStates != null && !columns2.isEmpty() && !columnStates.isEmpty()) {
                    /*reset before a new calculation starts*/
                    for (ColumnLayout cl : columnStates.values()) {
                        // Every column is reset to disabled and visible before the enable
                        // conditions are evaluated again from a known state.
                        cl.enabled = false;
                        cl.visible = true;
                    }
                    evaluateEnableConditions(columns2);
                }
                if (recordListener != null) {
                    recordListener.onRecordsCleared();
                }
            }
        }, false);
    }

	/**
	 * Tears down the whole form: the views, the queues and the report model.
	 * setCurrentRecord(null) is called before and after clearing, so no record stays attached once
	 * the fields are gone.
	 */
	private void reset() {
		/*also clear the entire form*/
		try {
			titleView.setText("");
			clearFormState();
			//reset the status
			setCurrentRecord(null);
			baseLayout.removeAllViews();
			pendingFieldChanges.clear();
			pendingCallbackQueue.clear();
			pendingTasks.clear();
			pendingImageTasks.clear();
			report = null;
			fieldWidgets = null;
			detailFieldViews = null;
			onNetworkConnectionChanged = null;
			calculatedColumns = null;
			columns = null;
			fieldValues = null;
			bandLayouts = null;
			setCurrentRecord(null);
		} catch (Exception ex) {
			RFormUtil.logException("ReportInScreen.reset", ex);
		}
	}
}
