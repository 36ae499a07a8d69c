/*
 * Base screen class that the app's activities extend. It passes Android lifecycle,
 * activity-result, permission and soft-keyboard events on to lists of registered listeners. It
 * shows busy, error, message and confirmation dialogs on the UI thread, and it opens reports by
 * building an Intent on a worker thread. On each resume it marks itself as the application's
 * current activity, loads configuration once storage permission is held, checks the server session
 * and registers a connectivity receiver. Lifecycle listeners hear onActivityResumed only after
 * that session check calls back. Session, version and online state are kept in static fields, so
 * every screen in the process shares them.
 */
package com.solledex.reportnow.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.ReportEntity;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.beans.ReportOptionsBean;
import com.solledex.reportnow.beans.RnElement;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.FileUtil;
import app.files.FirebaseReporter;
import app.files.JsonHelper;
import app.files.ParseManager;
import app.files.DensityUtil;

import androidx.appcompat.app.AppCompatActivity;

import io.realm.Realm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity  {
	
	/**
	 * Online state seen at the last connectivity change, shared by all screens. It is null until
	 * the first onResume fills it, so later broadcasts compare against that first reading.
	 */
	private static Boolean lastOnlineState;
	/**
	 * Set once the system and user details of a live session have been fetched. Later checks skip
	 * that fetch. Only a detected user switch sets it back to false.
	 */
	private static boolean sessionVerified;
	/**
	 * Guards doCheckSession so only one server check runs at a time across all screens. Another
	 * caller keeps retrying every 20 ms until the running check clears it.
	 */
	private static boolean sessionChecking;
	/**
	 * Lets the minimum-version checks run at most once per process, on the first non-silent check
	 * that finds a live session.
	 */
	private static boolean versionChecked;
	/**
	 * User id stored after the last live session check. The next check compares it with the
	 * freshly loaded id to detect a user switch.
	 */
	private static String lastUserId;
	protected FirebaseAnalytics analytics;
	/**
	 * True between showBusyDialog and hideBusyDialog. The delayed show and hide tasks read it
	 * again when they run, so whichever of the two was called last decides the outcome.
	 */
	private boolean busy;
	/**
	 * Set in onPause and cleared in onResume. The busy dialog is not shown while it is true.
	 */
	private boolean paused;
	/**
	 * Held while the busy dialog is up. While it is non-null, acquireWakeLock returns at once.
	 */
	private PowerManager.WakeLock wakeLock;
	protected ProgressDialog busyDialog;
	/**
	 * Created on the first onResume and kept for the life of the screen. It is registered in each
	 * onResume and unregistered in each onPause.
	 */
	private ConnectivityReceiver connectivityReceiver;
	
	protected ReportNowApplication app;

	/**
	 * Title of the dialog currently on screen. buildDialog's listeners set it on show and clear it
	 * on dismiss, and the show methods use it to skip repeats.
	 */
	private String dialogTitle;

	/**
	 * Message of the dialog currently on screen, kept in step with dialogTitle. A non-null value
	 * means some dialog built by buildDialog is showing.
	 */
	private String dialogMessage;

	/**
	 * True while layoutListener is attached to decorView. The first keyboard listener attaches it.
	 */
	private boolean layoutListening;
	private View decorView;

	/**
	 * Each listener list is created by its add method on first use and set back to null in
	 * onDestroy. Adding a listener that is already in a list does nothing.
	 */
	private List<LifecycleListener> lifecycleListeners;
	private List<ActivityResultListener> activityResultListeners;
	private List<PermissionResultListener> permissionListeners;
	private List<SoftKeyboardListener> keyboardListeners;
	
	/**
	 * Receives this screen's lifecycle callbacks. onActivityResumed arrives only after a session
	 * check has called back, and never on AppEntrance.
	 */
	public interface LifecycleListener {

		void onActivityDestroyed();
		
		void onActivityStarted();
		
		void onActivityResumed();
		
		void onActivityStopped();
		
		void onActivityPaused();
		
		void onActivitySaveInstanceState(Bundle outState);
		
		void onActivityCreated(Bundle savedInstanceState);
		
		void onLowMemory();
	}
	
	/**
	 * Receives the session id after a check. On failure it receives an empty string.
	 */
	public interface SessionCallback {
		void onResult(String sessionId);
	}
	
	/**
	 * Receives every activity result of this screen. Each listener gets every request code, so it
	 * must filter for its own.
	 */
	public interface ActivityResultListener {

		void onActivityResult(int requestCode, int resultCode, Intent intent);
	}
	
	/**
	 * Receives every permission result, including the storage request that this class handles
	 * itself.
	 */
	public interface PermissionResultListener {

		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
	
	/**
	 * Notified by layoutListener when the soft keyboard appears or goes away.
	 */
	public interface SoftKeyboardListener {
		void onKeyboardShown();
		
		void onKeyboardHidden();
	}
	
	/**
	 * Detects the soft keyboard by subtracting the height of the window's visible frame from the
	 * screen height. A gap of 150 pixels or more counts as shown. For example, a 1920 screen with
	 * a visible frame of 1100 leaves 820, so listeners hear onKeyboardShown.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        
		private boolean keyboardShown;
		private final Rect visibleFrame = new Rect();

        @Override
        public void onGlobalLayout() {
            try {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int visibleHeight = visibleFrame.height();
                int screenHeight = RFormUtil.getScreenSize().y;
                int diff = screenHeight - visibleHeight;
                
                // Hidden is reported only when the state changes from shown, so a layout pass with
                // a small gap and no keyboard says nothing.
                if (keyboardShown && diff < 150) {
                    keyboardShown = false;
                    if (keyboardListeners == null) {
                    	return;
                    }
                    for (SoftKeyboardListener listener: keyboardListeners) {
                    	listener.onKeyboardHidden();
                    }
                }
                else if (diff >= 150) {
                    // Shown is reported on every layout pass while the gap stays at 150 or more,
                    // not only when the state changes.
                    keyboardShown = true;
                    if (keyboardListeners == null) {
                    	return;
                    }
                    for (SoftKeyboardListener listener: keyboardListeners) {
                    	listener.onKeyboardShown();
                    }
                }
            }
            catch (Exception ex) {
                RFormUtil.logException("BaseActivity.onGlobalLayout", ex);
            }
        }
    };
    
    /**
     * Rebuilds scaledDensity from the configuration's font scale so that scaled text follows it. A
     * scale of exactly 1 leaves everything as it is. With fontScale 1.3 and density 2.0,
     * scaledDensity becomes 2.6.
     */
    public void adjustFontScale(Configuration configuration) {
		try {
			if (configuration.fontScale != 1) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
			    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			    wm.getDefaultDisplay().getMetrics(metrics);
			    metrics.scaledDensity = configuration.fontScale * metrics.density;
			    getBaseContext().getResources().updateConfiguration(configuration, metrics);
			}
			
		} catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.adjustFontScale", ex);
		}
	}

    protected boolean isLocalMode() {
    	return RFormUtil.isNetworkAvailable();
    }
    
    /**
     * Only sets the flag. The dialog methods call it first and then schedule UI work that reads
     * the flag again later.
     */
    protected void setBusy(boolean value) {
		busy = value;
	}
	
	public boolean isBusy() {
		return busy;
	}
	
	public boolean isOnline() {
		return RFormUtil.isOnlineAvailable();
	}
	
	protected boolean isPaused() {
		return paused;
	}
	
	/**
	 * Picks the explicit title if there is one, else the string for titleResId, else
	 * R.string.reportNOW when titleResId is -1. It then appends " (DEMO)" when the service URL is
	 * empty or the demo URL, and " [Off-line]" when offline mode is enabled and no online
	 * connection exists. For example, a null title, id -1, the demo URL and no connection give the
	 * default text followed by " (DEMO) [Off-line]".
	 */
	protected String buildTitle(String title, int titleResId) {
		String fullTitle = null;
		try {
			if (title == null) {
				if (titleResId == -1) {
					fullTitle = getResources().getString(R.string.reportNOW);
				}
				else {
					fullTitle = getResources().getString(titleResId);	
				}
			}
			else {
				fullTitle = title;
			}
			
			if (RFormUtil.isEmpty(AppConfig.getInstance().getServiceURL()) || 
					AppConfig.getInstance().getServiceURL().equalsIgnoreCase(WebServiceUtil.DEMO_SERVICE_URL)) {
				fullTitle = fullTitle + " (DEMO)";
			}
			
			if (!RFormUtil.isOnlineAvailable() && AppConfig.getInstance().isOfflineModeEnabled()) {
				fullTitle = fullTitle + " [Off-line]";
			}
		}
		catch (Exception ex) {
			// Any failure, such as an unknown resource id, falls back to the plain default title
			// with neither suffix.
			fullTitle = getResources().getString(R.string.reportNOW);
			
			RFormUtil.logException("BaseActivity.createTitle", ex);
		}
		
		return fullTitle;
	}
	
	protected AlertDialog createDialog(String title, String message) {
		return createDialogWithButton(title, message, getResources().getString(R.string.ok), null);
	}
	
	/**
	 * Clears the application's current activity only while it still points at this screen. A
	 * screen that has already taken over keeps its place.
	 */
	private void unregisterCurrentActivity() {
		if (this.equals(app.getCurrentActivity())) {
			app.setCurrentActivity(null);
		}
	}
	
	/**
	 * Excludes the whole window and its descendants from autofill on API 26 and above. Older
	 * versions skip this, since they have no such setting.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void disableAutoFill() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				this.getWindow().getDecorView().setImportantForAutofill(
						View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
			}
		} catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.disableAutoFill", ex);
		}
	}
	
	/**
	 * With a network, runs a reachability check on a new thread and calls checkChinaIpAsync only
	 * when that check reports false. Errors from the first check are ignored. Without a network
	 * nothing runs.
	 */
	protected void startBackgroundSync() {
		
		if (RFormUtil.isNetworkAvailable()) {

            Thread tReachability = new Thread(new Runnable() {
                @Override
                public void run() {
                    RFormUtil.checkGoogleReachableAsync(true, new RFormUtil.BooleanCallback() {
                        @Override
                        public void onError(Exception ex) {
                            // Ignore
                        }

                        @Override
                        public void onResult(boolean value) {
                            if (!value) {
                                RFormUtil.checkChinaIpAsync(true, null);
                            }
                        }
                    });

                }
            });
            // 10 is Thread.MAX_PRIORITY.
            tReachability.setPriority(10);
            tReachability.start();
		}
	}
	
	/**
	 * Saves the bytes to a temporary path based on the report type, on the calling thread. It then
	 * opens the file on the UI thread. The busy dialog is hidden whether opening succeeds or
	 * fails.
	 */
	public final void openDocument(final Context context, byte[] data, String reportType) {
		final String filePath = FileUtil.createTempPath(reportType);
		FileUtil.saveFile(data, filePath);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					FileUtil.openDocument(filePath, context);
				}
				catch (Exception ex) {
					RFormUtil.logException("BaseActivity.openDocument", ex);
					showException(ex);
				}
				finally {
					hideBusyDialog();
				}
			}
		});
	}
	
	/**
	 * Parses the element's option string into option beans, or uses null when the string is empty.
	 * If parsing fails, the error is reported and shown, and no report is run.
	 */
	public final void runReport(RnElement element, int mode, Context context) {
		ArrayList<ReportOptionsBean> options;
		if (!RFormUtil.isEmpty(element.getReportOption())) {
			try {
				options = ParseManager.getInstance().parseReportOptions(element.getReportOption());
			}
			catch (Exception ex) {
				RFormUtil.reportError("BaseActivity.runReport", ex);
				showException(ex);
				return;
			}
		}
		else {
			options = null;
		}
		
		executeReport(element, options, mode, context);
	}
	
	/**
	 * Shows the busy dialog, then builds an Intent on a new thread from the online state, the mode
	 * and the report type. The finally block hides the dialog and starts, on the UI thread,
	 * whatever Intent is assigned when the block ends, whether it ends by return or by exception.
	 */
	public final void executeReport(final RnElement element, final List<ReportOptionsBean> options,
			final int mode, final Context context) {
		showBusy();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = null;
				try {
					// Offline, only modes 1000 and 1001 go on. Of those, only a stored report of
					// type FRM with saved bean JSON yields an Intent. Everything else ends with no
					// screen opened.
					if (!RFormUtil.isOnlineAvailable()) {
						// Off-line only locally stored forms can be opened
						if (mode != 1000 && mode != 1001) {
							return;
						}
						
						Realm realm = RealmUtil.getRealmInstance();
						ReportEntity entity = RealmUtil.getReportEntity(realm, element.getReportCode());
						if (entity != null && entity.getReportType().equalsIgnoreCase("FRM")
								&& !RFormUtil.isEmpty(entity.getBeanJson())) {
							intent = new Intent(context, ReportInScreen.class);
							intent.putExtra("Report_Code", element.getReportCode());
							intent.putExtra("LANGUAGE", AppConfig.getInstance().getLanguage());
							
							if (options != null && !options.isEmpty()) {
								Report report = RFormUtil.getOfflineReport(element.getReportCode());
								if (report != null) {
									// Options matching exactly the primary keys open a record, others prefill a parent record
									boolean primaryKeysOnly = false;
									for (ReportOptionsBean option : options) {
										String name = option.getName();
										if (options.size() != report.getPrimaryKeys().size()
												|| !report.getPrimaryKeys().contains(name)) {
											primaryKeysOnly = false;
											break;
										}
										primaryKeysOnly = true;
									}
									
									LinkedHashMap<String, String> primaryKeys;
									FormRecord parentRecord;
									if (primaryKeysOnly) {
										primaryKeys = new LinkedHashMap<>();
										parentRecord = null;
									}
									else {
										parentRecord = new FormRecord();
										primaryKeys = null;
									}
									
									for (ReportOptionsBean option : options) {
										String name = option.getName();
										String value = option.getValue1();
										// Options with an empty name or value are skipped. The map
										// or record can therefore end up empty, and then neither
										// extra is added.
										if (!RFormUtil.isEmpty(name) && !RFormUtil.isEmpty(value)) {
											if (primaryKeysOnly) {
												primaryKeys.put(name, value);
											}
											else {
												parentRecord.setFieldValue(name, value);
											}
										}
									}
									
									if (primaryKeys != null && !primaryKeys.isEmpty()) {
										// The primary keys are sent as a JSON object string.
										// LinkedHashMap keeps insertion order, so they follow the
										// option order.
										intent.putExtra("PRIMARY KEY", JsonHelper.getMapper().writeValueAsString(primaryKeys));
									}
									else if (parentRecord != null && !parentRecord.getFields().isEmpty()) {
										intent.putExtra("PARENT_RECORD", parentRecord);
									}
								}
							}
						}
						
						realm.close();
						return;
					}
					
					String reportType = element.getReportType();
					// Except in mode 1004, an element with a report code gets its missing type and
					// description filled from the cached entity. A still-missing type is then
					// fetched from the server. After that, the view is logged and the cached view
					// count is incremented.
					if (mode != 1004 && !RFormUtil.isEmpty(element.getReportCode())) {
						// Complete missing type and description from the local cache
						if (RFormUtil.isEmpty(reportType) || RFormUtil.isEmpty(element.getReportDesp())) {
							Realm realm = RealmUtil.getRealmInstance();
							try {
								ReportEntity entity = RealmUtil.getReportEntity(realm, element.getReportCode());
								if (entity != null) {
									if (RFormUtil.isEmpty(reportType) && !RFormUtil.isEmpty(entity.getReportType())) {
										reportType = entity.getReportType();
									}
									
									if (RFormUtil.isEmpty(element.getReportDesp())
											&& !RFormUtil.isEmpty(entity.getReportDescription())) {
										element.setReportDesp(entity.getReportDescription());
									}
								}
							}
							finally {
								// The Realm instance is closed even if the cache lookup throws.
								realm.close();
							}
						}
						
						if (RFormUtil.isEmpty(reportType)) {
							// Reached only when neither the element nor the cache had a type.
							reportType = WebServiceUtil.getInstance().getReportExtension(element.getReportCode());
						}
						
						FirebaseReporter.logViewReport(analytics, element.getReportCode(), reportType,
								element.getReportDesp());
						
						Realm realm = null;
						try {
							realm = RealmUtil.getRealmInstance();
							RealmUtil.incrementViewCount(realm, element.getReportCode());
						}
						finally {
							if (realm != null) {
								realm.close();
							}
						}
					}
					
					// Modes 1000, 1001 and 1003 generate a report and pick the screen by its type.
					// Mode 1002 works from the element's article code. Mode 1004 opens
					// MessageScreen. Any other mode opens nothing.
					switch (mode) {
					case 1000:
					case 1001:
					case 1003: {
						String optionString;
						// Parsed options are serialized again for the request. Without them, the
						// element's raw option string is sent as it is.
						if (options != null && !options.isEmpty()) {
							optionString = DensityUtil.serialize(options);
						}
						else {
							optionString = element.getReportOption();
						}
						
						// A null report ends the request without a message. The busy dialog is
						// still hidden in the finally block.
						Report report = RFormUtil.loadReport(element.getReportCode());
						if (report == null) {
							return;
						}
						
						// GRD and CHT output is generated here and handed to EnquiryActivity as a
						// dataset.
						if (reportType.equalsIgnoreCase("GRD") || reportType.equalsIgnoreCase("CHT")) {
							byte[] data = RFormUtil.generateReport(element.getReportCode(), reportType, options,
									optionString, report.getTimeout());
							if (data == null || data.length <= 0) {
								throw new Exception("Report cannot be generated");
							}
							
							// Large datasets are passed as a file, otherwise as a string
							File dataFile = null;
							String dataJson = null;
							try {
								// The data goes to the temporary file only when getTempDataFile
								// returns a file that already exists. Otherwise the bytes are
								// decoded as UTF-8 text. If writing fails, the file is deleted and
								// both stay empty, so the screen opens without a dataset extra.
								dataFile = RFormUtil.getTempDataFile();
								if (dataFile != null && dataFile.exists()) {
									BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(dataFile));
									stream.write(data);
									stream.flush();
									stream.close();
								}
								else {
									dataJson = new String(data, "UTF-8");
								}
							}
							catch (Exception ex) {
								RFormUtil.logException("BaseActivity.runReport", ex);
								if (dataFile != null && dataFile.exists()) {
									dataFile.delete();
									dataFile = null;
								}
							}
							
							intent = new Intent(context, EnquiryActivity.class);
							intent.putExtra("Report_Code", element.getReportCode());
							// The file is used only when it holds at least one byte. Otherwise the
							// string is used, if there is one.
							if (dataFile != null && dataFile.exists() && dataFile.length() > 0L) {
								intent.putExtra("DATASET_JSON", dataFile);
							}
							else if (!RFormUtil.isEmpty(dataJson)) {
								intent.putExtra("DATASET_JSON", dataJson);
							}
						}
						else if (reportType.equalsIgnoreCase("FRM")) {
							// FRM reports need a web client URL in WebServiceUtil. When it is
							// empty, the configured URL picks the error: an empty one gives the
							// empty-URL alert, and any other value gives the invalid-URL alert
							// followed by that value.
							if (RFormUtil.isEmpty(WebServiceUtil.getInstance().getWebClientUrl())) {
								String webClientUrl;
								try {
									webClientUrl = AppConfig.getInstance().getWebClientUrl();
								}
								catch (Exception ex) {
									RFormUtil.logException("BaseActivity.runReport", ex);
									webClientUrl = null;
								}
								
								if (RFormUtil.isEmpty(webClientUrl)) {
									throw new Exception(getResources().getString(R.string.Alert_WebClient_URL_Empty));
								}
								throw new Exception(String.format("%s\r\n%s",
										getResources().getString(R.string.Alert_WebClient_URL_Invalid), webClientUrl));
							}
							
							intent = new Intent(context, ReportInScreen.class);
							intent.putExtra("Report_Code", element.getReportCode());
							intent.putExtra("LANGUAGE", AppConfig.getInstance().getLanguage());
							
							if (options != null && !options.isEmpty()) {
								// Options matching exactly the primary keys open a record, others prefill a parent record
								boolean primaryKeysOnly = false;
								for (ReportOptionsBean option : options) {
									String name = option.getName();
									if (options.size() != report.getPrimaryKeys().size()
											|| !report.getPrimaryKeys().contains(name)) {
										primaryKeysOnly = false;
										break;
									}
									primaryKeysOnly = true;
								}
								
								LinkedHashMap<String, String> primaryKeys;
								FormRecord parentRecord;
								if (primaryKeysOnly) {
									primaryKeys = new LinkedHashMap<>();
									parentRecord = null;
								}
								else {
									parentRecord = new FormRecord();
									primaryKeys = null;
								}
								
								for (ReportOptionsBean option : options) {
									String name = option.getName();
									String value = option.getValue1();
									if (!RFormUtil.isEmpty(name) && !RFormUtil.isEmpty(value)) {
										if (primaryKeysOnly) {
											primaryKeys.put(name, value);
										}
										else {
											parentRecord.setFieldValue(name, value);
										}
									}
								}
								
								if (primaryKeys != null && !primaryKeys.isEmpty()) {
									intent.putExtra("PRIMARY KEY", JsonHelper.getMapper().writeValueAsString(primaryKeys));
								}
								else if (parentRecord != null && !parentRecord.getFields().isEmpty()) {
									intent.putExtra("PARENT_RECORD", parentRecord);
								}
							}
						}
						else if (reportType.equalsIgnoreCase("URL")) {
							byte[] data = RFormUtil.generateReport(element.getReportCode(), reportType, options,
									"", report.getTimeout());
							if (data == null || data.length <= 0) {
								throw new Exception("Report cannot be generated");
							}
							
							String url = ParseManager.getInstance().extractMediaUrl(data);
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						}
						else {
							// Any other type is treated as a document. openDocument saves it,
							// opens it and hides the busy dialog itself, so no Intent is built and
							// the method returns.
							byte[] data = RFormUtil.generateReport(element.getReportCode(), reportType, options,
									optionString, report.getTimeout());
							if (data == null || data.length <= 0) {
								throw new Exception("Report cannot be generated");
							}
							
							openDocument(context, data, reportType);
							return;
						}
						break;
					}
					// Mode 1002 fetches by article code instead of generating. A null result
					// leaves the Intent null, but the status update below still runs.
					case 1002:
						if (reportType.equalsIgnoreCase("URL")) {
							byte[] data = WebServiceUtil.getInstance().getArticle(element.getArticalCode());
							if (data != null) {
								String url = ParseManager.getInstance().extractMediaUrl(data);
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							}
						}
						else if (reportType.equalsIgnoreCase("GRD") || reportType.equalsIgnoreCase("IMP")) {
							// GRD and IMP datasets arrive as a JSON node from
							// getFormOptionLookupOfflineArticle. They are handed over the same way
							// as generated data: a file when one exists, else a string.
							ObjectNode dataset = WebServiceUtil.getInstance().getFormOptionLookupOfflineArticle(element.getReportCode(),
									element.getArticalCode());
							if (dataset != null) {
								// Large datasets are passed as a file, otherwise as a string
								File dataFile = null;
								String dataJson = null;
								try {
									dataFile = RFormUtil.getTempDataFile();
									ObjectMapper mapper = JsonHelper.getMapper();
									if (dataFile != null && dataFile.exists()) {
										mapper.writeValue(dataFile, dataset);
									}
									else {
										dataJson = mapper.writeValueAsString(dataset);
									}
								}
								catch (Exception ex) {
									RFormUtil.logException("BaseActivity.runReport", ex);
									if (dataFile != null && dataFile.exists()) {
										dataFile.delete();
										dataFile = null;
									}
								}
								
								intent = new Intent(context, EnquiryActivity.class);
								intent.putExtra("Report_Code", element.getReportCode());
								if (dataFile != null && dataFile.exists() && dataFile.length() > 0L) {
									intent.putExtra("DATASET_JSON", dataFile);
								}
								else if (!RFormUtil.isEmpty(dataJson)) {
									intent.putExtra("DATASET_JSON", dataJson);
								}
							}
						}
						else if (reportType.equalsIgnoreCase("CHT")) {
							// CHT article bytes go as they are in the DATA extra, not as a
							// dataset.
							byte[] data = WebServiceUtil.getInstance().getArticle(element.getArticalCode());
							if (data != null) {
								intent = new Intent(context, EnquiryActivity.class);
								intent.putExtra("Report_Code", element.getReportCode());
								intent.putExtra("DATA", data);
							}
						}
						else {
							byte[] data = WebServiceUtil.getInstance().getArticle(element.getArticalCode());
							if (data != null) {
								openDocument(context, data, reportType);
							}
						}
						
						// Clear the article's status once it has been opened
						if (!RFormUtil.isEmpty(element.getStatus())
								&& WebServiceUtil.getInstance().updateArticleFileStatus(element.getArticalCode(), "")) {
							// The local status is cleared only when the server reports that the
							// update succeeded.
							element.setStatus("");
						}
						break;
					case 1004:
						// Mode 1004 skipped the cache and view-count step above. The whole element
						// is passed to MessageScreen.
						intent = new Intent(context, MessageScreen.class);
						intent.putExtra("REPORT_ELEMENT", element);
						
						// Clear the message's status once it has been opened
						if (!RFormUtil.isEmpty(element.getStatus())
								&& WebServiceUtil.getInstance().updateMessageStatus(element.getMsgId(), "")) {
							element.setStatus("");
						}
						break;
					default:
						return;
					}
				}
				catch (Exception ex) {
					// Errors are logged and shown. Both showException and the finally block hide
					// the busy dialog as well.
					RFormUtil.logException("BaseActivity.runReport", ex);
					hideBusyDialog();
					showException(ex);
				}
				finally {
					hideBusyDialog();
					
					if (intent != null) {
						// Copied to a final local so that the Runnable posted to the UI thread can
						// capture it.
						final Intent startIntent = intent;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								startActivity(startIntent);
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Loads preferences into the shared AppConfig and applies its language. Errors are only
	 * logged, so the locale already in use stays.
	 */
	private void loadConfiguration() {
		try {
			AppConfig.getInstance().loadFromPreferences(this);
			applyLocale();

			readDisplaySize();
		}
		catch (Exception ex) {
			RFormUtil.logException("BaseActivity.init", ex);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void readDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		try {
			super.onActivityResult(requestCode, resultCode, intent);
			if (activityResultListeners == null || activityResultListeners.isEmpty()) {
				return;
			}
			
			// A copy is walked, because listeners may remove themselves while they are called.
			for (ActivityResultListener listener: new ArrayList<>(activityResultListeners)) {
				// Each listener runs inside its own try, so a failing listener does not stop the
				// rest.
				try {
					listener.onActivityResult(requestCode, resultCode, intent);
				}
				catch (Exception ex) {
					RFormUtil.reportError("BaseActivity.onActivityResult", ex);
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onActivityResult", ex);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		try {
			// A copy is passed because adjustFontScale hands the configuration to
			// updateConfiguration.
			adjustFontScale(new Configuration(newConfig));
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onConfigurationChanged", ex);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The application object must be a ReportNowApplication. Otherwise this cast throws a
		// ClassCastException before anything else in the method runs.
		app = (ReportNowApplication)getApplicationContext();

		try {
			analytics = FirebaseReporter.initAnalytics(this);

			adjustFontScale(new Configuration(getResources().getConfiguration()));
		} catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onCreate", ex);
		}

		try {
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				// As in every lifecycle fan-out here, each listener call is wrapped on its own, so
				// one failure does not skip the others.
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onActivityCreated(savedInstanceState);
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onCreate", ex);
					}
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onCreate", ex);
		}

		// Autofill is turned off for every screen once it has been created.
		disableAutoFill();
	}

	@Override
	protected void onDestroy() {
		try {
			// Listeners hear onActivityDestroyed first. Only after that are all four lists emptied
			// and set to null, so any later add starts a fresh list.
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onActivityDestroyed();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onDestroy", ex);
					}
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onDestroy", ex);
		}
		
		try {
			if (lifecycleListeners != null) {
				while (!lifecycleListeners.isEmpty()) {
					lifecycleListeners.remove(0);
				}
				
				lifecycleListeners = null;
			}
			
			if (activityResultListeners != null) {
				while (!activityResultListeners.isEmpty()) {
					activityResultListeners.remove(0);
				}
				
				activityResultListeners = null;
			}
			
			if (permissionListeners != null) {
				while (!permissionListeners.isEmpty()) {
					permissionListeners.remove(0);
				}
				
				permissionListeners = null;
			}
			
			if (keyboardListeners != null) {
				while (!keyboardListeners.isEmpty()) {
					keyboardListeners.remove(0);
				}
				
				keyboardListeners = null;
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onDestroy", ex);

		}
		
		try {
			// Releases a wake lock left over from a busy dialog that was never hidden.
			this.releaseWakeLock();
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onDestroy", ex);
		}

		// Done before super.onDestroy, so the application does not keep pointing at a destroyed
		// screen.
		unregisterCurrentActivity();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		try {
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onLowMemory();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onLowMemory", ex);
					}
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onLowMemory", ex);
		}
	}	

	@Override
	protected void onPause() {
		paused = true;
		
		try {
			// Unregistered so that connectivity broadcasts stop while the screen is paused.
			// onResume registers the receiver again.
			if (connectivityReceiver != null) {
				this.unregisterReceiver(connectivityReceiver);
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onPause", ex);
		}
		
		try {
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onActivityPaused();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onPause", ex);
					}
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onPause", ex);
		}
		
		// Clearing on pause lets the next screen mark itself current in its onStart or onResume
		// without this screen resetting it later.
		unregisterCurrentActivity();

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			
			// storage permission request
			if (requestCode == 9005) {
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					loadConfiguration();
				}
				else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					loadConfiguration();
				}
				else {
					// permission denied
					finish();
				}
			}
			
			try {
				if (permissionListeners == null || permissionListeners.isEmpty()) {
					return;
				}
				
				// Permission listeners get every result, including the storage request handled
				// above. A copy is walked, because listeners may remove themselves while they are
				// called.
				for (PermissionResultListener listener: new ArrayList<>(permissionListeners)) {
					try {
						listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onRequestPermissionsResult", ex);
					}
				}
			}
			catch (Exception ex) {
				RFormUtil.reportError("BaseActivity.onRequestPermissionsResult", ex);
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onRequestPermissionsResult", ex);
		}
	}

	@Override
	protected void onResume() {

		try {
			super.onResume();

			paused = false;
			// The screen becomes the current activity before anything else, so the session check
			// and its dialogs run against it.
			app.setCurrentActivity(this);

			// Configuration loads right away only when storage permission is already granted.
			// Otherwise request 9005 is made, and loading waits for onRequestPermissionsResult,
			// which finishes the screen if permission is denied.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				loadConfiguration();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						9005);
			}

			if (lastOnlineState == null) {
				// Records the first online state before the receiver is registered, so the first
				// broadcast counts only a real change.
				lastOnlineState = RFormUtil.isOnlineAvailable();
			}

			// AppEntrance is skipped here. Every other screen delivers onActivityResumed to listeners only
			// after the session check returns, so if no check finishes, listeners never see the
			// resume.
			if (!(this instanceof AppEntrance)) {
				checkSession(new SessionCallback() {

					@Override
					public void onResult(String sessionId) {

						if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
							for (LifecycleListener listener : lifecycleListeners) {
								listener.onActivityResumed();
							}
						}
					}
				});
			}

			// Subclass overrides run here right away, and again when the session check started
			// above ends.
			onSessionEnd();
		} catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onResume", ex);
		}

		try {
			// Unregisters an existing receiver before registering it again, so a second
			// registration does not pile onto the first. The failure thrown when it was not
			// registered is reported and ignored.
			if (connectivityReceiver == null) {
				connectivityReceiver = new ConnectivityReceiver();
			}
			else {
				try {
					this.unregisterReceiver(connectivityReceiver);
				}
				catch (Exception ex) {
					RFormUtil.reportError("BaseActivity.onResume", ex);
				}
			}
			
			// The receiver is registered at run time for CONNECTIVITY_ACTION, so it only gets
			// broadcasts between onResume and onPause.
			this.registerReceiver(connectivityReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onResume", ex);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onActivitySaveInstanceState(outState);
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onSaveInstanceState", ex);
					}
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onSaveInstanceState", ex);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// the app's return from the background (ON_START) looks for this screen before onResume
		app.setCurrentActivity(this);
		
		try {
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onActivityStarted();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onStart", ex);
					}
				}
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onStart", ex);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		try {
			if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
				for (LifecycleListener listener: lifecycleListeners) {
					try {
						listener.onActivityStopped();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.onStop", ex);
					}
				}			
			}
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.onStop", ex);
		}
	}
	
	public void addLifecycleListener(LifecycleListener listener) {
		if (lifecycleListeners == null) {
			lifecycleListeners = new ArrayList<>();
		}
		
		// Adding a listener that is already there does nothing. After onDestroy, the next add
		// creates a new list.
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}
	
	public void removeLifecycleListener(LifecycleListener listener) {
		if (lifecycleListeners == null) {
			return;
		}
		
		// Removing a listener that is not in the list, or before any add, does nothing.
		if (lifecycleListeners.contains(listener)) {
			lifecycleListeners.remove(listener);
		}
	}
	
	public void addActivityResultListener(ActivityResultListener listener) {
		if (activityResultListeners == null) {
			activityResultListeners = new ArrayList<>();
		}
		
		if (!activityResultListeners.contains(listener)) {
			activityResultListeners.add(listener);
		}
	}
	
	public void removeActivityResultListener(ActivityResultListener listener) {
		if (activityResultListeners == null) {
			return;
		}
		
		if (activityResultListeners.contains(listener)) {
			activityResultListeners.remove(listener);
		}
	}
	
	public void addKeyboardListener(SoftKeyboardListener listener) {
		if (keyboardListeners == null) {
			keyboardListeners = new ArrayList<>();
		}
		
		if (!keyboardListeners.contains(listener)) {
			keyboardListeners.add(listener);
		}
		
		// The first keyboard listener attaches layoutListener to the window's decor view. It stays
		// attached until removeKeyboardListener empties the list.
		if (!layoutListening) {
			decorView = getWindow().getDecorView();
	        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	        layoutListening = true;
		}
	}
	
	public void removeKeyboardListener(SoftKeyboardListener listener) {
		if (keyboardListeners != null && keyboardListeners.contains(listener)) {
			keyboardListeners.remove(listener);
		}
		
		// The layout listener is detached and the view reference dropped only when the last
		// keyboard listener is removed.
		if (layoutListening && keyboardListeners.isEmpty()) {
			if (decorView != null) {
				decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				decorView = null;
			}
			
			layoutListening = false;
		}
	}
	
	public void addPermissionListener(PermissionResultListener listener) {
		if (permissionListeners == null) {
			permissionListeners = new ArrayList<>();
		}
		
		if (!permissionListeners.contains(listener)) {
			permissionListeners.add(listener);
		}
	}
	
	public void removePermissionListener(PermissionResultListener listener) {
		if (permissionListeners == null) {
			return;
		}
		
		if (permissionListeners.contains(listener)) {
			permissionListeners.remove(listener);
		}
	}

	protected void confirmQuit() {
		// Once the user confirms, the server session is deactivated if online. The task is then
		// removed on API 21 and above, or the affinity finished on older versions. Failures in
		// either step are only logged.
		DensityUtil.showConfirmDialog(this, R.string.Alert_Exit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (RFormUtil.isOnlineAvailable()) {
						WebServiceUtil.getInstance().deactivateSession();
					}
				}
				catch (Exception ex) {
					RFormUtil.logException("BaseActivity.quitApp", ex);
				}
				
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        finishAndRemoveTask();
                    }
                    else {
                        finishAffinity();
                    }
                }
                catch (Exception ex) {
                	RFormUtil.logException("BaseActivity.quitApp", ex);
                }
			}
		});
	}
	
	/**
	 * Creates a dim-screen wake lock with ON_AFTER_RELEASE and acquires it on the UI thread.
	 * ON_AFTER_RELEASE keeps the screen on for a short while after release. Until releaseWakeLock
	 * runs, later calls return at once.
	 */
	public void acquireWakeLock() {
		if (wakeLock != null) {
			return;
		}
		
		try {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
						
						wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
								PowerManager.ON_AFTER_RELEASE,
								getResources().getString(R.string.reportNOW));
						try {
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
						catch (Exception ex) {
							RFormUtil.reportError("BaseActivity.acquireWakeLock", ex);
						}
						
						wakeLock.acquire();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.acquireWakeLock", ex);
					}
				}
			});
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.acquireWakeLock", ex);
		}
	}
	
	/**
	 * Releases on the UI thread. The field is set to null even if release throws, so the next
	 * acquire creates a new lock.
	 */
	public void releaseWakeLock() {
		if (wakeLock == null) {
			return;
		}
		
		try {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						wakeLock.release();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.releaseWakeLock", ex);
					}
					finally {
						wakeLock = null;
					}
				}
			});
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.releaseWakeLock", ex);
		}
	}
	
	public void hideBusyDialog() {
		try {
			// Clears busy at once. The UI thread then runs the hide task immediately and again at
			// 200, 1000 and 2000 ms. Each run schedules a check 500 ms later, so a hide called at
			// time 0 checks at 500, 700, 1500 and 2500 ms. Every check does nothing if busy has
			// been set again meanwhile.
			setBusy(false);
			
			final Runnable hideTask = new Runnable() {
				
				@Override
				public void run() {
					try {
						new Handler().postDelayed(new Runnable() {
				            @Override
				            public void run() {
				            	try {
				            		if (isBusy()) {
				            			return;
				            		}
				            		
				                	// Sets the orientation back to SCREEN_ORIENTATION_SENSOR and
				                	// releases the wake lock taken by showBusyDialog.
				                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				                    releaseWakeLock();
				                    
				                	// The dialog is dismissed but kept, so the next show reuses
				                	// it, still with the message set when it was first created.
				                	if (busyDialog != null) {
				                		busyDialog.dismiss();
				                	}
				                }
				            	catch (Exception ex) {
				            		RFormUtil.reportError("BaseActivity.hideBusyAlert", ex);
				            	}
				            }
				        }, 500);
					}
		            catch (Exception ex) {
		            	RFormUtil.reportError("BaseActivity.hideBusyAlert", ex);
		            }
				}
			};
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (isBusy()) {
						return;
					}
					
					hideTask.run();
					
					Handler hd = new Handler();
					hd.postDelayed(hideTask, 200);
					hd.postDelayed(hideTask, 1000);
					hd.postDelayed(hideTask, 2000);
				}
			});		
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.hideBusyAlert", ex);
		}
	}
	
	public void showBusy() {

		showBusyDialog(-1);
    }
	
	public void showBusyDialog(final int messageId) {
		
		try {
			// Sets busy, then on the UI thread sets the orientation to SCREEN_ORIENTATION_SENSOR
			// and takes a wake lock. 500 ms later, if still busy, it creates the dialog once and
			// shows it, unless the screen is paused. A message id of 0 or less uses the connecting
			// text.
			setBusy(true);

			final Runnable showTask = new Runnable() {
				@Override
				public void run() {
		            try {
		            	if (isBusy()) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		            		acquireWakeLock();
		            		
		            		new Handler().postDelayed(new Runnable() {	
					            @Override
					            public void run() {
				            		try {
					                	if (isBusy() && busyDialog == null) {
					        				busyDialog = new ProgressDialog(BaseActivity.this);
					        			
					        				busyDialog.setTitle(getResources().getString(R.string.Alert_Wait));
					        				busyDialog.setMessage(getResources().getString(messageId <= 0 ? R.string.Alert_Connecting : messageId));
					        				busyDialog.setCancelable(false);
					        				busyDialog.setIndeterminate(false);
					                	} 
					                	// If hideBusyDialog ran during the 500 ms wait, busy is
					                	// false, and a dialog that is showing is dismissed
					                	// instead.
					                	if (isBusy() && busyDialog != null && !paused) {
					        				busyDialog.show();
					                	}
					                	else if (!isBusy() && busyDialog != null && busyDialog.isShowing()) {
					        				busyDialog.dismiss();
					                	}
				            		}
				            		catch (Exception ex) {
				            			RFormUtil.reportError("BaseActivity.showBusyAlert", ex);
				            		}
					            }
					        }, 500);
		            	}
		            	else if (busyDialog != null && busyDialog.isShowing()) {
	        				busyDialog.dismiss();
		            	}
		            }
		            catch (Exception ex) {
		            	RFormUtil.reportError("BaseActivity.showBusyAlert", ex);
		            }
				}
			};

			runOnUiThread(showTask);
		}
		catch (Exception ex) {
			RFormUtil.reportError("BaseActivity.showBusyAlert", ex);
		}
    }
	
	public void showConfirm(String message, DialogInterface.OnClickListener onOkListener, 
			DialogInterface.OnClickListener onCancelListener) {
		
		// The OK and cancel labels come from resources. onOkListener goes to the positive button
		// and onCancelListener to the negative one.
		showConfirmation(getResources().getString(R.string.Alert_Confirm), message, 
				getResources().getString(R.string.ok), 
				getResources().getString(R.string.cancel), onOkListener, onCancelListener);
	}
	
	public void showConfirmation(final String title, final String message, final String okText, final String cancelText,
			final DialogInterface.OnClickListener onOkListener, final DialogInterface.OnClickListener onCancelListener) {
		try {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						createDialogWithTwoButtons(title, message, okText, onOkListener, cancelText, onCancelListener).show();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.showConfirmation", ex);
					}
				}
			});
		}
		catch (Exception ex) {
			RFormUtil.logException("BaseActivity.showConfirmation", ex);
		}
	}
	
	public void showErrorResource(int messageResId) {
		showErrorMessage(messageResId > 0 ? getResources().getString(messageResId) : null);
	}
	
	public void showException(Exception ex) {
		// Hides the busy dialog first. A null exception only does that and shows nothing.
		hideBusyDialog();

		if (ex != null) {
			String errMsg = ex.getMessage();
			if (errMsg != null) {
				// Keeps only the text after the last "Exception:", provided that marker is not at
				// the very start and is followed by at least one character. A null message shows
				// the exception's class name instead. For example, "java.io.IOException: timeout"
				// shows "timeout".
				int index = errMsg.lastIndexOf("Exception:");
				if (index > 0 && errMsg.length() > (index + 10)) {
					errMsg = errMsg.substring(index + 10).trim();
				}
			}
			else {
				errMsg = ex.getClass().getSimpleName();
			}

			showErrorMessage(errMsg);
		}
	}
	
	public void showErrorMessage(final String message) {
		showErrorWithListener(message, null);
	}
	
	public void showErrorWithListener(final String message, final DialogInterface.OnClickListener listener) {
		showErrorDialog(getResources().getString(R.string.Alert_Error), message, listener);
	}
	
	public void showErrorDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		try {
			// Hides the busy dialog before showing the error, so the spinner is not left behind
			// the dialog.
			hideBusyDialog();

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// An empty message shows nothing at all.
						if (RFormUtil.isEmpty(message)) {
							return;
						}
						
						String displayMsg = message;
						if (displayMsg.toLowerCase().contains("exception: ")) {
							
							// Shows the text after the first "exception: ", in any case. For
							// example, "Error: java.lang.Exception: Bad input" shows "Bad input".
							// The duplicate check below still compares the full message.
							displayMsg = message.substring(message.toLowerCase().indexOf("exception: ") + 11);
                        }

                        // Skip when the same dialog is already showing
                        if (listener == null && dialogMessage != null
                                && ((dialogTitle == null && title == null)
                                || (dialogTitle != null && dialogTitle.equals(title) && dialogMessage.equals(message)))) {
                            // When both titles are null, any dialog already on screen blocks this
                            // one, whatever its message. A dialog that has a listener is always
                            // shown.
                            return;
                        }

                        createDialogWithButton(title, displayMsg,
                                getResources().getString(R.string.ok), listener).show();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.showError", ex);
					}
				}
			});
		}
		catch (Exception ex) {
			RFormUtil.logException("BaseActivity.showError", ex);
		}
	}
	
	public void showMessageResId(int messageResId) {
		showMessageResIds(0, messageResId);
	}
	
	public void showMessageResIds(int titleResId, int messageResId) {
		// A resource id of 0 or less gives a null title or message, which buildDialog leaves out.
		showMessage(titleResId > 0 ? getResources().getString(titleResId) : null, 
				messageResId > 0 ? getResources().getString(messageResId) : null);
	}
	
	public void showMessage(final String title, final String message) {
		showMessageDialog(title, message, null);
	}
	
	public void showMessageDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		try {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						// Skip when the same dialog is already showing
						if (listener == null && dialogMessage != null
								&& ((dialogTitle == null && title == null)
								|| (dialogTitle != null && dialogTitle.equals(title) && dialogMessage.equals(message)))) {
							return;
						}
						
						createDialogWithButton(title, message, 
								getResources().getString(R.string.ok), listener).show();
					}
					catch (Exception ex) {
						RFormUtil.reportError("BaseActivity.showMessage", ex);
					}
				}
			});
		}
		catch (Exception ex) {
			RFormUtil.logException("BaseActivity.showMessage", ex);
		}
	}

	public void showNetworkUnusable() {
		showMessageResId(R.string.Alert_NetworkUnusabkle);
	}
	
	protected void applyLocale() {

        String lang;
        // Maps the configured language number to a locale tag: 0 is en, 1 is zh_TW, 2 is zh_CN, 3
        // is es, and anything else is "default".
        if (AppConfig.getInstance().getLanguage() == 0) {
            lang = "en";
        } else if (AppConfig.getInstance().getLanguage() == 1) {
            lang = "zh_TW";
        } else if (AppConfig.getInstance().getLanguage() == 2) {
            lang = "zh_CN";
        } else if  (AppConfig.getInstance().getLanguage() == 3) {
            lang = "es";
        } else {
            lang = "default";
        }

        Resources resources = getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        String country = null;
        if(lang.contains("_")) {
            // A tag with an underscore splits into language and country. For example, zh_TW gives
            // language zh and country TW, while es stays a language-only locale.
            country = lang.substring(3);
        }
        conf.locale = country == null ? new Locale(lang) : new Locale(lang.substring(0, 2), country);

        resources.updateConfiguration(conf, dm);
    }
	
	public void checkSession(final SessionCallback callback) {
		// Always non-silent, so errors and version and passcode alerts are shown.
		doCheckSession(callback, false);
	}
	
	public void doCheckSession(final SessionCallback callback, final boolean silent) {
		// A concurrent call posts itself to the main looper every 20 ms until the running check
		// clears the flag. The retry goes through checkSession, so a silent request becomes a
		// non-silent one.
		if (sessionChecking) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkSession(callback);
				}
			}, 20);
			
			return;
		}
		
		sessionChecking = true;

		final AppConfig config = AppConfig.getInstance();
		// Reloads preferences into the shared config before the check, so the fields compared and
		// saved below start from what is stored.
		config.loadFromPreferences(this);

		// The previous user id is captured before the check so that a change can be detected
		// afterwards. An empty id turns that comparison off.
		final String origUserId = !RFormUtil.isEmpty(lastUserId) ? new String(lastUserId) : null;
		RFormUtil.checkServerSession(new RFormUtil.BooleanCallback() {
			
			@Override
			public void onError(Exception ex) {
				// On failure, the error is shown unless the check is silent, and the callback gets
				// an empty session id. The guard is then cleared so waiting retries can go on.
				if (!silent) {
					showException(ex);
				}
				if (callback != null) {
					callback.onResult("");
				}
				
				onSessionEnd();
				sessionChecking = false;
			}
			
			@Override
			public void onResult(boolean alive) {
				try {
					if (alive) {
						// Perform session verification tasks
						if (!sessionVerified) {
							try {
								config.setSysGen(WebServiceUtil.getInstance().getSysGen());
								if (config.getSysGen() != null) {
									JsonNode userInfo = WebServiceUtil.getInstance().getUserInfo();
									if (userInfo != null) {
										config.setUserId(JsonHelper.getText(userInfo, "UserID"));
										config.setUserEmail(JsonHelper.getText(userInfo, "Email"));
										config.saveAppConfig(BaseActivity.this);
									}
								}

								sessionVerified = true;
							}
							catch (Exception ex) {
								RFormUtil.logException("BaseActivity.verifySession", ex);
							}
						}

						try {
							// versionChecked is set before the checks run, so a failure in them
							// never causes a second attempt.
							if (!versionChecked && !silent) {
								versionChecked = true;

								try {
									final String reportNowVersion = WebServiceUtil.getInstance().getMinimumClientVersion();
									// When the server's minimum version is above the installed
									// one, an error dialog opens the store page on click and then
									// ends the process.
									if (!RFormUtil.isEmpty(reportNowVersion) && 
											!RFormUtil.isVersionAtLeast(
													AppConfig.getInstance().getApplicationVersion(), reportNowVersion)) {

										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												showErrorWithListener(String.format("The version you are using is outdated, please upgrade to v%s or later", 
														reportNowVersion), new DialogInterface.OnClickListener() {
															
															@Override
															public void onClick(DialogInterface dialog, int which) {
																try {
																	String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
																	try {
																	    // The market scheme is tried first. If no app
																	    // handles it, a chooser for the web store page is
																	    // shown instead.
																	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
																	} catch (ActivityNotFoundException anfe) {
																		startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, 
																		    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)), null));
																	}
																}
																catch (Exception ex) {
																	RFormUtil.logException("BaseActivity.verifySession", ex);
																}
																finally {
																	try {
																		// These calls are in finally, so the process ends
																		// even when no store page could be opened.
																		moveTaskToBack(true);
																		android.os.Process.killProcess(android.os.Process.myPid());
																		System.exit(1);
																	}
																	catch (Exception e) {
																		// Nothing to do
																	}
																}

															}
														});
											}
										});
									}
								}
								catch (Exception ex) {
									RFormUtil.logException("BaseActivity.verifySession", ex);
								}

								try {
									String webClientVersion = AppConfig.getInstance().getWebClientVersion();
									// A web client version below the fixed minimum shows an error
									// whose only action ends the process.
									if (!RFormUtil.isEmpty(webClientVersion) && 
											!RFormUtil.isVersionAtLeast(webClientVersion, "1.0.0.20150126")) {

										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												showErrorWithListener("Web client version is outdated, please contact technical support for upgrade", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															moveTaskToBack(true);
															android.os.Process.killProcess(android.os.Process.myPid());
															System.exit(1);
														}
														catch (Exception e) {
															// Nothing to do
														}
													}
												});
											}
										});
									}
								}
								catch (Exception ex) {
									RFormUtil.logException("BaseActivity.verifySession", ex);
								}
							}
						}
						catch (Exception ex) {
							RFormUtil.logException("BaseActivity.verifySession", ex);
						}

						// Analytics is set up again after each live check, and the user id is
						// stored for the next comparison.
						analytics = FirebaseReporter.initAnalytics(BaseActivity.this);
						lastUserId = config.getUserId() != null ? new String(config.getUserId()) : null;

						// Restart the app when the user has changed
						if (!RFormUtil.isEmpty(origUserId) && !RFormUtil.isEmpty(config.getUserId()) &&
								!origUserId.equalsIgnoreCase(config.getUserId()) && !(BaseActivity.this instanceof AppEntrance)) {

							// Clearing sessionVerified makes the next check fetch the new user's
							// details. The comparison ignores case, so "a1" followed by "A1" does
							// not count as a switch, and AppEntrance itself is never restarted
							// here.
							sessionVerified = false;
							RFormUtil.refreshAppSettings();

							Intent intent = new Intent(BaseActivity.this, AppEntrance.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

							finish();
						}

						// The passcode alert appears only on non-silent checks that found a live
						// session.
						if (config.isPasscodeMissing() && !silent) {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									DensityUtil.showAlert(BaseActivity.this,
											R.string.Alert_passcodeRequested, null, false);
								}
							});
						}
					}

					if (callback != null) {
						// The callback gets WebServiceUtil's current session id whether or not the
						// session was alive.
						callback.onResult(WebServiceUtil.getInstance().getSessionId());
					}
				}
				finally {
					// In finally, so onSessionEnd runs and the guard is reset even when the
					// callback throws. Otherwise waiting retries would loop forever.
					onSessionEnd();
					sessionChecking = false;
				}
			}
		});
	}

	/**
	 * Empty hook for subclasses. It is called on every resume, and again each time a session check
	 * ends, whether it succeeded or failed.
	 */
	protected void onSessionEnd() {
		
	}

	/**
	 * Called by the connectivity receiver when the online state changes; screens override it.
	 */
	protected void onNetworkConnectionChanged() {
		
	}
	
	protected AlertDialog createDialogWithButton(final String title,
			final String message, String buttonText, DialogInterface.OnClickListener listener) {
		
		// Leaves out the negative button by passing null text.
		return createDialogWithTwoButtons(title, message, buttonText, listener, null, null);
	}
	
	protected AlertDialog createDialogWithTwoButtons(final String title,
			final String message, String buttonText, DialogInterface.OnClickListener listener,
			String buttonText1, DialogInterface.OnClickListener listener1) {
		
		return buildDialog(title, message, buttonText, listener, buttonText1, listener1, null, null);
	}
	
	protected AlertDialog buildDialog(final String title,
			final String message, String buttonText, DialogInterface.OnClickListener listener,
			String buttonText1, DialogInterface.OnClickListener listener1, String buttonText2,
			DialogInterface.OnClickListener listener2) {
		
		// Builds a dialog that cannot be cancelled, with up to three buttons. Each button is added
		// only when its text is not empty.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		if (title != null) {
			builder.setTitle(title);	
		}
		if ( message != null) {
			builder.setMessage(message);	
		}
		
		if (!RFormUtil.isEmpty(buttonText)) {
			builder.setPositiveButton(buttonText, listener);	
		}
		
		if (!RFormUtil.isEmpty(buttonText1)) {
			builder.setNegativeButton(buttonText1, listener1);
		}
		if (!RFormUtil.isEmpty(buttonText2)) {
			builder.setNeutralButton(buttonText2, listener2);
		}

		AlertDialog dialog = builder.create();
		// The title and message are recorded only when the dialog is actually shown. A dialog that
		// is built but never shown does not block later ones.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				dialogTitle = title;
				dialogMessage = message;
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogTitle = null;
				dialogMessage = null;
			}
		});
		
		return dialog;
	}

	/**
	 * Reacts only when the online state actually changes. Losing the network disconnects the
	 * service on a background thread. Coming back online without a session first runs a session
	 * check and then the background sync. Otherwise the sync starts right away, and it does
	 * nothing without a network. The screen is then told through onNetworkConnectionChanged.
	 */
	class ConnectivityReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares with the stored state, so broadcasts that bring no change in online state
			// do nothing.
			if (lastOnlineState == null || lastOnlineState.booleanValue() != RFormUtil.isOnlineAvailable()) {
				lastOnlineState = RFormUtil.isOnlineAvailable();
				
				// Disconnects only when no network exists at all. It runs on a maximum-priority
				// thread so that onReceive returns at once.
				if (!RFormUtil.isNetworkAvailable()) {
					Thread tDisconnect = new Thread(new Runnable() {
						@Override
						public void run() {
							WebServiceUtil.getInstance().destroyClient();
						}
					});
					tDisconnect.setPriority(10);
					tDisconnect.start();
				}
				
				// Re-establish the session first when coming back online without one
				if (RFormUtil.isOnlineAvailable() && RFormUtil.isEmpty(WebServiceUtil.getInstance().getSessionId())) {
					checkSession(new SessionCallback() {
						
						@Override
						public void onResult(String sessionId) {
							startBackgroundSync();
						}
					});
				}
				else {
					startBackgroundSync();
				}

				// Subclasses hear about the change once the sync or the session check has been
				// started, not after it has finished.
				onNetworkConnectionChanged();
			}
		}
	}

}
