/*
 * SwitchCamera only flips an index here; AnyChat reopens the other camera.
 */
package com.bairuitech.anychat;

/**
 * Stand-in of the AnyChat SDK's camera helper, for running without the native engine: no camera
 * is opened. The video size is the one set for the local video while the own camera is on, and
 * 0x0 while it is off.
 */
public class AnyChatCameraHelper {

	private int mWidth;
	private int mHeight;
	/** index of the camera in use: 0 the first one, 1 the other */
	private int mCameraIndex;

	public int[] getVideoSize() {
		return new int[] { mWidth, mHeight };
	}

	public void SwitchCamera() {
		mCameraIndex = 1 - mCameraIndex;
	}

	void setVideoSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
