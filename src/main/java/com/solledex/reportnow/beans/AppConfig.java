package com.solledex.reportnow.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.solledex.rForm.realm.ProfileEntity;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.FileUtil;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The AppConfig class containing setting about application configuration
 *
 */

public class AppConfig {
	
	private static AppConfig 		config;
	private SysGen 					sysGen;

	private String 					deviceId = "";
	private String 					deviceName = "";
	private String 					deviceToken = "";
	private String 					serviceURL = "";
	private String 					hostName = "";
	private String 					passcode = "";
	private String 					realmKey = "";
	private boolean 				isRegistered;
	private int 					theme;
	private int 					language, offlineMode;
	private String 					mainFormReportCode = "";
	private String 					companyName = "";
	private int 					timeout;
	private String 					sessionId = "", userId = "", userEmail = "", syncDate = "";
	private String 					mReportFolder, mTempFolder;
	/**
	 * SimpleDateFormat is not thread-safe, and these instances are shared through the singleton
	 * and returned directly by getDateFormat. Despite its name, ISO8601DATEFORMAT puts a space,
	 * not "T", between the date and the time.
	 */
	private SimpleDateFormat 		ISO8601DATEFORMAT_Z = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
	private SimpleDateFormat 		ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
	private SimpleDateFormat 		DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private String 					systemVersion = "";
	private String 					webClientVersion = "";
	private String 					webClientUrl = "";
	private boolean disableOfflineDataDownload;
	private boolean enableRTagScanning;
	private boolean enableRTagNotificationWhenInRange;

	//Configuration file name
	private static final String APP_CONFIG = "AppConfig";
	private static final String DEVICE_ID = "DeviceId";
	private static final String DEVICE_NAME = "DeviceName";
	private static final String DEVICE_TOKEN = "DeviceToken";
	private static final String SERVER_URL = "ServerUrl";
	private static final String PASSCODE = "LockCode";
	private static final String IS_REGISTER = "IsRegister";
	private static final String THEME = "Theme";
	private static final String LANGUAGE = "Language";
	private static final String TIME_OUT = "Timeout";
	private static final String SESSION_ID = "Session_Id";
	private static final String USER_ID = "User_Id";
	private static final String USER_EMAIL = "User_Email";
	private static final String SYNC_DATE = "Sync_Date";
	private static final String OFFLINE_MODE = "Offline_Mode";
	private static final String MAIN_FORM_REPORT_CODE = "Main_Form_Report_Code";
	private static final String REALM_KEY = "Realm_Key";
	private static final String COMPANY_NAME = "Company_Name";
	private static final String SYSTEM_VERSION = "System_Version";
	private static final String WEB_CLIENT_VERSION = "Web_Client_Version";
	private static final String WEB_CLIENT_URL = "Web_Client_Url";
	private static final String FONT = "Font";
	private static final String TITLE_STATE = "TitleState";
	private static final String REPORT_ICON_STATE = "ReportIconState";
	private static final String DISABLE_OFFLINE_DATA_DOWNLOAD = "OfflineDataDownloadDisabled";
	private static final String SCAN_RTAG_IN_BACKGROUND = "ScanRTagInBackground";
	private static final String NOTIFY_WHEN_RTAG_IN_RANGE = "NotifyWhenRTagInRange";

	
	
	/**
	 * The AppConfig constructor
	 *
	 */
	private AppConfig(){}

	/**
	 * The clear method to initialize values and clear cached value of variable
	 * 
	 * @param context Application content
	 */
	private void clear(Context context){
		// Each device lookup has its own try block so that a failure reading the ID does not skip
		// the name lookup or the resetting of defaults below.
		try{
			try {
				String androidId = Settings.Secure.getString(
						context.getContentResolver(), 
						Settings.Secure.ANDROID_ID).toUpperCase();

				// The Android ID is preferred. The Wi-Fi MAC is only a fallback, and on newer
				// platforms it reports the fixed "02:00:00:00:00:00", which is rejected here.
				if(androidId.trim().length() > 0) {
					deviceId = androidId;
				} else {
					WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					WifiInfo wi = wm.getConnectionInfo(); 
					// The MAC address is read several times and could change between reads; the
					// trimmed check is applied, but the value actually stored is the untrimmed one
					// with its colons removed.
					if((wi.getMacAddress() != null) && (wi.getMacAddress().trim().length() != 0) && !wi.getMacAddress().trim().equals("02:00:00:00:00:00")){
						String macAddress = wi.getMacAddress().replace(":", "").toUpperCase();
						if(macAddress.length() > 0){
							deviceId = macAddress;
						}
					}
				}

			} catch (Exception e) {
				RFormUtil.logException("AppConfig.clear", e);
			} finally {
				// This runs even after an exception, so deviceId is never left empty. Note that
				// the field keeps its previous value if neither source yields one, so this filler
				// applies only when that earlier value was empty.
				if ((deviceId == null) || (deviceId.length() == 0)){
					deviceId = "000000000000000";
				}
			}

			try {
				String myDevice = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
				if(myDevice == null || myDevice.length() == 0){
					myDevice = "Android";
				}
				deviceName = myDevice;
			} catch (Exception e) {
				RFormUtil.logException("AppConfig.clear", e);
			}
			// This resets the URL and, through setServiceURL, the host name too. init() may
			// override both afterwards.
			setServiceURL(WebServiceUtil.DEMO_SERVICE_URL);
			passcode = "";
			isRegistered = false;
			theme = 0;
			language = 0;
			offlineMode = 0;
			timeout = 20;
			sessionId = "";
			userId = "";
			userEmail = "";
			syncDate = "";
			companyName = "";
		}catch(Exception e){
			RFormUtil.logException("AppConfig.clear", e);
		}
	}
	
	/**
	 * The getInstance method - singleton method to instantiate a single static instance of AppConfig class
	 * 
	 * @return Static instance of AppConfig class
	 */
	public static AppConfig getInstance() {
		// This lazy creation has no locking. Calls from several threads at once can build and load
		// more than one instance. The first access loads only; nothing is written back to the
		// store.
		if(config == null){
			config = new AppConfig();
			config.loadFromPreferences(ReportNowApplication.getAppContext());
		}
		return config;
	}
	
	
	/**
	 * The ToString method to get property information
	 * 
	 * @return String containing property information of application
	 */
	public String ToString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("Server Url:").append(serviceURL).append("  ").append("Device ID:").append(deviceId).append("  ").append(
				"Passcode").append(passcode).append("  ").append("Device Name:").append(deviceName).append("  ").append(
				"Theme:").append(theme).append("  ").append(
				"Language:").append(language).append("  ").append(
				"Font:").append("  ").append(
				"Register:").append(isRegistered);
		
		return buffer.toString();
	}
	/**
	 * The createDataFolder method to create and look for data folder
	 * 
	 * @param context Application context
	 */
	public void createDataFolder(Context context){
		try{
			// Everything in Temp except ".nomedia" and the "Offline" entry is deleted on each
			// call, so the temp folder must not hold data that has to survive this call.
			File tmpFolder = new File(context.getFilesDir().getAbsolutePath() + "/Temp");
			if(!tmpFolder.exists()){
				tmpFolder.mkdirs();
			}
			// The folder is checked again because mkdirs can fail. The folder path is stored only
			// when the directory really exists, and it always ends with "/".
			if(tmpFolder.exists()){
				mTempFolder = tmpFolder.getAbsolutePath() + "/";
				
				File[] files = tmpFolder.listFiles();
				if (files != null) {
					for (File tempFile : files) {
						if(!tempFile.getName().equalsIgnoreCase(".nomedia") && !tempFile.getName().equalsIgnoreCase("Offline"))
							FileUtil.deleteRecursively(tempFile);
					}
				}
				File tempFile = new File(mTempFolder + ".nomedia");
				if(!tempFile.exists()){
					tempFile.createNewFile();
				}
			}
			
			// getExternalFilesDir can return null when shared storage is unavailable. The
			// resulting exception is caught below, which leaves mReportFolder at its previous
			// value, possibly null.
			tmpFolder = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Reports");
			if(!tmpFolder.exists()){
				tmpFolder.mkdirs();
			}
			if(tmpFolder.exists()){
				mReportFolder = tmpFolder.getAbsolutePath() + "/";
				
				File[] files = tmpFolder.listFiles();
				if (files != null) {
					for (File tempFile : files) {
						// All previously generated reports are deleted. Only the ".nomedia" marker
						// is kept, which keeps these files out of media scans.
						if(!tempFile.getName().equalsIgnoreCase(".nomedia")){
							FileUtil.deleteRecursively(tempFile);
						}
					}
				}
				
				File tempFile = new File(mReportFolder + ".nomedia");
				if(!tempFile.exists()){
					tempFile.createNewFile();
				}
			}
		}catch(Exception e){
			RFormUtil.logException("AppConfig.createDataFolder", e);
		}
	}

	/**
	 * The getApplicationVersion method to get the application version
	 * 
	 * @return The application version
	 */
	public String getApplicationVersion(){
		String versionName;
		try {
			Context context = ReportNowApplication.getAppContext();
			// A missing versionName, or any lookup failure, yields an empty or null string. The
			// version checks above treat that as older than any required version.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;

		} catch (Exception e) {
			e.printStackTrace();
			versionName = "";
		}

		return versionName;
	}
	/**
	 * @return the companyName
	 */
	public String getCompanyName() {
		return companyName;
	}
	/**
	 * The getDateFormat method to get the date format
	 * 
	 * @return The date format
	 */
	public SimpleDateFormat getDateFormat() {
		return ISO8601DATEFORMAT;
	}

	/**
	 * The getDeviceId method to get the device ID
	 * 
	 * @return The device ID
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * The getDeviceName method to get the device name
	 * 
	 * @return The device name
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * The getDeviceToken method to get the device token
	 * 
	 * @return The device token in string format
	 */
	public String getDeviceToken() {
		return deviceToken;
	}


	/**
	 * The getDisableOfflineDataDownload method to get whether offline data
	 * download is disabled
	 * 
	 * @return True if offline data download is disabled, false otherwise
	 */
	public boolean getDisableOfflineDataDownload() {
		return disableOfflineDataDownload;
	}


	public String getHostName() {
		return hostName;
	}

	/**
	 * @return the language
	 */
	public int getLanguage() {
		return language;
	}


	/**
	 * @return the mainFormReportCode
	 */
	public String getMainFormReportCode() {
		return mainFormReportCode;
	}

	/**
	 * @return the offlineMode
	 */
	public int getOfflineMode() {
		return offlineMode;
	}
	
	/**
	 * @return the passcode
	 */
	public String getPasscode() {
		return passcode;
	}


	/**
	 * @return the realmKey
	 */
	public String getRealmKey() {
		return realmKey;
	}


	/**
	 * @return the report folder
	 */
	public String getReportFolder(){
		return mReportFolder;
	}
	/**
	 * @return the serviceURL
	 */
	public String getServiceURL() {
		return serviceURL;
	}
	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	/**
	 * @return the syncDate
	 */
	public String getSyncDate() {
		return syncDate;
	}
	/**
	 * @return the sysGen
	 */
	public SysGen getSysGen() {
		return sysGen;
	}
	/**
	 * @return the systemVersion
	 */
	public String getSystemVersion() {
		return systemVersion;
	}
	/**
	 * @return the temporary folder
	 */
	public String getTempFolder() {
		return mTempFolder;
	}
	/**
	 * @return the theme
	 */
	public int getTheme() {
		return theme;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}
	/**
	 * @return the userEmail
	 */
	public String getUserEmail() {
		return userEmail;
	}
	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @return the webClientUrl
	 */
	public String getWebClientUrl() {
		return webClientUrl;
	}
	
	/**
	 * @return the webClientVersion
	 */
	public String getWebClientVersion() {
		return webClientVersion;
	}
	/**
	 * The getXmlDate method to get report XML date format
	 * 
	 * @param value Date
	 * @return Report XML date
	 */
	public String getXmlDate(Date value) {
		return DATEFORMAT.format(value);
	}

	/**
	 * The getXmlDateTime method to get report XML date and time format
	 * 
	 * @param value Date
	 * @return Report XML date and time 
	 */
	public String getXmlDateTime(Date value) {
		return ISO8601DATEFORMAT.format(value);
	}

	/**
	 * The init method to initialize the variable in the application
	 * 
	 * @param context Application context
	 * @param save Flag indicating whether the loaded values are written back to the settings store
	 */
	public synchronized void init(Context context, boolean save){
		SharedPreferences appSettings = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
		// clear() must run before any stored value is read, because every getX(KEY, default) below
		// uses the freshly reset field as its default. Fields that clear() does not reset (device
		// token, report code, realm key, versions, flags) keep whatever they held before when
		// their key is absent.
		clear(context);
		if(appSettings.contains(DEVICE_ID)){
			String tmpString = appSettings.getString(DEVICE_ID, deviceId);
			// Stored IDs equal to the placeholder filler or to a twelve-digit all-zero-style value
			// are ignored, so the ID worked out fresh in clear() wins over them. Any other
			// non-empty stored ID replaces it, which keeps the ID stable across launches.
			if(tmpString != null && tmpString.length() >0 && !tmpString.equals("020000000000") && 
					!tmpString.equals("000000000000000")){
				deviceId = tmpString;
			}
		}
		if(appSettings.contains(DEVICE_NAME)){
			// clear() always sets deviceName to the system name or to "Android" unless it threw,
			// so in practice this branch only runs when reading the global device name failed.
			if(deviceName == null || deviceName.length() == 0){
				String tmpString = appSettings.getString(DEVICE_NAME, deviceName);
				// The stored name is used only if it is not the generic "Android" fallback, so a
				// real name saved earlier is not overwritten by the fallback.
				if(tmpString != null && tmpString.length() >0 && !tmpString.equals("Android")){
					deviceName = tmpString;
				}
			}
		}
		//get realm settings from settings store (before Realm is opened below, which reads the key)
		if(appSettings.contains(REALM_KEY)){
			realmKey = appSettings.getString(REALM_KEY, realmKey);
		}
		//get server url setting from settings store
		if(appSettings.contains(SERVER_URL)){

			String tmpString = appSettings.getString(SERVER_URL, serviceURL);
			if(!RFormUtil.isEmpty(tmpString))
				setServiceURL(tmpString);
		}else{
			// With no stored server URL, the first selected profile that has a non-empty server
			// URL supplies it; otherwise the default URL set by clear() stays. The Realm instance
			// is closed afterwards, but this close is skipped if the loop throws.
			Realm realm = RealmUtil.getRealmInstance();
			for(ProfileEntity entity : RealmUtil.getProfileEntities(realm)){
				if(entity.isSelected()){
					if(!RFormUtil.isEmpty(entity.getServerUrl())){
						setServiceURL(entity.getServerUrl());
						break;
					}
				}
			}
			realm.close();
		}
		//get device token from settings store
		if(appSettings.contains(DEVICE_TOKEN)){
			deviceToken = appSettings.getString(DEVICE_TOKEN, deviceToken);
		}
		//get pass code from settings store
		if(appSettings.contains(PASSCODE)){
			passcode = appSettings.getString(PASSCODE, passcode);
		}

		//get registered information from settings store
		if(appSettings.contains(IS_REGISTER)){
			isRegistered = appSettings.getBoolean(IS_REGISTER, isRegistered);
		}
		//get theme settgins from settings store
		if(appSettings.contains(THEME)){
			theme = appSettings.getInt(THEME, theme);
		}
		//get language setting from settings store
		if(appSettings.contains(LANGUAGE)){
			language = appSettings.getInt(LANGUAGE, language);
		}
		//get timeout value from settings store
		if(appSettings.contains(TIME_OUT)){
			timeout = appSettings.getInt(TIME_OUT, timeout);
		}
		//get session id from settings store
		if(appSettings.contains(SESSION_ID)){
			sessionId = appSettings.getString(SESSION_ID, sessionId);
		}
		//get user id from settings store
		if(appSettings.contains(USER_ID)){
			userId = appSettings.getString(USER_ID, userId);
		}
		//get user email from settings store
		if(appSettings.contains(USER_EMAIL)){
			userEmail = appSettings.getString(USER_EMAIL, userEmail);
		}
		//get sync date from settings store
		if(appSettings.contains(SYNC_DATE)){
			syncDate = appSettings.getString(SYNC_DATE, syncDate);
		}
		//get offline mode setting from settings store
		if(appSettings.contains(OFFLINE_MODE)){
			offlineMode = appSettings.getInt(OFFLINE_MODE, offlineMode);
		}
		//get main form report code from settings store
		if(appSettings.contains(MAIN_FORM_REPORT_CODE)){
			mainFormReportCode = appSettings.getString(MAIN_FORM_REPORT_CODE, mainFormReportCode);
		}
		//get disable offline data download setting from settigs store
		if(appSettings.contains(DISABLE_OFFLINE_DATA_DOWNLOAD)){
			disableOfflineDataDownload = appSettings.getBoolean(DISABLE_OFFLINE_DATA_DOWNLOAD, disableOfflineDataDownload);
		}
		//get background scanning setting from settings store
		if(appSettings.contains(SCAN_RTAG_IN_BACKGROUND)){
			enableRTagScanning = appSettings.getBoolean(SCAN_RTAG_IN_BACKGROUND, enableRTagScanning);
		}
		//get RTag notification setting from settings store
		if(appSettings.contains(NOTIFY_WHEN_RTAG_IN_RANGE)){
			enableRTagNotificationWhenInRange = appSettings.getBoolean(NOTIFY_WHEN_RTAG_IN_RANGE, enableRTagNotificationWhenInRange);
		}
		//get company name from settings store
		if(appSettings.contains(COMPANY_NAME)){
			companyName = appSettings.getString(COMPANY_NAME, companyName);
		}

		//get system version from settings store
		if(appSettings.contains(SYSTEM_VERSION)){
			systemVersion = appSettings.getString(SYSTEM_VERSION, systemVersion);
		}

		//get web client version from settings store
		if(appSettings.contains(WEB_CLIENT_VERSION)){
			webClientVersion = appSettings.getString(WEB_CLIENT_VERSION, webClientVersion);
		}

		//get web client url from settings store
		if(appSettings.contains(WEB_CLIENT_URL)){
			webClientUrl = appSettings.getString(WEB_CLIENT_URL, webClientUrl);
		}

		// When save is set, every value is written back in one commit, including the values
		// clear() just reset when their keys were absent, so the store always holds a full set of
		// keys afterwards. The device token is not part of this write.
		if(save){
			//use settings setting to save data to settings store
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putString(DEVICE_ID, deviceId);
			editor.putString(DEVICE_NAME, deviceName);
			editor.putString(SERVER_URL, serviceURL);
			editor.putString(PASSCODE, passcode);
			editor.putBoolean(IS_REGISTER, isRegistered);
			editor.putInt(THEME, theme);
			editor.putInt(LANGUAGE, language);
			editor.putInt(TIME_OUT, timeout);
			editor.putString(SESSION_ID, sessionId);
			editor.putString(USER_ID, userId);
			editor.putString(USER_EMAIL, userEmail);
			editor.putString(SYNC_DATE, syncDate);
			editor.putInt(OFFLINE_MODE, offlineMode);
			editor.putString(MAIN_FORM_REPORT_CODE, mainFormReportCode);
			editor.putString(REALM_KEY, realmKey);
			editor.putBoolean(DISABLE_OFFLINE_DATA_DOWNLOAD, disableOfflineDataDownload);
			editor.putBoolean(SCAN_RTAG_IN_BACKGROUND, enableRTagScanning);
			editor.putBoolean(NOTIFY_WHEN_RTAG_IN_RANGE, enableRTagNotificationWhenInRange);
			editor.putString(COMPANY_NAME, companyName);
			editor.putString(SYSTEM_VERSION, systemVersion);
			editor.putString(WEB_CLIENT_VERSION, webClientVersion);
			editor.putString(WEB_CLIENT_URL, webClientUrl);
			editor.commit();
		}
	}


	/**
	 * The isEnableRTagNotificationWhenInRange method to determine if a RTag
	 * notification should be fired whenever a known RTag is within range
	 * 
	 * @return True if notification should be fired whenever a known RTag is
	 *         within range, false otherwise
	 */
	public boolean isEnableRTagNotificationWhenInRange() {
		return enableRTagNotificationWhenInRange;
	}	

	/**
	 * The isEnableRTagScanning method to determine if a background RTag scanning
	 * is enabled
	 * 
	 * @return True if a background RTag scanning is enabled, false otherwise
	 */
	public boolean isEnableRTagScanning() {
		return enableRTagScanning;
	}


	/**
	 * The isLatestApplicationVersion method to determine if the current 
	 * application is at least the latest version given by the system settings
	 * 
	 * @return True if the current application is the latest version, false 
	 *         otherwise
	 */
	public boolean isLatestApplicationVersion() {
		String latestAppVersion = (sysGen != null) ? sysGen.latestApplicationVersion : null;

		// Versions are compared component by component, as numbers: "1.10" sorts above "1.9". An
		// absent or empty required version always counts as satisfied.
		return ((latestAppVersion == null) || (latestAppVersion.length() <= 0) || RFormUtil.isVersionAtLeast(getApplicationVersion(), latestAppVersion));
	}


	/**
	 * The isOfflineModeEnabled method to determine whether offline mode is
	 * enabled
	 * 
	 * @return True if offline mode is enabled, false otherwise
	 */
	public boolean isOfflineModeEnabled() {
		// Offline mode counts as enabled for any mode value other than 2, provided downloads are
		// not disabled. The default of 0 therefore means enabled.
		return (getOfflineMode() != 2) && !disableOfflineDataDownload;
	}


	/**
	 * The isPasscodeMissing method to determine if passcode is missing
	 * 
	 * @return True if passcode is missing, false otherwise
	 */
	public boolean isPasscodeMissing() {
		// A passcode is required only once a SysGen has been set that asks for one. Before that,
		// this check never reports the passcode as missing.
		boolean requiredPassCode = (sysGen != null) && sysGen.isPasscodeRequested;
		boolean validPassCode = (passcode != null) && (passcode.length() > 0);

		return requiredPassCode && !validPassCode;
	}

	/**
	 * @return the registered
	 */
	public boolean isRegistered() {
		return isRegistered;
	}


	/**
	 * The isValidApplicationVersion method to determine if the current
	 * application is at least the valid version given by the system settings
	 * 
	 * @return True if the current application version is valid, false otherwise
	 */
	public boolean isValidApplicationVersion() {
		String validAppVersion = (sysGen != null) ? sysGen.validApplicationVersion : null;

		// This uses the same component-wise comparison as isLatestApplicationVersion. If the
		// package version cannot be read, "" is compared, which fails against any non-empty
		// required version.
		return ((validAppVersion == null) || (validAppVersion.length() <= 0) || RFormUtil.isVersionAtLeast(getApplicationVersion(), validAppVersion));
	}


	public void loadFromPreferences(Context context){
		try{
			init(context, false);
		}catch(Exception e){
			RFormUtil.logException("AppConfig.loadFromPreferences", e);
		}
	}

	/**
	 * The saveAppConfig method to save application configuration in the shared
	 * preferences
	 * 
	 * @param context Application context
	 */
	public void saveAppConfig(Context context) {
		SharedPreferences appSettings = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appSettings.edit();

		// Null strings are skipped rather than removed, so clearing a field to null keeps its old
		// stored value, which init() will load again. Unlike init(save), this also writes the
		// device token.
		if (deviceId != null) {
			editor.putString(DEVICE_ID, deviceId);
		}

		if (deviceName != null) {
			editor.putString(DEVICE_NAME, deviceName);
		}

		if (serviceURL != null) {
			editor.putString(SERVER_URL, serviceURL);
		}

		if (passcode != null) {
			editor.putString(PASSCODE, passcode);
		}

		if (sessionId != null) {
			editor.putString(SESSION_ID, sessionId);
		}

		if (userId != null) {
			editor.putString(USER_ID, userId);
		}

		if (userEmail != null) {
			editor.putString(USER_EMAIL, userEmail);
		}

		if (syncDate != null) {
			editor.putString(SYNC_DATE, syncDate);
		}

		if (mainFormReportCode != null) {
			editor.putString(MAIN_FORM_REPORT_CODE, mainFormReportCode);
		}
		
		if (deviceToken != null) {
			editor.putString(DEVICE_TOKEN, deviceToken);
		}

		if (realmKey != null) {
			editor.putString(REALM_KEY, realmKey);
		}

		if (companyName != null) {
			editor.putString(COMPANY_NAME, companyName);
		}	

		if (systemVersion != null) {
			editor.putString(SYSTEM_VERSION, systemVersion);
		}

		if (webClientVersion != null) {
			editor.putString(WEB_CLIENT_VERSION, webClientVersion);
		}

		if (webClientUrl != null) {
			editor.putString(WEB_CLIENT_URL, webClientUrl);			
		}
		editor.putBoolean(IS_REGISTER, isRegistered);
		editor.putInt(THEME, theme);
		editor.putInt(LANGUAGE, language);
		editor.putInt(TIME_OUT, timeout);
		editor.putInt(OFFLINE_MODE, offlineMode);
		editor.putBoolean(DISABLE_OFFLINE_DATA_DOWNLOAD, disableOfflineDataDownload);
		editor.putBoolean(SCAN_RTAG_IN_BACKGROUND, enableRTagScanning);
		editor.putBoolean(NOTIFY_WHEN_RTAG_IN_RANGE, enableRTagNotificationWhenInRange);
		editor.commit();
	}

	/**
	 * @param companyName the companyName to set
	 */
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	/**
	 * The setDeviceName method to set the device name
	 * 
	 * @param deviceName Device name
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	/**
	 * The setDeviceToken method to set the device token
	 * 
	 * @param deviceToken Device token in string format
	 */
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	/**
	 * The setDisableOfflineDataDownload to set whether offline data download is
	 * disabled
	 * 
	 * @param disableOfflineDataDownload True if offline data download is 
	 *                                   disabled, false otherwise
	 */
	public void setDisableOfflineDataDownload(boolean disableOfflineDataDownload) {
		this.disableOfflineDataDownload = disableOfflineDataDownload;
	}

	/**
	 * The setEnableRTagNotificationWhenInRange method to sest whether a RTag
	 * notificaiton should be fired whenever a known RTag is within range 
	 * 
	 * @param enableRTagNotificationWhenInRange True if notification should be
	 *                                          fired whenever a known RTag is
	 *                                          within range, false otherwise
	 */
	public void setEnableRTagNotificationWhenInRange(boolean enableRTagNotificationWhenInRange) {
		this.enableRTagNotificationWhenInRange = enableRTagNotificationWhenInRange;
	}

	/**
	 * The setEnableRTagScanning method to set whether a background RTag
	 * scanning is enabled
	 * 
	 * @param enableRTagScanning True if a background RTag scanning is enabled,
	 *                           false otherwise
	 */
	public void setEnableRTagScanning(boolean enableRTagScanning) {
		this.enableRTagScanning = enableRTagScanning;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(int language) {
		this.language = language;
	}

	/**
	 * @param mainFormReportCode the mainFormReportCode to set
	 */
	public void setMainFormReportCode(String mainFormReportCode) {
		this.mainFormReportCode = mainFormReportCode;
	}
	/**
	 * @param offlineMode the offlineMode to set
	 */
	public void setOfflineMode(int offlineMode) {
		this.offlineMode = offlineMode;
	}
	/**
	 * @param passcode the passcode to set
	 */
	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}
	/**
	 * @param realmKey the realmKey to set
	 */
	public void setRealmKey(String realmKey) {
		this.realmKey = realmKey;
	}
	/**
	 * @param isRegistered the isRegistered to set
	 */
	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}

	/**
	 * The setServiceURL method to set the web service URL
	 * 
	 * @param serviceURL Web service URL
	 */
	public void setServiceURL(String serviceURL) {
		if(serviceURL != null)
			this.serviceURL = serviceURL;
		else
			this.serviceURL = WebServiceUtil.DEMO_SERVICE_URL;

		String hname = this.serviceURL;

		if(!RFormUtil.isEmpty(hname)){
			hname = hname.toLowerCase().replace("https://", "").replace("http://", "").replace("/soap/ireportweb", "");
			// The port is cut at the first colon only when that colon is not the first character.
			// A URL with no port keeps whatever path remains after the scheme is removed.
			if(!RFormUtil.isEmpty(hname) && hname.indexOf(":") > 0){
				hname = hname.substring(0, hname.indexOf(":"));			
			}
		}


		setHostName(hname);
	}
	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * @param syncDate the syncDate to set
	 */
	public void setSyncDate(String syncDate) {
		this.syncDate = syncDate;
	}
	/**
	 * @param sysGen the sysGen to set
	 */
	public void setSysGen(SysGen sysGen) {
		if(sysGen != null){
			// The company name always follows the SysGen, including being set to null when the
			// SysGen is cleared. saveAppConfig skips null strings, so a cleared name leaves the
			// previously stored one in the store.
			this.companyName = sysGen.companyName;
		}else{
			this.companyName = null;
		}

		this.sysGen = sysGen;
	}
	/**
	 * The setSystemVersion method to set the system version
	 * 
	 * @param systemVersion System version in string format
	 */
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}
	/**
	 * @param theme the theme to set
	 */
	public void setTheme(int theme) {
		this.theme = theme;
	}
	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * @param userEmail the userEmail to set
	 */
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * @param webClientUrl the webClientUrl to set
	 */
	public void setWebClientUrl(String webClientUrl) {
		this.webClientUrl = webClientUrl;
	}
	/**
	 * @param webClientVersion the webClientVersion to set
	 */
	public void setWebClientVersion(String webClientVersion) {
		this.webClientVersion = webClientVersion;
	}
	
	/**
	 * @return the device type
	 */
	public String getDeviceType() {
		/*
		 * for the Android platform, we always
		 * return "ANDROID" 
		 **/
		return "ANDROID";	
	}

}
