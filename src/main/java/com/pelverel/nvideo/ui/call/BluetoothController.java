/*
 * Routes call audio to a connected Bluetooth headset over SCO. initBluetooth fetches the
 * AudioManager and, only when off-call SCO is available and the adapter is enabled, asks for the
 * headset profile proxy. When the proxy connects with at least one connected device, SCO is
 * started and a receiver watches SCO state. This object is itself the TimerTask that retries
 * startBluetoothSco every second until SCO reports connected. release undoes each step that
 * happened and restores the saved mute and mode, and it nulls the context and AudioManager, so the
 * controller serves one call.
 */
package com.pelverel.nvideo.ui.call;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.pelverel.nvideo.kit.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙控制
 */
public final class BluetoothController extends TimerTask {
	
	private static final String TAG = "BluetoothController";
	
	private static final int CHECK_BLUETOOTH_PERIOD = 1000;
	
	private Context mContext;
	
	/**
	 * Saved on the first SCO connect and written back by release.
	 */
	private boolean oldMuteState;
	
	private int oldModeState;
	
	private AudioManager mAudioManager;
	
	private Timer mTimer;
	
	private BluetoothAdapter mBluetoothAdapter;
	
	private BluetoothHeadset mBluetoothHeadset;
	
	/**
	 * Records that getProfileProxy was requested, so release stops SCO and closes the proxy only
	 * in that case.
	 */
	private boolean hasProfileProxy = false;
	
	/**
	 * Set when SCO audio has connected; tells release to restore the saved mute state and mode.
	 */
	private boolean isBluetoothUsed;
	
	private BroadcastReceiver mScoReceiver;
	
	public BluetoothController(Context c) {
		mContext = c;
	}
	
	private void startTimer() {
		// The null check prevents scheduling this task twice while non-connected updates keep
		// arriving.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(this, CHECK_BLUETOOTH_PERIOD, CHECK_BLUETOOTH_PERIOD);
		}
	}

	private void stopTimer() {
		// cancel() marks this TimerTask cancelled, and java.util.Timer refuses to schedule a
		// cancelled task again, so the retries cannot be restarted after this.
		cancel();
		if (mTimer != null) {
			mTimer.purge();     //立即从计时器任务队列中移去所有已取消的任务。
			mTimer.cancel();    //终止此计时器，丢弃所有当前已安排的任务。
			mTimer = null;
		}
	}
	
    @Override
	public void run() {
    	if (mAudioManager != null) {
    		mAudioManager.startBluetoothSco();
    	}
	}
    
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile != BluetoothProfile.HEADSET) {
				return;
			}
			mBluetoothHeadset = (BluetoothHeadset) proxy;
			
			List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
			Log.d(TAG, "bluetooth-onServiceConnected() size=" + list.size());
			
			// At least one device in the list must report STATE_CONNECTED before SCO is started.
			if (list.size() != 0) {
				boolean isConnected = false;
				for (BluetoothDevice dev : list) {
					int connectState = mBluetoothHeadset.getConnectionState(dev);
					if (BluetoothProfile.STATE_CONNECTED == connectState) {
						isConnected = true;
						break;
					}
				}
				Log.d(TAG, "bluetooth-onServiceConnected() isConnected=" + isConnected);
				if (isConnected) {
					
					mAudioManager.startBluetoothSco();
					
					// The receiver is kept in mScoReceiver so release can unregister it if SCO
					// never connected.
					mContext.registerReceiver(mScoReceiver = new BroadcastReceiver() {
						
						@Override
						public void onReceive(Context context, Intent intent) {
							int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
							Log.d(TAG, "bluetooth-onReceive() state=" + state);
							// The first CONNECTED update stops the retries and stores the current
							// mute and mode, so release() can restore them. It then unregisters
							// this receiver, so the values are stored once. Any other state starts
							// the one-second retry timer. release() unregisters it if still there.
							if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
								isBluetoothUsed = true;
								stopTimer();
								mAudioManager.setBluetoothScoOn(true);
								oldMuteState = mAudioManager.isMicrophoneMute();
								oldModeState = mAudioManager.getMode();
								mAudioManager.setMicrophoneMute(false);
								mAudioManager.setMode(AudioManager.MODE_IN_CALL);
								mContext.unregisterReceiver(this);
								mScoReceiver = null;
							} else {
								startTimer();
							}
						}
					}, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
					
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = null;
			}
		}
	};
    
    public void initBluetooth() {
    	mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	// Without off-call SCO support nothing is requested, hasProfileProxy stays false and
    	// release only clears fields.
    	if (mAudioManager.isBluetoothScoAvailableOffCall()) {
    		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				hasProfileProxy = true;
				mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
			}
		}
    }
    
    public void release() {
        stopTimer();
        if (mScoReceiver != null) {
        	mContext.unregisterReceiver(mScoReceiver);
        	mScoReceiver = null;
        }
        // The context is cleared only after unregisterReceiver above, which needs it.
        mContext = null;
    	if (hasProfileProxy) {
    		hasProfileProxy = false;
    		mAudioManager.stopBluetoothSco();
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
		}
    	// Mute and mode are restored only if the receiver saw a connect, since otherwise the saved
    	// values were never filled.
    	if (isBluetoothUsed) {
    		isBluetoothUsed = false;
    		mAudioManager.setBluetoothScoOn(false);
    		mAudioManager.setMicrophoneMute(oldMuteState);
			mAudioManager.setMode(oldModeState);
		}
		mAudioManager = null;
    }
	
}
