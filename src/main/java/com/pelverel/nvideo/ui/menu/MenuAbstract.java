/*
 * Base for menu fragments that registers with the ServerMessageDispatcher singleton from onCreate
 * until onDestroy. Through isAlive it reports whether it is between those two calls, and through
 * isForeground whether it is between onStart and onStop. Subclass setup goes in init(), which runs
 * at the end of onCreate after mContext is set.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.Log;

abstract class MenuAbstract extends Fragment implements ServerMessageDispatcher.ServiceListener {
	
	private static final String TAG = "MenuAbstract";
	
	private boolean isAlive;
	private boolean isForeground;
	
	protected Context mContext;
	protected int fragmentId;
	
	protected abstract void init();
	
	@Override
	public boolean isAlive() {
		return isAlive;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isAlive = true;
		mContext = getActivity();
		
		ServerMessageDispatcher.createInstance();
		ServerMessageDispatcher.getInstance().addListener(this);
		
		Log.d(TAG, "onCreate()");
		init();
		
	}
	
	@Override
	public void onDestroy() {
		isAlive = false;
		ServerMessageDispatcher.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override  
    public void onStart() {  
        isForeground = true;
        super.onStart();  
    }
	
	@Override 
	public void onStop() { 
		isForeground = false;
		super.onStop();
	}
	
	@Override
	public boolean isForeground() {
		return isForeground;
	}

	@Override
	public void releaseDirectly() {
		
	}

	@Override
	public boolean canBackgroundRunning() {
		return false;
	}
	
	@Override
	public void onServiceStateChanged(int serviceState) {
		
	}
	
	/**
	 * Both helpers start through mContext with FLAG_ACTIVITY_NEW_TASK; mContext is null until
	 * onCreate, so they must not be called before it.
	 */
	protected void startActivity(Class<?> cls) {
		Intent intent = new Intent(mContext, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
	}
	
	protected void startActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(mContext, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
	}

	/**
	 * 点击条目滑动事件是否被拦截
	 * @return true表示已拦截
	 */
	protected boolean onItemTouchEvent() {
		return false;
	}
}
