/*
 * Builds the camera, gallery and crop intents for an avatar, then turns the returned result into a
 * JPEG file, shows it and uploads it. setPicToView runs on the caller's thread up to the display
 * step and then hands the upload to a new thread. Every outcome reaches the handler as one message
 * with what 0, whose obj is the server reply text or null.
 */
package com.pelverel.nvideo.kit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.config.ConfigOfApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 头像：拍照、从相册选图、裁剪，保存后上传到文件服务器。
 * 上传：以 POST 把 JPEG 发到本账号的头像地址（ConfigOfApplication.getDownLoadAddress，时间为上传时刻），
 * 服务器的应答文本（"true" 为成功）或 null（失败）作为消息的 obj 发给 handler。
 */
public class PhotoKit {
	private static final String TAG = "PhotoKit";
	/**
	 * Used only for its ContentResolver, when the result arrives as a content Uri.
	 */
	private final Activity mActivity;

	public PhotoKit(Activity activity) {
		mActivity = activity;
	}

	/** 拍照，照片写入 file */
	public Intent doTakePhoto(File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full photo to this file instead of returning it,
		// which is why setPicToView falls back to decoding the file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/** 从相册选图 */
	public Intent fromPhotosFromPhoneContent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/** 裁剪为正方形，结果图片放在返回数据中 */
	public Intent startPhotoZoom(Uri uri, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		// return-data asks the cropper to put the cropped Bitmap in the result extras under
		// "data", the first source setPicToView checks.
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * 取裁剪结果（或所选图片、所拍照片），存入 file，显示并上传；isDelete 时上传后删除 file
	 */
	public void setPicToView(Intent data, final File file, ImageView imageView, final boolean isDelete,
			final Handler handler) {
		Bitmap bitmap = null;
		try {
			// Sources are tried in order: a Bitmap in the "data" extra (crop result), then the
			// content Uri (gallery pick), then the file itself (camera output).
			Bundle extras = data == null ? null : data.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				bitmap = extras.getParcelable("data");
			} else if (data != null && data.getData() != null) {
				InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				bitmap = BitmapFactory.decodeFile(file.getPath());
			}
			if (bitmap == null) {
				handler.obtainMessage(0, null).sendToTarget();
				return;
			}
			// Re-encoded at JPEG quality 90 over the file, so the uploaded file is always JPEG
			// whatever the source format.
			OutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "save avatar", e);
			handler.obtainMessage(0, null).sendToTarget();
			return;
		}
		// This touches the view, so setPicToView must be called on the UI thread.
		imageView.setImageBitmap(bitmap);
		final String address = ConfigOfApplication.getDownLoadAddress(
				Long.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID), System.currentTimeMillis());
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.obtainMessage(0, upload(address, file)).sendToTarget();
				// Deleted once the upload has finished, whether it succeeded or not.
				if (isDelete) {
					file.delete();
				}
			}
		}).start();
	}

	/** 上传文件，返回服务器的应答文本；失败时为 null */
	private static String upload(String address, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/jpeg");
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read reports the end of the file.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			// Any status other than 200 yields null, the same result as a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream reply = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int n; (n = reply.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			reply.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "upload " + address, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
