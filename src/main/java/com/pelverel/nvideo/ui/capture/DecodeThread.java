/*
 * Decodes camera preview frames with zxing on its own thread. The constructor sets the reader's
 * hints once. run creates a Looper and handler, then releases the latch that getHandler waits on.
 * Each capture_decode message carries the frame bytes in obj and the width and height in arg1 and
 * arg2. The outcome goes to the activity's handler, and capture_quit ends the loop.
 */
package com.pelverel.nvideo.ui.capture;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：在自己的 Looper 上收 capture_decode（一帧预览数据），用 zxing 解码，
 * 结果以 capture_decode_succeeded / capture_decode_failed 发回 CaptureActivity 的 handler；收到 capture_quit 退出。
 */
final class DecodeThread extends Thread {
	private static final String TAG = "DecodeThread";

	private final CaptureActivity activity;
	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet,
			ResultPointCallback resultPointCallback) {
		this.activity = activity;
		// Base hints are copied into a new map; formats are added only when non-empty, and the
		// charset only when given.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
		multiFormatReader.setHints(hints);
	}

	/**
	 * Blocks until run has created the handler; if the wait is interrupted, the handler is
	 * returned as it stands and may still be null.
	 */
	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		// prepare must come first, because the Handler binds to this thread's Looper.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.capture_decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.capture_quit) {
					// Quitting ends Looper.loop, so run returns and the thread finishes.
					Looper.myLooper().quit();
				}
			}
		};
		handlerInitLatch.countDown();
		Looper.loop();
	}

	/**
	 * 解码一帧 YUV 预览数据（整帧）
	 */
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		try {
			// The whole frame is the crop area (offset 0, full width and height), not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					source)));
		} catch (ReaderException e) {
			// 这一帧没有二维码
		} catch (RuntimeException e) {
			Log.e(TAG, "decode error", e);
		} finally {
			// Reset runs in finally, so state from decodeWithState never carries over to the next
			// frame.
			multiFormatReader.reset();
		}
		Handler captureHandler = activity.getHandler();
		// The activity's handler is null after onPause; the result is then dropped.
		if (captureHandler == null) {
			return;
		}
		if (rawResult != null) {
			Message.obtain(captureHandler, R.id.capture_decode_succeeded, rawResult).sendToTarget();
		} else {
			// Failure is reported as well, with no payload.
			Message.obtain(captureHandler, R.id.capture_decode_failed).sendToTarget();
		}
	}
}
