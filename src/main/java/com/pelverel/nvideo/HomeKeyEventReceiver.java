/*
 * Keeps one shared receiver that turns close-system-dialogs broadcasts whose "reason" extra is
 * "homekey" into onHomeKeyPressed() calls on each registered HomeKeyListener. The listener list is
 * created together with the instance in getInstance(), and the constructor is private, so the
 * instance comes only from there. Listeners join and leave through add/remove.
 */
package com.pelverel.nvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;

public final class HomeKeyEventReceiver extends BroadcastReceiver {

    private final static String REASON = "reason";
	private final static String HOMEKEY = "homekey";
	private static HomeKeyEventReceiver sInstance;

    private LinkedList<HomeKeyListener> mHomeKeyListeners;

	/**
	 * Lazy creation without synchronization; the listener list is only created here, so the
	 * instance must come from this method before any listener is added.
	 */
	public static HomeKeyEventReceiver getInstance() {
		if (sInstance == null) {
			sInstance = new HomeKeyEventReceiver();
			sInstance.mHomeKeyListeners = new LinkedList<HomeKeyEventReceiver.HomeKeyListener>();
		}
	    return sInstance;
    }

	private HomeKeyEventReceiver() {

    }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			homeKey(context, intent);
		}
	}

    public void addHomeKeyListener(HomeKeyListener listener) {
    	if (listener != null) {
    		mHomeKeyListeners.add(listener);
    	}
    }
    
    public void removeHomeKeyListener(HomeKeyListener listener) {
    	if (listener != null) {
    		mHomeKeyListeners.remove(listener);
    	}
    }

	private void homeKey(final Context context, Intent intent) {
		// A missing extra yields null and the broadcast is ignored.
		String reason = intent.getStringExtra(REASON);

		if (reason != null) {
			if (reason.equals(HOMEKEY)) {
				// Walking from the end lets a listener remove itself inside its callback without
				// skipping the others: removing index i only shifts later entries, which were
				// already notified.
				for (int i = mHomeKeyListeners.size() - 1; i >= 0; i--) {
					HomeKeyListener listener = mHomeKeyListeners.get(i);
					listener.onHomeKeyPressed();
				}
			} else if (reason.equals("recentapps")) {
			}
		}
	}

    public interface HomeKeyListener {
    	public void onHomeKeyPressed();
    }
}
