package com.bairuitech.anychat;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the AnyChat SDK's video helper, for running without the native engine: it keeps
 * the bound surfaces and which user's video each one shows; nothing is drawn.
 */
public class AnyChatVideoHelper {

	private final List<SurfaceHolder> mHolders = new ArrayList<SurfaceHolder>();
	private final Map<Integer, Integer> mUserOfIndex = new HashMap<Integer, Integer>();

	/** @return the index of the bound surface, -1 for null (no video to show) */
	public int bindVideo(SurfaceHolder holder) {
		if (holder == null) {
			return -1;
		}
		if (!mHolders.contains(holder)) {
			mHolders.add(holder);
		}
		return mHolders.indexOf(holder);
	}

	public void SetVideoUser(int index, int userid) {
		mUserOfIndex.put(index, userid);
	}
}
