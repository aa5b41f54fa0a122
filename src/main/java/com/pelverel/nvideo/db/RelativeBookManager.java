/*
 * Downloads the relative book from the server and rebuilds the local table from it.
 * refreshRelativeBook records one listener, starts a ten-second timer on the main-thread Handler
 * and sends message 150. A successful 150 reply reaching onMessageReceived clears
 * TableRelativeBook, then writes the server rows and then the phone contacts not already among
 * them. Whichever comes first, the reply or the timer, calls stopWorking, so the listener hears at
 * most one of updated or timeout; a caller may also call stopWorking to cancel without being told.
 * Replies the server pushes while nothing is waiting still rewrite the table but reach no
 * RelativeBookListener.
 */
package com.pelverel.nvideo.db;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 亲友录管理（单例）：从服务器下载亲友录，整本替换 TableRelativeBook（加上手机通讯录中的其他号码），再告诉监听者已更新或超时。
 * <p>
 * 协议：发送 150（data 为空）；服务器以 150 回复，亲友录有变化时（如 12、13、56、140 之后）也可主动推送 150。
 * 回复 state 1 时 data.relative_book 为 List&lt;Map&gt;，每行的键：
 * <ul>
 * <li>relative_id：数字或数字字符串</li>
 * <li>relative_qid：String</li>
 * <li>relative_nickname：String</li>
 * <li>flags：数字或数字字符串（2 电话联系人，8 客服，0x20 服务项，0x80 常用亲友）</li>
 * <li>relative_type：String，可缺（服务项的 service_type）</li>
 * <li>avatar_last_modified_time：数字或数字字符串，可缺（0 为无头像）</li>
 * <li>service_id：数字或数字字符串，可缺</li>
 * </ul>
 * 回复经 ServerMessageDispatcher 在主线程送到本类（本类是它的 ServiceListener）；TIME_OUT 内没有成功回复即为超时。
 */
public class RelativeBookManager implements ServerMessageDispatcher.ServiceListener {
	private static final String TAG = "RelativeBookManager";
	private static final int MESSAGE_RELATIVE_BOOK = 150;
	private static final long TIME_OUT = 10000;

	/**
	 * 亲友录下载的结果
	 */
	public interface RelativeBookListener {
		void onRelativeBookTimeout();

		void onRelativeBookUpdated();
	}

	private static RelativeBookManager mInstance;
	/**
	 * Bound to the main looper, which is the thread the dispatcher delivers replies on, so the
	 * timeout and a reply never run at the same time.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RelativeBookListener mListener;
	private boolean mWorking;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			// The listener is read before stopWorking clears it; reading it afterwards would
			// always give null.
			RelativeBookListener listener = mListener;
			stopWorking();
			Log.d(TAG, "timeout");
			if (listener != null) {
				listener.onRelativeBookTimeout();
			}
		}
	};

	public static synchronized RelativeBookManager getInstance() {
		if (mInstance == null) {
			mInstance = new RelativeBookManager();
		}
		return mInstance;
	}

	/**
	 * 向服务器请求亲友录，结果告诉 listener
	 */
	public void refreshRelativeBook(RelativeBookListener listener) {
		mListener = listener;
		mWorking = true;
		// Removing any pending timer first means a second call restarts the ten-second window
		// instead of letting an earlier timer fire early; the earlier listener is replaced and
		// never told.
		mHandler.removeCallbacks(mTimeout);
		mHandler.postDelayed(mTimeout, TIME_OUT);
		ServerMessageDispatcher.sendMessage(MESSAGE_RELATIVE_BOOK, new HashMap<String, Object>());
	}

	public boolean isWorking() {
		return mWorking;
	}

	/**
	 * 不再等待回复，也不再告诉监听者
	 */
	public void stopWorking() {
		mWorking = false;
		mListener = null;
		mHandler.removeCallbacks(mTimeout);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
		// Replies with a state other than 1 are ignored, so the timer keeps running and a failed
		// reply shows up as a timeout.
		if (msg != MESSAGE_RELATIVE_BOOK || serverMessage.getState() != 1) {
			return;
		}
		List<Map<String, Object>> book = (List<Map<String, Object>>) serverMessage.getData().get("relative_book");
		// Clearing before adding makes this a full replacement, so rows the server dropped
		// disappear. Each of the three calls notifies "TableRelativeBook" listeners, so they
		// briefly see an empty table before the rows arrive.
		TableRelativeBook.clearRelatives();
		TableRelativeBook.addRelatives(book);
		TableRelativeBook.addRelatives(getPhoneContacts(book));
		// A reply arriving after a timeout or after stopWorking still updates the table but is not
		// reported.
		RelativeBookListener listener = mWorking ? mListener : null;
		stopWorking();
		if (listener != null) {
			listener.onRelativeBookUpdated();
		}
	}

	/**
	 * 手机通讯录中号码不是亲友的联系人，作为电话联系人（flags 2，qid 即号码）
	 */
	private static List<Map<String, Object>> getPhoneContacts(List<Map<String, Object>> book) {
		// The relatives' qids pass through ToolKit.getPhoneNumber and the contacts' numbers
		// through ToolKit.formatPhoneNumber before they are compared in this set.
		Set<String> numbers = new HashSet<String>();
		for (Map<String, Object> relative : book) {
			numbers.add(ToolKit.getPhoneNumber((String) relative.get("relative_qid"), null));
		}
		List<Map<String, Object>> contacts = new ArrayList<Map<String, Object>>();
		Cursor cursor = NVideoApp.getContext().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			String number = ToolKit.formatPhoneNumber(cursor.getString(1));
			// Contacts whose number formats to null are skipped. For the rest, add returning false
			// means the number belongs to a relative or to an earlier contact, so each number
			// gives at most one row.
			if (number != null && numbers.add(number)) {
				Map<String, Object> contact = new HashMap<String, Object>();
				contact.put("relative_qid", number);
				contact.put("relative_nickname", cursor.getString(0));
				contact.put("flags", 2);
				contacts.add(contact);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return contacts;
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][] { { MESSAGE_RELATIVE_BOOK, 0, 0 } };
	}

	@Override
	public void onServiceStateChanged(int state) {
	}

	@Override
	public boolean isForeground() {
		return false;
	}

	@Override
	public boolean canBackgroundRunning() {
		return true;
	}

	@Override
	public void releaseDirectly() {
	}

	@Override
	public boolean isAlive() {
		return true;
	}
}
