/*
 * Shows the renewal price passed in the launching intent and a single, preselected payment option.
 * On submit it runs the payment SDK's blocking pay call on a new thread. The raw result is posted
 * back to mHandler on the main thread, where PayResult extracts the status. A status of 9000 shows
 * success and closes the screen, 8000 shows a pending toast, and anything else shows a failure
 * toast.
 */
package com.pelverel.nvideo.ui.more;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 续费订单：显示 RenewActivity 传来的续费价格（cdkey_renewals_price）和支付方式，提交后经支付宝 PayTask 支付。
 * 续期由服务器决定，返回续费界面时它重新请求 134。
 */
public class RenewOrderSubmitActivity extends AbstractStandardActivity implements
		View.OnClickListener {
	private static final String TAG = "RenewOrderSubmitActivity";
	private static final int SDK_PAY_FLAG = 1;
	private static final String SDK_PAY_RESULT_SUCCESS = "9000";
	private static final String SDK_PAY_RESULT_WAITING = "8000";

	/**
	 * Null when the intent carries no cdkey_renewals_price extra; the value is shown in the total
	 * and sent as total_fee.
	 */
	private String price;

	@Override
	protected void init() {
		setContentView(R.layout.os_renew_submit_order_activity);
		price = getIntent().getStringExtra("cdkey_renewals_price");
		((TextView) findViewById(R.id.sum_cost)).setText(getString(
				R.string.renew_orders_total, price));

		List<HashMap<String, Object>> payTypes = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> alipay = new HashMap<String, Object>();
		alipay.put("image", R.drawable.alipay);
		alipay.put("type", getString(R.string.renew_pay_type_alipay));
		alipay.put("content", getString(R.string.renew_pay_type_alipay_content));
		payTypes.add(alipay);
		ListView payTypeList = (ListView) findViewById(R.id.pay_type);
		payTypeList.setAdapter(new SimpleAdapter(this, payTypes,
				R.layout.os_renew_pay_order_item, new String[] { "image", "type",
						"content" }, new int[] { R.id.pay_type_image, R.id.pay_type,
						R.id.pay_type_content }));
		// The only row is marked checked; submitting does not read the selection.
		payTypeList.setItemChecked(0, true);
		findViewById(R.id.submit_order).setOnClickListener(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.renew_submit_orders;
	}

	@Override
	public int[][] getListeningMessages() {
		// An empty array: this screen listens for no server messages, so onMessageReceived does
		// nothing.
		return new int[0][];
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
	}

	/**
	 * 支付结果在主线程处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only pay results are posted here; messages with any other code are ignored.
			if (msg.what != SDK_PAY_FLAG) {
				return;
			}
			String resultStatus = new PayResult((String) msg.obj).getResultStatus();
			Log.d(TAG, "pay result status:" + resultStatus);
			if (TextUtils.equals(resultStatus, SDK_PAY_RESULT_SUCCESS)) {
				// 是否真正续期以服务器为准
				ToastKit.showToast(R.string.renew_pay_success);
				finish();
			} else if (TextUtils.equals(resultStatus, SDK_PAY_RESULT_WAITING)) {
				ToastKit.showToast(R.string.renew_pay_on);
			} else {
				ToastKit.showToast(R.string.renew_pay_fail);
			}
		}
	};

	/**
	 * 提交订单：PayTask.pay 会阻塞，放在子线程
	 */
	@Override
	public void onClick(View v) {
		// For example, a price of 30 yields subject="<order name>"&total_fee="30".
		final String payInfo = "subject=\"" + getString(R.string.renew_orders_name)
				+ "\"&total_fee=\"" + price + "\"";
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(RenewOrderSubmitActivity.this).pay(payInfo);
				// The handler was created on the main thread along with the activity, so the
				// result toast and finish run there rather than on this worker thread.
				mHandler.obtainMessage(SDK_PAY_FLAG, result).sendToTarget();
			}
		}).start();
	}
}
