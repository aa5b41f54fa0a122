/*
 * Every call answers at once and raises no events here. AnyChat reports the results of connecting,
 * logging in and entering a room later, through its event callbacks.
 */
package com.bairuitech.anychat;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the AnyChat SDK's core, for running without the native engine. It keeps the state
 * that the calls set (server, login, room, which users' cameras and microphones are on, which
 * users are recorded, the options) and sends no media and reaches no server. User id -1, like
 * the logged-in user's own id, means this device.
 */
public class AnyChatCoreSDK {

	public static AnyChatAudioHelper mAudioHelper = new AnyChatAudioHelper();
	public static AnyChatCameraHelper mCameraHelper = new AnyChatCameraHelper();
	public AnyChatVideoHelper mVideoHelper = new AnyChatVideoHelper();

	private static AnyChatCoreSDK sInstance;
	private static final Map<Integer, Object> sOptions = new HashMap<Integer, Object>();

	private String mServerAddress;
	private int mServerPort;
	private int mSelfUserId = -1;
	private int mRoomId = -1;
	private final Set<Integer> mCameraOpen = new HashSet<Integer>();
	private final Set<Integer> mSpeakOpen = new HashSet<Integer>();
	private final Set<Integer> mRecording = new HashSet<Integer>();

	public static synchronized AnyChatCoreSDK getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AnyChatCoreSDK();
		}
		return sInstance;
	}

	public int InitSDK(int osver, int flags) {
		return 0;
	}

	public int Connect(String address, int port) {
		mServerAddress = address;
		mServerPort = port;
		return 0;
	}

	/** A numeric user name is taken as the user id that the server would give. */
	public int Login(String userName, String password) {
		try {
			mSelfUserId = Integer.parseInt(userName);
		} catch (NumberFormatException e) {
			mSelfUserId = -1;
		}
		return 0;
	}

	public int EnterRoom(int roomid, String password) {
		mRoomId = roomid;
		return 0;
	}

	/** Leaving the room closes every camera, microphone and recording of it. */
	public int LeaveRoom(int roomid) {
		mRoomId = -1;
		mCameraOpen.clear();
		mSpeakOpen.clear();
		mRecording.clear();
		mCameraHelper.setVideoSize(0, 0);
		return 0;
	}

	public int Logout() {
		LeaveRoom(-1);
		mSelfUserId = -1;
		mServerAddress = null;
		return 0;
	}

	public int UserCameraControl(int userid, int bopen) {
		int user = self(userid);
		if (bopen != 0) {
			mCameraOpen.add(user);
		} else {
			mCameraOpen.remove(user);
		}
		if (user == -1) {
			mCameraHelper.setVideoSize(bopen != 0 ? option(AnyChatDefine.BRAC_SO_LOCALVIDEO_WIDTHCTRL, 320) : 0,
					bopen != 0 ? option(AnyChatDefine.BRAC_SO_LOCALVIDEO_HEIGHTCTRL, 240) : 0);
		}
		return 0;
	}

	public int UserSpeakControl(int userid, int bopen) {
		if (bopen != 0) {
			mSpeakOpen.add(self(userid));
		} else {
			mSpeakOpen.remove(self(userid));
		}
		return 0;
	}

	/**
	 * Keeps whether the user is being recorded. A started recording leaves an empty placeholder
	 * video file in the record folder option (there is no media to write).
	 */
	public int StreamRecordCtrl(int userid, int bstartrecord, int flags, int param) {
		if (bstartrecord != 0) {
			mRecording.add(self(userid));
			placeholder(AnyChatDefine.BRAC_SO_RECORD_TMPDIR, ".mp4", null);
		} else {
			mRecording.remove(self(userid));
		}
		return 0;
	}

	/** Saves a one-colour placeholder picture in the snapshot folder option (there is no video). */
	public int SnapShot(int userid, int flags, int param) {
		if (mRoomId == -1) {
			return -1;
		}
		placeholder(AnyChatDefine.BRAC_SO_SNAPSHOT_TMPDIR, ".jpg", Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565));
		return 0;
	}

	/** A file named by the time in the folder that the option names; a picture is written as JPEG. */
	private static void placeholder(int folderOption, String extension, Bitmap picture) {
		Object folder = sOptions.get(folderOption);
		if (folder == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File((String) folder, System.currentTimeMillis() + extension));
			if (picture != null) {
				picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			out.close();
		} catch (IOException e) {
			// no placeholder then: the recording or snapshot itself stays kept as state only
		}
	}

	public static int SetSDKOptionInt(int optname, int value) {
		sOptions.put(optname, value);
		return 0;
	}

	public static int SetSDKOptionString(int optname, String value) {
		sOptions.put(optname, value);
		return 0;
	}

	private int self(int userid) {
		return userid == mSelfUserId ? -1 : userid;
	}

	private static int option(int optname, int defaultValue) {
		Object value = sOptions.get(optname);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}
}
