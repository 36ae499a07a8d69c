/*
 * Edits a form column by scanning a barcode or QR code into an inner multiline text box, which
 * also allows typing and offers a lookup list. The camera button checks for a camera and the
 * CAMERA permission, then shows a single reused BarcodeScanDialog. Its result, from either the
 * ZXing or the ML Kit callback, plays a beep, dismisses the dialog on the UI thread and goes
 * through setCurrentValue into the text box. Value changes and edit-mode events raised by the text
 * box are passed on to this view's own listeners. bindColumn sizes the view, chooses between the
 * toolbar and the inline buttons, and clears the value.
 */
package com.solledex.rForm.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solledex.rForm.beans.Column;
import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.util.RFormUtil;
import app.files.DensityUtil;
import app.rform.ui.BarcodeScanDialog;

import java.util.List;

public class RFormQRCodeView extends ColumnEditorView {
	private ImageButton cameraButton;
	private ImageButton lookupButton;
	private ImageView inlineCameraButton;
	private ImageView inlineLookupButton;
	private RFormMultilineTextBoxView textBox;
	private LinearLayout toolbar;
	private LinearLayout inlineButtons;
	/**
	 * Created on the first scan and reused afterwards; the fragment tag "BARCODE_SCAN" keeps a
	 * second copy from being shown.
	 */
	private BarcodeScanDialog barcodeScanner;
	
	private BarcodeScanDialog.ScanResultListener scanResultListener = new BarcodeScanDialog.ScanResultListener() {
		
		// Null results are ignored, as are results that arrive once the view has no activity. A
		// failure to beep or vibrate is only logged, so the value is still set.
		private void handleResult(final String result) {
			if (result == null) return;
			if (getActivity() == null) return;
			
			try {
				BeepManager beepManager = new BeepManager(getActivity());
				beepManager.setBeepEnabled(true);
				beepManager.setVibrateEnabled(true);
				beepManager.playBeepSoundAndVibrate();
			} catch (Exception ex) {
				RFormUtil.logException("RFormQRCodeView.handleResult", ex);
			}

			
			RFormQRCodeView.this.post(new Runnable() { // to the UI thread
				public void run() {
					try {
						barcodeScanner.dismiss(); // dismiss dialog
						setCurrentValue(result);
					} catch (Exception ex) {
						RFormUtil.logException("RFormQRCodeView.handleResult", ex);
					}
				}
			});
		}
		
		@Override
		public void onBarcodeResult(BarcodeResult result) {
			if (result.getText() == null) return;
			handleResult(result.getText());
		}

		@Override
		public void onResultPoints(List<ResultPoint> resultPoints) {
		}

		@Override
		public void onBarcodeScanned(Barcode result) {
			if (result.getRawValue() == null) return;
			handleResult(result.getRawValue());
		}
	};

	/**
	 * Mirrors a value typed or picked in the text box into this view and forwards the event, with
	 * the text box as sender, unless editing is blocked.
	 */
	ColumnEditorView.ValueChangedListener innerValueListener = new ColumnEditorView.ValueChangedListener() {
		@Override
		public void onValueChanged(ColumnEditorView sender, String oldvalue, String newvalue) {
			if (!isEditBlocked()) {
				setCurrentValue(newvalue);
				if (getValueChangedListener() != null) {
					getValueChangedListener().onValueChanged(sender, oldvalue, newvalue);
				}
			}
		}
	};

	public RFormQRCodeView(Context context, Column column) {
		this(context, null, 0, column);
	}

	public RFormQRCodeView(Context context, AttributeSet attrs, int defStyleAttr, Column column) {
		super(context, attrs, defStyleAttr, column);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_rform_qrcode, this, true);
		this.setBackground(this.getResources().getDrawable(R.drawable.rounded_border));		
		
		// get toolbar buttons and text box
		toolbar = (LinearLayout)this.findViewById(R.id.toolbar);
		cameraButton = (ImageButton)toolbar.findViewById(R.id.cameraButton);
		lookupButton = (ImageButton)toolbar.findViewById(R.id.lookupButton);
		textBox = (RFormMultilineTextBoxView)this.findViewById(R.id.textBox);
		textBox.setValueChangedListener(innerValueListener);
		textBox.setEditModeChangedListener(editModeListener);
		
		inlineButtons = (LinearLayout)this.findViewById(R.id.inlineButtons);
		inlineCameraButton = (ImageView)inlineButtons.findViewById(R.id.inlineCameraButton);
		inlineLookupButton = (ImageView)inlineButtons.findViewById(R.id.inlineLookupButton);
	}
	
	View.OnClickListener cameraClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!isEditBlocked()) {
				scanBarcode();
			}
		}
	};
	
	/**
	 * The text box is activated and editing is started before any check, so listeners hear that
	 * editing began even when the scan cannot open. Without the camera permission the method
	 * returns and is run again from onRequestPermissionsResult. Any exception is logged and
	 * swallowed.
	 */
	private void scanBarcode() {
		try {
			if (isEditBlocked() || isDisabled()) return;
			
			activateTextBox();
			
			// notify listeners that editing started
			startEditing();
				
			if (!this.isCameraAvailable()) {
				if (getActivity() instanceof BaseActivity) ((BaseActivity)getActivity()).showErrorMessage(getResources().getString(R.string.Alert_Camera_Not_Available));
				return;
			}
			
			if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// Request code 9002 must match the check in onRequestPermissionsResult, which
				// starts the scan again once access is granted.
				requestPermissionsSafely(new String[]{Manifest.permission.CAMERA}, 9002);
		    	return;
			} else {
			        Activity activity = getActivity();
			        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
			            return;
			        }

				    FragmentManager fm = getActivity().getSupportFragmentManager();
				    // An existing fragment under this tag means a scan dialog is already showing,
				    // so nothing new is shown.
				    Fragment prev = fm.findFragmentByTag("BARCODE_SCAN");
				    if (prev == null) {
				    	if (barcodeScanner == null) {
							barcodeScanner = new BarcodeScanDialog();
						    barcodeScanner.setStyle(BarcodeScanDialog.STYLE_NO_TITLE, 0);
					    	barcodeScanner.setScanResultListener(scanResultListener);
					    }
						barcodeScanner.show(fm, "BARCODE_SCAN");
					}
			}
		} catch (Exception ex) {
			RFormUtil.logException("RFormQRCodeView.scanBarcode", ex);
		}
	}
	
	/**
	 * Non-sub-detail columns get at least 100 dp in each direction, converted to pixels and scaled
	 * for font size, so a column 60 dp tall becomes 100 dp. A sub-detail column uses its own
	 * positive sizes; a missing height falls back to the text box height, which can be 0 before
	 * layout and is then measured below.
	 */
	@Override
	protected void bindColumn(Column column) {

		int height = 0;
		if (column.isSubDetailColumn()) {
			if (column.getHeight() > 0) {
				height = column.getHeight();
			} else {
				height = textBox.getHeight();
			}
		} else {
			height = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getHeight())));	// layoutParams.height
		}
		
		int width = 0;
		if (column.isSubDetailColumn() && (column.getWidth()>0)) {
			width = column.getWidth();
		} else {
			width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(100, column.getWidth())));	// layoutParams.width 
		}
		
		int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
		int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));
		
		// hide lookup button and the view before it if editing is blocked or the lookup option is invalid
		if ((isEditBlocked()) || (column.getLookup() == null) || (column.getLookup().getOptionID() <= 0)) {
			for (int z=0; z<toolbar.getChildCount(); z++) {
				if (toolbar.getChildAt(z) == lookupButton) {
					toolbar.getChildAt(z-1).setVisibility(View.GONE);
					toolbar.getChildAt(z).setVisibility(View.GONE);
					break;
				}
			}
		}
		
		if (isEditBlocked()) {
			toolbar.setVisibility(View.GONE);
			inlineButtons.setVisibility(View.GONE);
			
			cameraButton.setOnClickListener(null);
			lookupButton.setOnClickListener(null);
		} else {
			// Sub-detail columns start with both button bars hidden; the inline buttons are wired
			// here and are shown by editModeListener once editing starts.
			if (column.isSubDetailColumn()) {
				inlineButtons.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);

				inlineCameraButton.setOnClickListener(cameraClickListener);
				inlineLookupButton.setOnClickListener(lookupClickListener);
			} else {
				inlineButtons.setVisibility(View.GONE);
				toolbar.setVisibility(View.VISIBLE);
				
				cameraButton.setOnClickListener(cameraClickListener);
				lookupButton.setOnClickListener(lookupClickListener);
			}
		}
		
		textBox.setColumn(column);

		if (column.isSubDetailColumn()) {
			// Calculate missing dimensions by measuring the text box
			if (height == 0 && width > 0) {
				textBox.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = textBox.getMeasuredHeight();
			}

			if (width == 0 && height > 0) {
				textBox.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
				width = textBox.getMeasuredWidth();
			}
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.setMargins(left, top, 0, 0);
		this.setLayoutParams(layoutParams);
		
		// Every bind ends with an empty value in the text box.
		clearValue();
	}
	
	public void activateTextBox() {
		textBox.activate();
	}
	
	OnClickListener lookupClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!isEditBlocked()) {
				textBox.showLookup();
			}
		}
	};
	
	public void openLookup() {
		textBox.showLookup();
	}
	
	/**
	 * Handles a scan returned as an activity result; only request code 49374 with RESULT_OK is
	 * parsed, and null contents leave the value unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//check resultCode
		if (requestCode == 49374 && resultCode == Activity.RESULT_OK) {
			IntentResult contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (contents != null && contents.getContents() != null) {
				setCurrentValue(contents.getContents());
			}
		}
	}
	
	/**
	 * Only request 9002 is handled; the scan restarts when the first result is a grant, and a
	 * denial does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
											int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 9002) {
			// response for permission
			if (grantResults.length>0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				scanBarcode();
			}
		}
	}
	
	/**
	 * When the view is editable and still empty, focusing opens the most direct input. That is the
	 * camera scan on a device with any camera, else the lookup when one is configured, else the
	 * text box. In every other case focus simply moves to the text box.
	 */
	@Override
	public void focusIfEditable() {
		super.focusIfEditable();
		if (textBox != null && !isEditBlocked() && RFormUtil.isEmpty(getCurrentValue())) {
			
			// check if the device has a camera
			if ((getColumn() != null) && (getActivity() != null) && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
				scanBarcode();
			} else if (getColumn() != null && getColumn().getLookup() != null && getColumn().getLookup().getOptionID()>0) {
					openLookup();
			} else {
				textBox.focusIfEditable();
			}
		} else {
			textBox.requestFocus();
		}
	}
	
	@Override
	public void clearValue() {
		textBox.clearValue();
	}

	/**
	 * Uses the same null-aware change test as the keypad, so an equal value, including null to
	 * null, does nothing. The base value is stored before the text box is updated. If the text box
	 * reports the change back through innerValueListener, the repeated call therefore finds an
	 * equal value and stops.
	 */
	@Override
	public void setCurrentValue(String value) {
		if ((value != null && !value.equals(this.getCurrentValue()))
				|| (this.getCurrentValue() != null && !this.getCurrentValue().equals(value))) {
			
			String oldValue = null;
			try {
				oldValue = getCurrentValue();
				super.setCurrentValue(value);
				setIsValueChanging(true);
				
				textBox.setCurrentValue(value);
				if (getValueChangedListener() != null) {
					getValueChangedListener().onValueChanged(this, oldValue, value);
				}
			} finally {
				setIsValueChanging(false);
			}
		}
	}

	/**
	 * Disabling greys the toolbar camera and lookup buttons with an LTGRAY multiply filter and
	 * makes them unfocusable; enabling removes the filter. The text box gets the same disabled
	 * state.
	 */
	@Override
	public void setIsDisabled(boolean value) {
		super.setIsDisabled(value);
		
		if (cameraButton != null) {
			cameraButton.setEnabled(!value);
			cameraButton.setFocusableInTouchMode(!value);
			cameraButton.setFocusable(!value);
		}
		
		if (lookupButton != null) {
			lookupButton.setEnabled(!value);
			lookupButton.setFocusableInTouchMode(!value);
			lookupButton.setFocusable(!value);
		}
		
		if (textBox != null) {
			textBox.setIsDisabled(value);
		}
		
		// change color of the buttons
		if (value) {
			int color = Color.LTGRAY;
			PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			if (cameraButton != null) {
				cameraButton.setColorFilter(filter);
			}
			if (lookupButton != null) {
				lookupButton.setColorFilter(filter);
			}
		} else {
			if (cameraButton != null) {
				cameraButton.clearColorFilter();
			}
			if (lookupButton != null) {
				lookupButton.clearColorFilter();
			}
		}
	}
	
	/**
	 * Re-raises the text box's edit-mode events with this view as sender. For editable sub-detail
	 * columns it also shows the inline buttons while editing and hides them afterwards.
	 */
	ColumnEditorView.EditModeChangedListener editModeListener = new ColumnEditorView.EditModeChangedListener() {
		@Override
		public void onEditFinished(ColumnEditorView view) {
			if (getEditModeChangedListener() != null) getEditModeChangedListener().onEditFinished(RFormQRCodeView.this);
			
			Column column = getColumn();
			if (!isEditBlocked() && column != null && column.isSubDetailColumn()) inlineButtons.setVisibility(View.GONE);
		}
		
		@Override
		public void onEditStarted(ColumnEditorView view) {
			if (getEditModeChangedListener() != null) getEditModeChangedListener().onEditStarted(RFormQRCodeView.this);
			
			Column column = getColumn();
			if (!isEditBlocked() && column != null && column.isSubDetailColumn()) inlineButtons.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Focus is dropped only from the text box.
	 */
	@Override
	public void dropFocus() {
		if (textBox != null) textBox.dropFocus();
	}

	
	
}
