/*
 * Runs a zxing barcode scan in an activity with its own toolbar. onCreate builds the
 * CaptureManager over the DecoratedBarcodeView and starts decoding at once. Every later lifecycle,
 * state-saving and permission callback is passed on to that same CaptureManager, so it can start
 * and stop the camera and deliver its result. Key presses go to the scanner view first.
 */
package com.ixnerel.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixnerel.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The barcode scanner screen handed to IntentIntegrator.setCaptureActivity: zxing's own
 * CaptureManager and DecoratedBarcodeView below a Toolbar. The CaptureManager sets the scan
 * result, which IntentIntegrator.parseActivityResult reads back in the calling screen.
 */
public class ToolbarCaptureActivity extends AppCompatActivity {
    /**
     * Created in onCreate, and every later callback relies on it being set.
     */
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_capture);

        Toolbar toolbar = (Toolbar) findViewById(R.id.capture_toolbar);
        toolbar.setTitle(R.string.scan_code_title);
        setSupportActionBar(toolbar);

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan options from the launching intent, and the saved state after a recreate,
        // before decode starts scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing these on lets the CaptureManager resume and pause the camera together with the
        // activity.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the scanner view consumes stop here, and all other keys fall through to the
        // activity's default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
