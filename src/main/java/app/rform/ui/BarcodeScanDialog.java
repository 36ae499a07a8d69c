/*
 * Dialog fragment that scans barcodes continuously and reports them to a ScanResultListener.
 * onCreateDialog picks one of two paths. When Play services are available, a CameraView feeds
 * preview frames to an ML Kit barcode scanner. Otherwise, or if camera setup throws, a ZXing
 * DecoratedBarcodeView decodes continuously. Both paths hand matches to a single-thread executor,
 * which drops a repeat of the last value within 5000 ms before notifying the listener. The
 * processing and paused flags are shared across camera, decoder and executor threads and gate new
 * work. Lifecycle callbacks open, close and resize the scanner view and reset the duplicate
 * filter.
 */
package app.rform.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;

/**
 * Dialog that scans barcodes with the camera, or with a fallback scanner view.
 */
public class BarcodeScanDialog extends DialogFragment {

    /**
     * Set while a frame or result is being handled. New frames and fallback results are ignored
     * until the success, failure, error or executor path clears it.
     */
    private boolean processing;
    /**
     * True from onPause until the end of onResume. It is checked at each stage, so work still in
     * flight after a pause is discarded.
     */
    private boolean paused;

    private ScanResultListener scanListener;
    private ViewGroup container;

    private CameraView cameraView;
    private DecoratedBarcodeView barcodeView;

    /**
     * Last reported raw value and the time it was reported, used to suppress the same code within
     * 5000 ms. Both are reset on pause and on resume.
     */
    private String lastResult;
    private long lastScanTime;
    /**
     * Starts true and is cleared in onCreateDialog when Play services are unavailable or camera
     * setup fails, which selects the fallback scanner view.
     */
    private boolean useCamera = true;

    /**
     * Single-thread executor, so duplicate checks, lastResult updates and listener calls run one
     * at a time on its thread.
     */
    private ExecutorService executor;
    /**
     * Created only on the camera path; while it is null the frame processor skips every frame.
     */
    private BarcodeScanner barcodeReader;

    /**
     * Runs for each CameraView preview frame and starts a decode only when none is in progress.
     * Setting processing blocks further frames until one of the completion paths below clears it.
     */
    FrameProcessor frameCallback = new FrameProcessor() {
        @Override
        public void process(Frame frame) {
            try {
                if (processing || paused) {
                    return;
                }
                if (barcodeReader==null) {
                    return;
                }

                processing = true;
                int rotation = frame.getRotation();
                int format = frame.getFormat();
                // Any byte format other than NV21 is described to the scanner as YV12.
                int outputFormat = format == android.graphics.ImageFormat.NV21 ? android.graphics.ImageFormat.NV21 : android.graphics.ImageFormat.YV12;

                InputImage luminance = null;
                if (frame.getDataClass().equals(byte[].class)) {
                    // The bytes are cloned because decoding finishes asynchronously after process
                    // returns, and the frame's buffer is only valid during the call.
                    byte[] data = ((byte[]) frame.getData()).clone();
                    luminance = InputImage
                            .fromByteArray(data, frame.getSize().getWidth(), frame.getSize().getHeight(), rotation, outputFormat);
                }
                else if (frame.getDataClass().equals(Image.class)) {
                    Image image = frame.getData();
                    luminance = InputImage.fromMediaImage(image, rotation);
                }
                if (luminance!=null) {
                    Task<List<Barcode>> task = barcodeReader.process(luminance);
                    task.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> items) {
                            try {
                                // An empty result, or a pause, clears processing here directly, so
                                // the next frame can be decoded without going through the
                                // executor.
                                if (paused || items==null || items.isEmpty()) {
                                    processing = false;
                                    return;
                                }
                                // Filtering and the listener call move to the executor; processing
                                // stays set until that task's finally block.
                                executor.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (paused) {
                                                return;
                                            }
                                            for (Barcode item : items) {
                                                if (item.getFormat() == -1 || item.getFormat() == 0 || RFormUtil.isEmpty(item.getRawValue())) {
                                                    continue;
                                                }
                                                // A raw value equal to the last report is dropped
                                                // while lastScanTime is unset or at most 5000 ms
                                                // old. For example, a repeat 4 s later is ignored
                                                // and one 6 s later is reported again. A dropped
                                                // duplicate ends the whole frame rather than trying
                                                // later items.
                                                if (!RFormUtil.isEmpty(lastResult) && lastResult.equals(item.getRawValue())
                                                        && (lastScanTime <= 0 || (System.currentTimeMillis()- lastScanTime)<=5000)) {
                                                    return;
                                                }
                                                RFormUtil.logDebug("BarcodeScanned", String.format("%s (%s)", item.getRawValue(), formatBarcodeType(item.getFormat())));
                                                lastResult = item.getRawValue();
                                                lastScanTime = System.currentTimeMillis();
                                                if (scanListener!=null) {
                                                    scanListener.onBarcodeScanned(item);
                                                }
                                                // only the first usable barcode of a frame is reported
                                                return;
                                            }
                                        } catch (Exception e) {
                                            RFormUtil.logException("RFormBarcodeScanFragment.onSuccess", e);
                                        } finally {
                                            processing = false;
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // If submitting fails, no task will run its finally block, so the
                                // flag is cleared here.
                                processing = false;
                                RFormUtil.logException("RFormBarcodeScanFragment.onSuccess", e);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A failed decode releases the flag so the next frame can be tried.
                            processing = false;
                            RFormUtil.logException("RFormBarcodeScanFragment.onFailure", e);
                        }
                    });
                    // An Image frame cannot be copied, so it is held until its decode completes.
                    if (frame.getDataClass().equals(Image.class)) {
                        // If the decode failed, Tasks.await throws, and the outer catch also
                        // clears processing and logs.
                        Tasks.await(task);
                    }
                }
            } catch (Exception e) {
                processing = false;
                RFormUtil.logException("RFormBarcodeScanFragment.process", e);
            }
        }
    };

    /**
     * Sizes the dialog to a square of 95% of the shorter screen side; for example, 1080x2340 gives
     * 1026x1026. Failures are only logged.
     */
    private void updateDialogSize() {
        try {
            int maxDimen = (Math.min(RFormUtil.getScreenSize().x, RFormUtil.getScreenSize().y)*95)/100;
            requireDialog().getWindow().setLayout(maxDimen, maxDimen);
        } catch (Exception e) {
            RFormUtil.logException("RFormBarcodeScanFragment.updateDialogSize", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // paused is set first so frames and queued tasks that arrive during shutdown are
            // discarded. The duplicate filter is reset so the same code can be reported right
            // after returning.
            paused = true;
            lastResult = null;
            lastScanTime = 0;
            if (cameraView!=null) {
                if (cameraView.isOpened()) {
                    cameraView.close();
                }
            }
            if (barcodeView!=null) {
                barcodeView.pause();
            }
        } catch (Exception e) {
            processing = false;
            RFormUtil.logException("RFormBarcodeScanFragment.onPause", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            updateDialogSize();
            // Exactly one of cameraView and barcodeView is non-null after onCreateDialog, so only
            // the active scanner is restarted here.
            if (cameraView!=null) {
                if (!cameraView.isOpened()) {
                    cameraView.open();
                }
            }
            if (barcodeView!=null) {
                barcodeView.resume();
            }
            paused = false;
            lastResult = null;
            lastScanTime = 0;
        } catch (Exception e) {
            processing = false;
            RFormUtil.logException("RFormBarcodeScanFragment.onResume", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The negative button only dismisses the dialog; results reach the caller only through the
        // listener.
        AlertDialog.Builder builder =  new AlertDialog.Builder(requireActivity())
                .setNegativeButton(getResources().getText(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });

        FragmentActivity activity = requireActivity();
        // Inflated with a null parent because the AlertDialog hosts it through setView; the chosen
        // scanner view is added into it below.
        container = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.fragment_rform_barcode_scan, null);

        if (useCamera) {
            try {
                // Any availability status other than 0, or an exception during the check, disables
                // the camera path.
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                if (status != 0) {
                    useCamera = false;
                }
            } catch (Exception e) {
                useCamera = false;
                RFormUtil.logException("RFormBarcodeScanFragment.onCreateDialog", e);
            }
        }
        if (useCamera) {
            try {
                // Frames reach frameCallback only after the view is opened, which happens in
                // onResume rather than here.
                cameraView = new CameraView(activity);
                cameraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                cameraView.setFacing(Facing.BACK);
                cameraView.setFlash(Flash.AUTO);
                cameraView.setAudio(Audio.OFF);
                cameraView.setKeepScreenOn(true);
                cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
                cameraView.addFrameProcessor(frameCallback);
                cameraView.addCameraListener(new CameraListener() {
                    @Override
                    public void onCameraError(CameraException exception) {
                        super.onCameraError(exception);
                        RFormUtil.logException("RFormBarcodeScanFragment.onCameraError", exception);
                    }
                });
                container.addView(cameraView);
                barcodeReader = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build());
            }
            catch (Exception e) {
                // When setup fails, the partly built camera view and the reader are discarded, and
                // useCamera false routes to the fallback block below.
                useCamera = false;
                barcodeReader = null;
                if (cameraView!=null) {
                    cameraView.close();
                    cameraView = null;
                }
                RFormUtil.logException("RFormBarcodeScanFragment.onCreateDialog", e);
            }

        }
        if (!useCamera) {
            // IntentIntegrator only builds an Intent carrying formats and options, which
            // initializeFromIntent reads to configure the embedded view; no activity is launched.
            IntentIntegrator config = new IntentIntegrator(activity);
            config.setDesiredBarcodeFormats("QR_CODE", "CODE_39", "CODE_93", "CODE_128", "UPC_A", "UPC_E", "EAN_8", "EAN_13");
            config.setBeepEnabled(false);
            config.addExtra("TRY_HARDER", true);
            config.addExtra(Intents.Scan.SCAN_TYPE, Intents.Scan.NORMAL_SCAN);
            config.setPrompt("");

            barcodeView = new DecoratedBarcodeView(activity);
            barcodeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(barcodeView);

            barcodeView.initializeFromIntent(config.createScanIntent());
            barcodeView.decodeContinuous(barcodeCallback);
        }

        // The executor is created after the views, but frames and results only arrive once a view
        // is opened or resumed in onResume, so both callbacks find it set.
        executor = Executors.newSingleThreadExecutor();
        builder.setView(container);
        return builder.create();
    }

    /**
     * The listener is read on the executor thread and on the fallback decoder's callback thread.
     * While it is null, matches still update the duplicate filter but are not reported.
     */
    public void setScanResultListener(ScanResultListener listener) {
        this.scanListener = listener;
    }

    /**
     * Receives DecoratedBarcodeView results on the fallback path. Unlike the camera path,
     * processing is set inside the executor task, not before submitting.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            try {
                if (processing || paused) {
                    return;
                }
                if (result==null || result.getText()==null) {
                    return;
                }

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (paused) {
                                return;
                            }
                            processing = true;

                            // Reports when there is no previous value, when the text differs, or
                            // when the last report is over 5000 ms old. For example, the same text
                            // 3 s later is dropped and 6 s later is reported.
                            if (RFormUtil.isEmpty(lastResult) || !lastResult.equals(result.getText()) ||
                                    lastScanTime>0 && System.currentTimeMillis() - lastScanTime>5000) {
                                RFormUtil.logDebug("BarcodeScanned", String.format("%s (%s)", result.getText(), result.getBarcodeFormat().name()));
                                lastResult = result.getText();
                                lastScanTime = System.currentTimeMillis();

                                if (scanListener!=null) {
                                    scanListener.onBarcodeResult(result);
                                }
                            }
                        } catch (Exception e) {
                            RFormUtil.logException("RFormBarcodeScanFragment.barcodeResult", e);
                        } finally {
                            // Cleared in finally so that a listener exception does not block later
                            // results.
                            processing = false;
                        }
                    }
                });

            } catch (Exception e) {
                RFormUtil.logException("RFormBarcodeScanFragment.barcodeResult", e);
                processing = false;
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            if (scanListener!=null) {
                scanListener.onResultPoints(resultPoints);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Resized on every configuration change. The camera, if used, is closed and reopened
            // 100 ms later on a Handler bound to this thread's Looper, while the fallback view
            // keeps running.
            updateDialogSize();
            if (cameraView!=null) {
                if (cameraView.isOpened()) {
                    cameraView.close();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The state is checked again because it may have changed during the
                            // delay.
                            if (!cameraView.isOpened()) {
                                cameraView.open();
                            }
                        } catch (Exception e) {
                            processing = false;
                            RFormUtil.logException("RFormBarcodeScanFragment.onConfigurationChanged", e);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            processing = false;
            RFormUtil.logException("RFormBarcodeScanFragment.onConfigurationChanged", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (cameraView!=null) {
                // destroy releases the CameraView for good, unlike close in onPause, so it is
                // called only as the fragment goes away.
                cameraView.destroy();
            }
        } catch (Exception e) {
            processing = false;
            RFormUtil.logException("RFormBarcodeScanFragment.onDestroy", e);
        }
    }

    /**
     * Maps an ML Kit format constant to a label used only in the debug log; formats not listed
     * yield an empty string.
     */
    private String formatBarcodeType(int type) {
        switch (type) {
            case Barcode.FORMAT_CODE_128: return "Code 128";
            case Barcode.FORMAT_CODE_39: return "Code 39";
            case Barcode.FORMAT_CODE_93: return "Code 93";
            case Barcode.FORMAT_CODABAR: return "Codabar";
            case Barcode.FORMAT_DATA_MATRIX: return "Data Matrix";
            case Barcode.FORMAT_EAN_13: return "EAN 13";
            case Barcode.FORMAT_EAN_8: return "EAN 8";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_QR_CODE: return "QR Code";
            case Barcode.FORMAT_UPC_A: return "UPC-A";
            case Barcode.FORMAT_UPC_E: return "UPC-E";
            case Barcode.FORMAT_PDF417: return "PDF-471";
            case Barcode.FORMAT_AZTEC: return "AZTEC";

            default:
                return "";
        }
    }

    /**
     * Receives results from whichever path is active: onBarcodeScanned from the camera decoder and
     * onBarcodeResult from the fallback view, both on the executor thread. onResultPoints receives
     * candidate points from the fallback decoder only.
     */
    public interface ScanResultListener {

        void onBarcodeResult(BarcodeResult result);

        void onBarcodeScanned(Barcode result);

        void onResultPoints(List<ResultPoint> resultPoints);
    }
}
