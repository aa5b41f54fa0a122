/*
 * Drives the default back camera for code scanning. openDriver opens it and attaches the preview
 * surface, startPreview and stopPreview toggle the preview, and requestPreviewFrame asks for a
 * single frame, which is delivered through a Handler to the decoder. All methods synchronize on
 * the instance. Calls must follow the order open, start, request (repeated), stop, close; a
 * request without an open, previewing camera is dropped with a log line.
 */
package com.pelverel.nvideo.capture.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.pelverel.nvideo.kit.Log;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的摄像头：打开后置摄像头、预览到 SurfaceHolder，按请求取一帧预览数据交给解码线程。
 */
public final class CameraManager {
	private static final String TAG = "CameraManager";

	private Camera camera;
	private boolean previewing;

	/**
	 * 打开摄像头并预览到 holder；打不开时抛出 IOException
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		// A camera that is already open is reused; only the surface, orientation and focus are
		// applied again.
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				// Camera.open throws RuntimeException when the camera is busy or unavailable and
				// returns null when there is no back camera; both cases reach callers as
				// IOException.
				throw new IOException(e);
			}
			if (camera == null) {
				throw new IOException("no back camera");
			}
		}
		camera.setPreviewDisplay(holder);
		// 竖屏显示
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			// Clearing the one-shot callback first keeps a pending frame request from being
			// delivered after the preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * 取下一帧预览：数据发到 handler，what = message，arg1/arg2 = 宽/高，obj = YUV 数据
	 */
	public synchronized void requestPreviewFrame(final Handler handler, final int message) {
		if (camera == null || !previewing) {
			Log.d(TAG, "no preview, frame not requested");
			return;
		}
		// One-shot: each request yields at most one frame, so the decoder must request again for
		// the next one.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				// The size is read at delivery, so it matches the current preview settings; the
				// data is in the camera's preview format, NV21 unless changed.
				Camera.Size size = camera.getParameters().getPreviewSize();
				handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
			}
		});
	}
}
