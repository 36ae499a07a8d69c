/*
 * Connects the confirmation popup to the save. On success it runs the next step; on error it logs,
 * hides the busy dialog and passes the error to the save callback when one was given.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class SaveListenerAdapter implements ReportInScreen.ActionCallback {
final ReportSaveTask saveTask;
final Runnable next;
		SaveListenerAdapter(ReportSaveTask saveTask, Runnable next) {
			this.saveTask = saveTask;
			this.next = next;
		}

		@Override
		public void onSuccess() {
			next.run();
		}

		@Override
		public void onError(Exception error) {
			RFormUtil.logException("ReportInScreen.saveFormRecord", error);
			saveTask.screen.hideBusyDialog();
			if (saveTask.callback != null)
				saveTask.callback.onError(error);
		}
	}
