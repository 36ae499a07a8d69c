/*
 * Starts saving the current record. If the report has RTag control, the current record belongs to
 * the main report, is not offlined and the screen is online, the user must confirm in a popup
 * first, and the save continues through SaveListenerAdapter. Otherwise SaveFormRecordTask runs at
 * once on the calling thread.
 */
package com.solledex.rForm.activity;

import com.solledex.reportnow.util.RFormUtil;

class ReportSaveTask implements Runnable {
	final ReportInScreen screen;
	final boolean forceOnline;
	final RFormUtil.FormRecordsResultCallback callback;

	ReportSaveTask(ReportInScreen screen, boolean forceOnline,
			RFormUtil.FormRecordsResultCallback callback) {
		this.screen = screen;
		this.forceOnline = forceOnline;
		this.callback = callback;
	}

	@Override
	public void run() {
		Runnable saveFormRecordTask = new SaveFormRecordTask(this);

		if (this.screen.report.isRTagControl()
				&& this.screen.report.getReportCode().equals(
						screen.currentRecord.getReportCode())
				&& !screen.currentRecord.isOfflined()
				&& this.screen.isOnline()) {
			
			SaveListenerAdapter listener = new SaveListenerAdapter(this, saveFormRecordTask);
			this.screen.showRTagConfirmationPopup(listener);
		} else {
			saveFormRecordTask.run();
		}

	}

}
