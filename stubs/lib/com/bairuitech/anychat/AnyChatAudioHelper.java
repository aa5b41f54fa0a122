/*
 * Init ignores profile here, whereas AnyChat configures its audio by it.
 */
package com.bairuitech.anychat;

/**
 * Stand-in of the AnyChat SDK's audio helper, for running without the native engine: it only
 * remembers whether the player and the recorder are set up; no sound is played or recorded.
 */
public class AnyChatAudioHelper {

	private boolean mPlayerReady;
	private boolean mRecorderReady;

	public void InitAudioPlayer(int profile) {
		mPlayerReady = true;
	}

	public void ReleaseAudioPlayer() {
		mPlayerReady = false;
	}

	public void InitAudioRecorder(int profile) {
		mRecorderReady = true;
	}

	public void ReleaseAudioRecorder() {
		mRecorderReady = false;
	}
}
