/*
 * Payment-method screen with one row, which starts an Alipay payment. init builds the rows from
 * three parallel resource arrays and sends message 163, and onMessageReceived ignores replies.
 * Tapping row 0 calls pay, which runs PayTask.pay on a new thread and posts the raw result string
 * to mHandler. The handler runs on the main thread, parses the string with PayResult and shows a
 * toast chosen by its status.
 */
package com.pelverel.nvideo.ui.service;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alipay.sdk.app.PayTask;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.more.PayResult;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ServicePrivateDoctorBuyActivity extends AbstractStandardActivity implements
		AdapterView.OnItemClickListener {
	private static final String ITEM_IMAGE = "ItemImage";
	private static final String ITEM_PAY_TYPE = "ItemPayType";
	private static final String ITEM_PAY_TYPE_CONTENT = "ItemPayTypesConent";
	/**
	 * The three arrays are read by the same index i to build one row, so they need the same
	 * length; the loop is sized by mItemImages.
	 */
	private int[] mItemImages = {ResourceManager.getDrawable("alipay")};
	private int[] mItemPayTypes = {ResourceManager.getString("renew_pay_type_alipay") };
	private int[] mItemPayTypesConent = {ResourceManager.getString("renew_pay_type_alipay_content")};
	private ListView mListView;

	@Override
	protected void init() {
		setContentView(R.layout.service_of_private_doctor_view);
		mListView = (ListView) findViewById(R.id.pay_type);
		List<HashMap<String, Object>> mDatas = new ArrayList<HashMap<String, Object>>();
		Resources mResources = getResources();
		// With one entry in each array, the list gets exactly one row.
		for(int i=0; i<mItemImages.length; i++){
			HashMap<String, Object> mData = new HashMap<String, Object>();
			mData.put(ITEM_IMAGE, mItemImages[i]);
			mData.put(ITEM_PAY_TYPE, mResources.getString(mItemPayTypes[i]));
			mData.put(ITEM_PAY_TYPE_CONTENT, mResources.getString(mItemPayTypesConent[i]));
			mDatas.add(mData);
		}
		
		// SimpleAdapter binds each key in the from-array to the view id at the same index in the
		// to-array.
		SimpleAdapter mAdapter = new SimpleAdapter(this,
				mDatas, 
				ResourceManager.getLayout("os_renew_pay_order_item"), 
				new String[]{ITEM_IMAGE, ITEM_PAY_TYPE, ITEM_PAY_TYPE_CONTENT}, 
				new int[]{ResourceManager.getId("pay_type_image"), ResourceManager.getId("pay_type"), ResourceManager.getId("pay_type_content")});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		ServerMessageDispatcher.sendMessage(163);
	}
	
	@Override
	public void onMessageReceived(int msg, ServerMessage messageBean) {
		switch (msg) {
		default:
			break;
		}
	}

	@Override
	public int[][] getListeningMessages() {
		return new int[][]{
			{163, 0, 0},
		};
	}

	@Override
	protected int getTitleId() {
		return R.string.service_doctor_buy;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the first row has an action; any other position does nothing.
		switch (position) {
		case 0:
			pay();
			break;

		default:
			break;
		}
	}
    
    private static final int SDK_PAY_FLAG = 1;
    private static final String SDK_PAY_RESULT_SUCCESS = "9000";
    private static final String SDK_PAY_RESULT_WAITING = "8000";
    private String payInfo;
    
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
		public void handleMessage(Message msg) { 
            switch (msg.what) {
            case SDK_PAY_FLAG: {
                // PayResult parses the raw string returned by PayTask.pay.
                PayResult payResult = new PayResult((String) msg.obj);
                /**
                 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                 */
                // 同步返回需要验证的信息
                payResult.getResult();
                // TextUtils.equals accepts null, so a missing status falls through to the failure
                // toast.
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, SDK_PAY_RESULT_SUCCESS)) {
                    // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                	ToastKit.showToast(ResourceManager.getString("renew_pay_success"));
                } else if(TextUtils.equals(resultStatus, SDK_PAY_RESULT_WAITING)){
                	// Status "8000" gets its own toast, separate from success and failure.
                	ToastKit.showToast(ResourceManager.getString("renew_pay_on"));
                } else {
                    // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                	ToastKit.showToast(ResourceManager.getString("renew_pay_fail"));
                }
            	// The server's asynchronous notice is not handled here; this branch only shows a
            	// toast.
            	break;
            }
            default:
                break;
            }
        }
    };
    
    public void pay() {

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // This runs on the worker thread, so the result goes back through mHandler instead
                // of touching views here.
                PayTask alipay = new PayTask(ServicePrivateDoctorBuyActivity.this);
                String result = alipay.pay(payInfo);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // Each tap starts its own thread and PayTask.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
