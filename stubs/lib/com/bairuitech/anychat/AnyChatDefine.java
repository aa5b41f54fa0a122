package com.bairuitech.anychat;

/**
 * Stand-in of the AnyChat SDK's constants, for running without the native engine: only the
 * option and record flag names that the app uses.
 */
public class AnyChatDefine {
	public static final int BRAC_SO_RECORD_TMPDIR = 11;
	public static final int BRAC_SO_SNAPSHOT_TMPDIR = 15;
	public static final int BRAC_SO_LOCALVIDEO_BITRATECTRL = 30;
	public static final int BRAC_SO_LOCALVIDEO_FPSCTRL = 33;
	public static final int BRAC_SO_LOCALVIDEO_APPLYPARAM = 35;
	public static final int BRAC_SO_LOCALVIDEO_WIDTHCTRL = 38;
	public static final int BRAC_SO_LOCALVIDEO_HEIGHTCTRL = 39;
	public static final int BRAC_SO_LOCALVIDEO_OVERLAY = 92;

	public static final int ANYCHAT_RECORD_FLAGS_VIDEO = 0x01;
	public static final int ANYCHAT_RECORD_FLAGS_AUDIO = 0x02;
}
