/*
 * Receives push messages, shows a system notification for them and, for two payment subjects,
 * tries to submit the form the user has open. onMessageReceived logs the message and calls
 * showNotification when the message has both a notification part and data. It then reads the
 * Subject and URL data keys and, for a matching subject, posts handleReportUrl to the main thread.
 * handleReportUrl decodes the URL into query parameters, finds the foreground activity through
 * findCurrentActivity, and submits only if that activity is the matching open form and all of its
 * changed fields agree with the message. onNewToken stores each new device token in the saved app
 * config.
 */
package com.solledex.rForm.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class RNFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Finds the foreground activity by reading the framework's internal ActivityThread state
	 * through reflection. It takes the process's current thread object, reads its map of activity
	 * records and returns the activity of the first record whose paused flag is false. Returns
	 * null when no record is unpaused, or when any reflective lookup fails, since each such
	 * exception is only printed.
	 */
	private Activity findCurrentActivity() {
		try {
			Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
			Method method = ActivityThread.getMethod("currentActivityThread");
			Object currentActivityThread = method.invoke(null);//获取currentActivityThread 对象
			Field mActivitiesField = ActivityThread.getDeclaredField("mActivities");
			mActivitiesField.setAccessible(true);
			Map mActivities = (Map) mActivitiesField.get(currentActivityThread);
			// The map's iteration order decides which activity is returned if more than one record
			// is unpaused.
			for (Object activityRecord : mActivities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The argument is the data URL, with or without the custom-scheme prefix below. The rest is
	 * URL-encoded Base64 text that decodes to a query string such as reportcode=R1&field_amt=100.
	 * Nothing happens unless the foreground activity is a ReportInScreen.
	 */
	private void handleReportUrl(String encodedUrl) {
		String reportCode="";
		String prefix = "reportnow://?Params=";
		// The prefix match ignores case, so an upper-case scheme is stripped too; a value without
		// the prefix is decoded whole.
		if(encodedUrl.regionMatches(true, 0, prefix, 0, prefix.length())) {
			encodedUrl = encodedUrl.substring(prefix.length(), encodedUrl.length());
		}

		Activity currentActivity=findCurrentActivity();
		if(currentActivity instanceof ReportInScreen) {
			ReportInScreen reportInScreen = (ReportInScreen) currentActivity;
			try {
				String decodedUrl = URLDecoder.decode(encodedUrl, "UTF-8");
				// Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8 and given a scheme
				// prefix so that Uri can split them into query parameters.
				byte[] base64 = Base64.decode(decodedUrl, 0);
				String decodedString = new String(base64, "UTF-8");
				Uri uri = Uri.parse("reportnow://?" + decodedString);

				// A missing reportcode parameter leaves this null, and the form is then left
				// alone.
				reportCode= uri.getQueryParameter("reportcode");
				// The message only applies to the form the user currently has open.
				if(reportCode != null && reportCode.equalsIgnoreCase(reportInScreen.getCurrentReportCode())) {
					// An open form with no changed fields is never submitted, because the check
					// below needs at least one entry.
					LinkedHashMap<String, String> changedFields = reportInScreen.getChangedFields();
					if (changedFields != null && !changedFields.isEmpty()) {
						// Holds one flag per changed field, in iteration order. A flag stays "0"
						// until a parameter named field_<columnCode> (any case) carries the same
						// value (any case). Example: changed {AMT=100, REF=x1} against
						// field_amt=100&field_ref=X1 gives ["1","1"], while field_ref=X2 leaves
						// ["1","0"].
						String[] validFields = new String[changedFields.size()];
						for (int i = 0; i < validFields.length; i++)
							validFields[i] = "0";

						int index = 0;
						for (Map.Entry<String, String> entry : changedFields.entrySet()) {
							String columnCode = entry.getKey();
							String value = entry.getValue();

							for (String paramName : uri.getQueryParameterNames()) {
								if (paramName.equalsIgnoreCase("field_" + columnCode)) {
									String paramValue=uri.getQueryParameter(paramName);
									if (paramValue.equalsIgnoreCase(value)) {
										validFields[index] = "1";
									}
								}
							}
							index++;
						}

						// Submission needs every flag set: one missing or different value blocks
						// it, while extra parameters in the message are ignored.
						Boolean allValid = true;
						for (int i = 0; i < validFields.length; i++) {
							if (validFields[i].equalsIgnoreCase("0")) {
								allValid = false;
							}
						}
						if (allValid) {
							reportInScreen.submitForm();

							// A 500 ms vibration follows the automatic submission. Android O and
							// later use VibrationEffect; older versions use the millisecond
							// overload.
							Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
								vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
							} else {
								vibrator.vibrate(500);
							}
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				RFormUtil.logException("Firebase Messaging",e);
			}
		}
	}
	/**
	 * Shows a notification built from the message body and its data payload.
	 */
	private void showNotification(String body, Map<String,String> notificationData) {
		Notification.Builder builder;
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later a channel is required. It is created only when the lookup by id
		// finds none, so the settings below apply just the first time.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String channelId = "com.solledex.reportnow.channel"; // The id of the channel.
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel(channelId, "ReportNOW Channel", NotificationManager.IMPORTANCE_DEFAULT);
				// Configure the notification channel.
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			builder = new Notification.Builder(this,channelId);
		}else{
			builder = new Notification.Builder(this);
		}

		String url="";
		String subject="";

		// Keys match case-insensitively, and a later match overwrites an earlier one. A missing
		// key leaves an empty title or an empty URL.
		for(Map.Entry entry:notificationData.entrySet()){
			if(((String)entry.getKey()).equalsIgnoreCase("URL"))
				url=(String)entry.getValue();
			if(((String)entry.getKey()).equalsIgnoreCase("SUBJECT"))
				subject=(String)entry.getValue();
		}

		// Tapping the notification opens AppEntrance with the message URL as intent data, in a new
		// task or by bringing the existing task forward.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setData(Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(getApplicationContext(), AppEntrance.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Android 12 and later require the mutability to be stated; the intent is never changed
		// afterwards, so it is immutable (the flag exists from API 23).
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

		// Auto-cancel is off, so the notification stays in the shade after it is tapped.
		builder.setAutoCancel(false);
		builder.setTicker(null);
		builder.setContentTitle(subject);
		builder.setContentText(body);
		builder.setSmallIcon(R.drawable.logo_reportnow);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// A random id for each call means successive messages usually add notifications rather
		// than replace one.
		notificationManager.notify(generateNotificationId(), notification);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("RNFirebaseMsgService", "From: " + remoteMessage.getFrom());

		if (remoteMessage.getData().size()>0) {
			Log.d("RNFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
		}

		if (remoteMessage.getNotification()!=null) {
			Log.d("RNFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		// A notification is built only for messages that carry a notification part. Data-only
		// messages skip straight to the subject check below.
		if(remoteMessage.getNotification()!=null && remoteMessage.getData()!=null) {
			showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getData());
		}
		if (remoteMessage.getData()!=null) {
			String subject="",url="";
			// The subject key is matched case-insensitively here, as in showNotification, and the
			// last matching entry wins.
			for(Map.Entry entry:remoteMessage.getData().entrySet()){
				if(((String)entry.getKey()).equalsIgnoreCase("Subject"))
					subject=(String)entry.getValue();
				if(((String)entry.getKey()).equalsIgnoreCase("URL"))
					url=(String)entry.getValue();
			}
			// Only these two subjects trigger the auto-submit path. It reads and submits the open
			// form, so it runs on the main thread, not on this messaging worker thread.
			if(subject.equalsIgnoreCase("HSBC FPS Payment") || subject.equalsIgnoreCase("HSBC FPS Refund")){
				// The URL is copied into a final local so the anonymous Runnable can capture it.
				final String reportUrl = url;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handleReportUrl(reportUrl);
					}
				});
			}
		}
	}

	/**
	 * nextInt(8999) yields 0 to 8998, so ids range from 1000 to 9998.
	 */
	public int generateNotificationId() {
		Random rnd = new Random();
		int number = rnd.nextInt(8999);
		return 1000 + number;
	}

	@Override
	public void onNewToken(String token) {
		AppConfig appConfig=AppConfig.getInstance();
		appConfig.setDeviceToken(token);
		appConfig.saveAppConfig(ReportNowApplication.getAppContext());
	}
}
