/*
 * Hosts the QR code scanner: a portrait camera preview under a viewfinder overlay. The camera is
 * opened only once the preview surface exists, either directly in onResume or from surfaceCreated,
 * and every resume creates a new CameraManager. initCamera then creates a CaptureActivityHandler
 * limited to QR codes with UTF-8 text. Decoded results return through handleDecode to that
 * handler, and onPause stops the handler before closing the camera driver.
 */
package com.pelverel.nvideo.ui.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pelverel.nvideo.capture.camera.CameraManager;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.IOException;
import java.util.EnumSet;

/**
 * 扫描二维码：摄像头预览 + 取景框，预览帧由 DecodeThread 解码，结果交给 CaptureActivityHandler 处理
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "CaptureActivity";

	private CameraManager cameraManager;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Survives pause, so onResume can open the camera at once; only surfaceDestroyed clears it.
	 */
	private boolean hasSurface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 摄像头按竖屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.capture_qrcode_activity);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraManager = new CameraManager();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The handler is stopped before the camera closes, and nulled so a decode that finishes
		// afterwards is dropped.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		cameraManager.closeDriver();
		// The callback is still registered only if the surface was never created.
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			cameraManager.openDriver(holder);
		} catch (IOException e) {
			Log.e(TAG, "open camera failed", e);
			ToastKit.showToast(R.string.camera_open_failed);
			finish();
			return;
		}
		// onPause nulls the handler, so one is created per resume.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, EnumSet.of(BarcodeFormat.QR_CODE), null,
					"UTF-8", cameraManager);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps initCamera to once per created surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Read by DecodeThread; null after onPause.
	 */
	Handler getHandler() {
		return handler;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * 解码成功：把文本以 SCAN_RESULT 交给 handler 判断是哪种二维码
	 */
	public void handleDecode(Result result) {
		Intent data = new Intent();
		data.putExtra("SCAN_RESULT", result.getText());
		// The text is wrapped in an Intent under SCAN_RESULT and sent as obj of
		// capture_return_scan_result.
		handler.obtainMessage(R.id.capture_return_scan_result, data).sendToTarget();
	}
}
