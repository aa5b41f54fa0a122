/*
 * Popup with audio-call, video-call and cancel buttons used in two modes. The one-argument
 * showCallSelector is for the relative book, and its clicks call AppRunningInfo's current
 * relative. The three-argument form stores a service map and flag, and its clicks start an app
 * call to the map's qid and provider name. Every click ends by dismissing the popup. The static
 * mShownWindow remembers the last popup shown by any instance, so isCallPopWindowShowing can be
 * asked without an instance.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.service.ServiceManagerActivity;
import com.pelverel.nvideo.ui.widget.PopWindow;

import java.util.Map;

/**
 * 呼叫选择窗口
 */
public class CallPopWindow implements View.OnClickListener{
	
	/** 最近显示的呼叫选择窗口 */
	private static PopWindow mShownWindow;
	private PopWindow mCallWindow;
	
	private Button audioCallBtn;
	private Button videoCallBtn;
	private Button cancle;
	private Context mContext;
	/**
	 * Set by the service form of showCallSelector and cleared only by an audio or video click.
	 */
	private boolean isService;
	/**
	 * Must hold "relative_qid" and "service_provider_name" as String and "flags" as Integer,
	 * because onClick casts them.
	 */
	private Map<String, Object> service;
	
	public CallPopWindow(Context context) {
		this.mContext = context;
		View mView = LayoutInflater.from(context).inflate(R.layout.menu_relative_book_select, null);
		audioCallBtn = (Button) mView.findViewById(R.id.audioCallBtn);
		audioCallBtn.setOnClickListener(this);
		videoCallBtn = (Button) mView.findViewById(R.id.videoCallBtn);
		videoCallBtn.setOnClickListener(this);
		cancle = (Button) mView.findViewById(R.id.cancle);
		cancle.setOnClickListener(this);
		mCallWindow = new PopWindow(mView);
		mCallWindow.setFocusable(true);
	}
	/**
	 * 显示呼叫选择窗口-点呼-呼叫选择窗口
	 */
	public void showCallSelector(View parent) {
		// This form stays hidden while the main menu popup is showing; the service form below does
		// not check that.
		if (!MenuMain.getInstance().isPopWindowShowing() && !mCallWindow.isShowing()) {
			mShownWindow = mCallWindow;
			mCallWindow.showPopWindow(Gravity.CENTER, parent, 0.8F);
		}
	}
	/**
	 * 显示呼叫选择窗口-服务-呼叫选择窗口
	 */
	public void showCallSelector(View parent, Map<String, Object> service, boolean isService) {
		this.isService = isService;
		this.service = service;
		if (!mCallWindow.isShowing()) {
			mShownWindow = mCallWindow;
			mCallWindow.showPopWindow(Gravity.CENTER, parent, 0.8F);
		}
	}
	/**
	 * 获取呼叫菜单是否显示
	 * @return 呼叫菜单是否显示
	 */
	public static boolean isCallPopWindowShowing() {
		if (mShownWindow == null) {
			return false;
		}
		return mShownWindow.isShowing();
	}
	/**
	 * 消除呼叫选择窗口
	 */
	public void dismissCallSelector() {
		if (mCallWindow.isShowing()) {
			// mContext must be an Activity, because the cast throws ClassCastException otherwise.
			mCallWindow.dismissPopWindow((Activity) mContext);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audioCallBtn://音频呼叫

			if (isService) {
				isService = false;
				// Call type "0" is used for the audio button and "1" for the video button, in both
				// modes.
				CallOutActivityAbstract.startCallOutgoing((String)service.get("relative_qid"), (String)service.get("service_provider_name"), false, "0", (Integer)service.get("flags"));
			} else {
				call(AppRunningInfo.getRelativeInfo(), "0");
			}
			break;
		case R.id.videoCallBtn://视频呼叫

			if (isService) {
				isService = false;
				CallOutActivityAbstract.startCallOutgoing((String)service.get("relative_qid"), (String)service.get("service_provider_name"), false, "1", (Integer)service.get("flags"));
			} else {
				call(AppRunningInfo.getRelativeInfo(), "1");
			}
			break;
		case R.id.cancle://取消
			
			break;

		default:
			break;
		}
		// Runs after every button, including cancel.
		dismissCallSelector();
	}

	/**
	 * 拨打电话
	 */
	public void call(RelativeInfo mInfo, String callType) {
		// An entry named like the service_more string opens the service manager instead of
		// calling; flag 2 places a phone call; any other entry starts an app call of the chosen
		// type.
		if (NVideoPhone.getContext().getResources().getString(R.string.service_more).equals(mInfo.getRelativeName())) {
			Intent mIntent = new Intent();
			mIntent.setClass(NVideoApp.getContext(), ServiceManagerActivity.class);
			mContext.startActivity(mIntent);
		} else if (mInfo.hasFlag(2)) {//打电话
			NVideoApp.getInstance().callChanged(true);
			CallOutActivity.telephoneCall(ToolKit.getPhoneNumber(mInfo.getRelativeQid(), mInfo.getFlags()));
		} else {//对讲
			CallOutActivityAbstract.startCallOutgoing(mInfo, callType);
		}
	}
}
