/*
 * Chooses and loads avatar images for views. Special relatives get a fixed drawable from
 * setSpecialAvatar. Other relatives get the default, and through setAvaterOfSomebody an image
 * found by its download url: first a file recorded in TableImage, otherwise a download on a new
 * thread whose result is posted back to the main thread. Each ImageView's tag holds the url it is
 * waiting for, and setting any other image clears the tag, so a late download never overwrites a
 * reused view.
 */
package com.pelverel.nvideo.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.TableImage;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 头像管理：特殊亲友（客服、服务项、电话联系人）用固定图标；其它亲友的头像按地址先从图片表
 * （TableImage，地址 -> 本地文件）取，没有时从文件服务器下载。
 */
public class AvatarManager {
	private static final String TAG = "AvatarManager";
	public static int DEFAULT_AVATAR_RES = R.drawable.avatar_default;
	/** 服务类型 0..5 的图标；-1 为"更多" */
	private static final int[] SERVICE_IMAGES = { R.drawable.avater_service_doctor_default,
			R.drawable.menu_service_nurse, R.drawable.menu_service_family, R.drawable.menu_service_lawyer,
			R.drawable.menu_service_market, R.drawable.menu_service_eat };
	private static AvatarManager mInstance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized AvatarManager getInstance() {
		if (mInstance == null) {
			mInstance = new AvatarManager();
		}
		return mInstance;
	}

	/** 服务类型的图标 */
	public static int getImageRes(int serviceType) {
		if (serviceType == -1) {
			return R.drawable.avatar_service_more;
		}
		// Types outside -1 and the array range, for example 6 or -2, fall back to the generic
		// service icon.
		if (serviceType >= 0 && serviceType < SERVICE_IMAGES.length) {
			return SERVICE_IMAGES[serviceType];
		}
		return R.drawable.avatar_service;
	}

	/**
	 * 亲友录中服务项（flags 含 0x20）的服务类型（relative_type）；不是服务项时为 -1
	 */
	public static int getServiceType(String qid) {
		Map<String, Object> relative = TableRelativeBook.getRelativeByQid(qid);
		Object flags = relative.get("flags");
		Object type = relative.get("relative_type");
		// flags comes back from getRelativeByQid as a Long. An unknown qid gives an empty map and
		// so -1, as does a type that does not parse.
		if (flags == null || (((Number) flags).intValue() & 0x20) == 0 || type == null) {
			return -1;
		}
		try {
			return Integer.parseInt(String.valueOf(type));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * 设置特殊亲友的头像或默认头像；terminalType 不为 null 时显示终端类型（特殊亲友不显示）
	 */
	public static void setAvatar(ImageView photo, ImageView terminalType, String qid, int flags) {
		boolean special = setSpecialAvatar(photo, qid, flags);
		if (!special) {
			// Clearing the tag makes any download still pending for this view discard its result.
			photo.setTag(null);
			photo.setImageResource(DEFAULT_AVATAR_RES);
		}
		if (terminalType != null) {
			if (special) {
				terminalType.setVisibility(View.INVISIBLE);
			} else {
				setTerminalType(terminalType, qid);
			}
		}
	}

	/**
	 * 同 setAvatar；此人在亲友录中且有头像时再取其头像
	 */
	public static void setAvaterOfSomebody(ImageView photo, ImageView terminalType, String qid, int flags) {
		setAvatar(photo, terminalType, qid, flags);
		if (setSpecialAvatar(photo, qid, flags)) {
			return;
		}
		Map<String, Object> relative = TableRelativeBook.getRelativeByQid(qid);
		Object time = relative.get("avatar_modified_time");
		Object id = relative.get("relative_id");
		// A download starts only when the row has a non-zero avatar time and an id; time 0 means
		// no avatar. The time also goes into the cached file name, so a changed avatar gets a new
		// file.
		if (time instanceof Long && 0 != (Long) time && id != null) {
			getInstance().showImageAsynOrNot(photo, ConfigOfApplication.getDownLoadAddress(
					((Number) id).longValue(), (Long) time), qid, (Long) time);
		}
	}

	/**
	 * 客服（flags 8）、服务项（0x20）、电话联系人（2）用固定图标，返回 true；其它返回 false
	 */
	public static boolean setSpecialAvatar(ImageView photo, String qid, int flags) {
		int res;
		// The checks run in this order, so flags 0x22 shows the service icon and 0x0A the
		// customer-service one.
		if ((flags & 8) != 0) {
			res = R.drawable.avatar_kefu;
		} else if ((flags & 0x20) != 0) {
			res = R.drawable.avatar_service;
		} else if ((flags & 2) != 0) {
			res = R.drawable.avatar_contact;
		} else {
			return false;
		}
		photo.setTag(null);
		photo.setImageResource(res);
		return true;
	}

	/** 按 qid 的终端类型（0 手机，1 电视，6 电脑）显示图标 */
	public static void setTerminalType(ImageView terminalType, String qid) {
		switch (TerminalInterface.getTerminalType(qid)) {
		case 0:
			terminalType.setImageResource(R.drawable.terminal_type_phone);
			break;
		case 1:
			terminalType.setImageResource(R.drawable.terminal_type_tv);
			break;
		case 6:
			terminalType.setImageResource(R.drawable.terminal_type_pc);
			break;
		default:
			// Unknown types hide the view and return before the VISIBLE at the end.
			terminalType.setVisibility(View.INVISIBLE);
			return;
		}
		terminalType.setVisibility(View.VISIBLE);
	}

	public void showImageAsynOrNot(ImageView imageView, String url, String qid, Long lastModifiedTime) {
		showImageAsynOrNot(imageView, url, qid, lastModifiedTime, true, true);
	}

	/**
	 * 显示 url 的头像：fromCache 时先用图片表中的本地文件，否则（或没有时）在线程中下载；
	 * toCache 时下载的图片存为文件并记入图片表。图片到达时视图的 tag 仍是 url 才显示。
	 */
	public void showImageAsynOrNot(final ImageView imageView, final String url, final String qid,
			final Long lastModifiedTime, boolean fromCache, final boolean toCache) {
		// The tag is set before any lookup, so the posted result can tell whether the view still
		// wants this url.
		imageView.setTag(url);
		if (fromCache) {
			String path = TableImage.getImagePath(url);
			// A recorded path whose file is gone or cannot be decoded falls through to a fresh
			// download.
			Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file name is qid_time.jpg, for example "abc_1200.jpg" for qid "abc" and time
				// 1200.
				final Bitmap bitmap = download(url, qid + "_" + lastModifiedTime + ".jpg", toCache);
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been bound to another url during the download; in that
						// case the bitmap is dropped.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap download(String url, String fileName, boolean toCache) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 gives null, and the caller then leaves the current image
			// in place.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			File file = FileManager.createFileOfImage(fileName);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// The file is kept and recorded only when caching was asked for and the file decoded;
			// otherwise it is deleted, so a bad download leaves no entry in TableImage.
			if (toCache && bitmap != null) {
				TableImage.saveImage(url, file.getPath());
			} else {
				file.delete();
			}
			return bitmap;
		} catch (Exception e) {
			// Network and file errors are logged and reported as null, the same as a non-200
			// reply.
			Log.e(TAG, "download " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
