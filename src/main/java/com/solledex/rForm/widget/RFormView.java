/*
 * Base layout for form field views that need their host activity. getActivity unwraps the context
 * chain to the AppCompatActivity, and the start and request helpers skip destroyed or finishing
 * activities, logging errors instead of throwing. For results, the view registers its own listener
 * on a BaseActivity and sets a pending flag. The listener forwards one result to the overridable
 * onActivityResult or onRequestPermissionsResult, then clears the flag and unregisters itself.
 * Error messages are posted to the view's queue and shown by BaseActivity.
 */
package com.solledex.rForm.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.util.RFormUtil;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A base View type that adds helper methods for subclasses to access features like permissions and
 * starting intents.
 */
public class RFormView extends RelativeLayout {
	/**
	 * Both flags are set after this view sends a request and cleared when its listener gets the
	 * next result. A result that arrives while the flag is unset is not forwarded.
	 */
	private boolean pendingPermissionResult;
	private boolean pendingActivityResult;

	public RFormView(Context context) {
		this(context, null);
	}

	public RFormView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RFormView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Requests permission from the user, exceptions will be logged and ignored.
	 *
	 * @param permissions one or more of `permission.SOME_PERMISSION`
	 * @param requestCode the request code that will be provided with the permission result
	 */
	protected void requestPermissionsSafely(String[] permissions, int requestCode) {
		try {
			Activity activity = getActivity();

			// The listener is added before the request is sent, so it is in place when the result
			// comes back. Hosts that are not a BaseActivity get no request at all.
			if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof BaseActivity) {
				((BaseActivity) activity).addPermissionListener(permissionResultListener);
				activity.requestPermissions(permissions, requestCode);
				pendingPermissionResult = true;
			}
		} catch (Exception e) {
			RFormUtil.logException("RFormView.requestPermissions", e);
		}
	}

	/**
	 * Hook for subclasses. It receives every result the listener forwards, so an override has to
	 * check requestCode itself.
	 */
	protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Get the Activity from context for use when starting activities and showing dialogs.
	 */
	protected AppCompatActivity getActivity() {
		try {
			Context context = getContext();

			// Steps from each wrapper context to its base context until it meets an
			// AppCompatActivity. Reaching a context that is not a wrapper ends the loop and yields
			// null.
			while (context instanceof ContextWrapper) {
				if (context instanceof AppCompatActivity) {
					return (AppCompatActivity) context;
				}
				context = ((ContextWrapper) context).getBaseContext();
			}
		} catch (Exception e) {
			RFormUtil.logException("RFormView.getActivity", e);
		}
		return null;
	}

	/**
	 * Shows an exception message.
	 */
	protected void showError(Exception ex) {
		try {
			// The message may be null and is passed on unchanged.
			showErrorMessage(ex.getMessage());
		} catch (Exception e) {
			RFormUtil.logException("RFormView.showError", e);
		}
	}

	/**
	 * Shows an error message.
	 */
	protected void showErrorMessage(final String message) {
		try {
			// Nothing is shown when the host is not a BaseActivity. The post defers the message to
			// this view's queue on the UI thread.
			if (getActivity() instanceof BaseActivity) {
				final BaseActivity baseActivity = (BaseActivity) getActivity();

				this.post(new Runnable() {
					@Override
					public void run() {
						baseActivity.showErrorMessage(message);
					}
				});
			}
		} catch (Exception e) {
			RFormUtil.logException("RFormView.showError", e);
		}
	}

	/**
	 * Calls {@link Activity#startActivity(Intent, Bundle)} but catches and logs errors.
	 */
	protected void startActivitySimple(Intent intent) {
		startActivityWithOptions(intent, null);
	}
	protected void startActivityWithOptions(Intent intent, Bundle animationOptions) {
		try {
			Activity activity = getActivity();

			// Finishing or destroyed activities are skipped silently, so the call may do nothing.
			if(activity!=null && !activity.isDestroyed() && !activity.isFinishing()) {
				activity.startActivity(intent, animationOptions);
			}
		} catch (Exception e) {
			RFormUtil.logException("RFormView.startActivity", e);
		}
	}
	/**
	 * Method called when the Activity returns a result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * Calls {@link Activity#startActivityForResult(Intent, int, Bundle)} but catches and logs errors.
	 */
	protected void startActivityForResultSimple(Intent intent, int requestCode) {
		startActivityForResultWithOptions(intent, requestCode, null);
	}

	protected void startActivityForResultWithOptions(Intent intent, int requestCode, Bundle animationOptions) {
		try {
			AppCompatActivity activity = getActivity();

			// As with permissions, the listener is registered before the start, and only a
			// BaseActivity host is used.
			if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof BaseActivity) {
				((BaseActivity) activity).addActivityResultListener(activityResultListener);
				activity.startActivityForResult(intent, requestCode, animationOptions);
				pendingActivityResult = true;
			}
		} catch (Exception e) {
			RFormUtil.logException("RFormView.startActivityForResult", e);
		}
	}

	/**
	 * Shared by every result request from this view. After one delivered result, the finally block
	 * clears the pending flag and removes the listener, so each call handles a single result.
	 */
	BaseActivity.ActivityResultListener activityResultListener = new BaseActivity.ActivityResultListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			try {
				if (pendingActivityResult)
					RFormView.this.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				RFormUtil.logException("RFormView.onActivityResult",e);
			} finally {
				pendingActivityResult=false;
				Activity activity = getActivity();

				if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof BaseActivity)
					((BaseActivity) activity).removeActivityResultListener(activityResultListener);
			}
		}
	};
	/**
	 * Same single-shot pattern as the activity result listener, applied to permission results.
	 */
	BaseActivity.PermissionResultListener permissionResultListener = new BaseActivity.PermissionResultListener() {
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			try {
				if (pendingPermissionResult)
					RFormView.this.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} catch (Exception e) {
				RFormUtil.logException("RFormView.onRequestPermissionsResult", e);
			} finally {
				pendingPermissionResult = false;
				Activity activity = getActivity();

				if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && activity instanceof BaseActivity)
					((BaseActivity) activity).removePermissionListener(permissionResultListener);
			}
		}
	};
}
