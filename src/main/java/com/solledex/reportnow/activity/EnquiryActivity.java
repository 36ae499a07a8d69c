/*
 * Shows a report through an EnquiryView. onCreate only reads the intent extras: the details flag,
 * the report code and a parceled report. onResume loads the report by code asynchronously and then
 * fetches the dataset. A DATASET_JSON extra, holding a File or a String, wins over a DATA byte
 * array. Afterwards it sets the title and applies the report and data to the view on the UI
 * thread. datasetBytes acts as a cache: once it is non-null, later resumes skip the whole load.
 */
package com.solledex.reportnow.activity;

import android.os.Bundle;

import com.solledex.rForm.beans.Report;
import com.solledex.rForm.widget.EnquiryView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class EnquiryActivity extends BaseActivity {

	/**
	 * When true, the view receives false for both of its flags. By default, with the extra absent,
	 * it receives true for both.
	 */
	private boolean detailsForm;
	private EnquiryView enquiryView;
	private String reportCode;
	private Report report;
	private byte[] datasetBytes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enquiry);
		detailsForm = getIntent().getBooleanExtra("ENQUIRY_DETAILS_FORM", false);

		try {

			enquiryView = findViewById(R.id.enquiryView);
			reportCode = getIntent().getStringExtra("Report_Code");
			// This parceled report is replaced by the one loaded in onResume before the view ever
			// uses it.
			report = (Report) getIntent().getParcelableExtra("REPORT");

		} catch (Exception e) {
			RFormUtil.logException("EnquiryActivity.onCreate", e);
			showException(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only a non-null dataset stops the reload. If no dataset extra was found, datasetBytes
		// stays null and every resume loads the report again.
		if (datasetBytes == null) {

			showBusy();
			RFormUtil.loadReportAsync(reportCode, new RFormUtil.ReportCallback() {
				@Override
				public void onReport(Report rpt) {

					try {
						report = rpt;

						// A null report from the loader closes the screen rather than showing an
						// empty view.
						if (report == null) {
							finish();
							return;
						}

						byte[] dataset = null;

						// DATASET_JSON takes precedence over DATA. Its value may be a File or a
						// String. Any other type leaves the dataset null.
						if (getIntent().getExtras() != null && getIntent().getExtras().get("DATASET_JSON") != null) {

							File file = null;
							try {
								Object obj = getIntent().getExtras().get("DATASET_JSON");
								if (obj == null) {
									dataset = null;
								} else if (obj instanceof File) {
									file = (File) obj;

									if (file.exists()) {
										if (file.length() > 0) {
											// The buffer is sized from the file length cast to
											// int. A missing or empty file leaves the dataset
											// null.
											dataset = new byte[(int) file.length()];
											BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
											reader.read(dataset, 0, dataset.length);
											reader.close();
										}
									}
								} else if (obj instanceof String) {
									// String.getBytes uses the platform default charset, which is
									// UTF-8 on Android.
									dataset = ((String) obj).getBytes();
								}
							} catch (Exception e) {
								RFormUtil.logException("EnquiryActivity.onStart", e);
								showException(e);
							} finally {
								// the dataset file is only passed once; remove it after reading
								if (file != null && file.exists()) {
									file.delete();
								}
							}

						} else {
							if (getIntent().getByteArrayExtra("DATA") != null) {
								dataset = (byte[]) getIntent().getByteArrayExtra("DATA");
							}
						}

						datasetBytes = dataset;

						// runOnUiThread posts the view work to the UI thread, or runs it at once
						// if the callback is already there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (!RFormUtil.isEmpty(report.getTitle())) {
										setTitle(report.getTranslatedText(report.getTitle()));
									}
									// The report and the dataset, which may be null, go to the
									// view together. The two flags are the negation of the
									// details-form extra.
									enquiryView.applyDataSource(report, datasetBytes
											, !detailsForm
											, !detailsForm);
								} catch (Exception e) {
									RFormUtil.logException("EnquiryActivity.onStart", e);
									showException(e);
								} finally {
									// Hiding the busy dialog in finally closes it even when
									// setting the title or applying the data throws.
									hideBusyDialog();
								}
							}
						});

					} catch (Throwable t) {
						throw t;
					}
				}

				@Override
				public void onError(Exception e) {
					RFormUtil.logException("EnquiryActivity.onStart", e);
					showException(e);
				}
			});
		}

	}
}
