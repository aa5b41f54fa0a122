/*
 * Incoming-call screen built on CallInActivityAbstract: it sets its own background and adjusts
 * which answer buttons show. An answer_type of 1 hides both answer buttons and hangup; otherwise
 * the video answer button is hidden for call type "0". When a call is missed, the static
 * showMissedCall posts a notification built from the unread missed-call details.
 */
package com.pelverel.nvideo.ui.call;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.UiKit;

import java.util.List;

/**
 * 呼入界面
 */
public final class CallInActivity extends CallInActivityAbstract {

	@Override
	public boolean canBackgroundRunning() {
		return true;
	}

	@Override
	protected void initCallInfoAndInterface() {
		super.initCallInfoAndInterface();
		setViewBackground(R.id.requestArea, R.drawable.incall_bg);
	}

	@Override
	protected void setupAcceptButton(View asVideo, View asAudio) {
		super.setupAcceptButton(asVideo, asAudio);
		// answer_type 1 hides every answer control, including hangup.
		if (answer_type == 1) {
			asVideo.setVisibility(View.GONE);
			asAudio.setVisibility(View.GONE);
			this.findViewById(R.id.hangup_button).setVisibility(View.GONE);
		} else if (asVideo != null) {
			// 呼叫类型为 "0" 时隐藏视频接听按钮
			if ("0".equals(getCallType())) {
				asVideo.setVisibility(View.GONE);
			} else {
				asVideo.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void notifyMissedCall() {
		showMissedCall();
	}
	
	@SuppressWarnings("deprecation")
	public static void showMissedCall() {
		Resources res = NVideoPhone.getContext().getResources();
        // StartupActivity is the notification target by default; when AppRunningInfo.menuInfo is
        // set, the class the app returns for index 6 is used instead.
        Class<?> clazz = StartupActivity.class;

        if (AppRunningInfo.menuInfo != null) {
            clazz = NVideoApp.getInstance().getClassByIndex(6);
        }

        // Name and qid come from the first detail's call record, and the count is the list size;
        // with three unread entries missedcall_num is formatted with 3.
        List<CallRecordDetail> list = TableCallRecordDetail.listMissedCallRecordDetailOfNotReaded(0, 0);
        if (!list.isEmpty()) {
			CallRecord mCallRecord = TableCallRecord.getCallRecord(list.get(0).getCallRecordId());
			// If that call record is gone, no notification is posted even though unread details
			// exist.
			if (mCallRecord != null) {
				int callNum = list.size();
				
				String missedcall_num = res.getString(R.string.missedcall_num, callNum);
				
				RemoteViews mViews = new RemoteViews(NVideoPhone.getContext().getPackageName(), R.layout.notify_remote_view);
				mViews.setImageViewResource(R.id.icon, R.drawable.call_type_in_missed);
				mViews.setTextViewText(R.id.tv1, res.getString(R.string.call));
				mViews.setTextViewText(R.id.tv2, missedcall_num);
				// setCharSequence calls the button's setText inside the remote view, since
				// RemoteViews has no direct text setter for a button.
				mViews.setCharSequence(R.id.btn, "setText", res.getString(R.string.missedcall_recall));
				// The recall button starts this app's QCALL service with the latest caller's qid and name.
				mViews.setOnClickPendingIntent(R.id.btn, PendingIntent.getService(NVideoPhone.getContext(), 0,
						new Intent("android.intent.action.QCALL").setPackage(NVideoPhone.getContext().getPackageName())
						.putExtra("relative_qid", mCallRecord.getRelativeQid())
						.putExtra("relative_name", mCallRecord.getRelativeName()), PendingIntent.FLAG_UPDATE_CURRENT));
				// Title is the caller-specific missed-call text; the ticker and content use the
				// generic string and the count text.
				UiKit.addNotification(clazz, res.getString(R.string.missedcall_from, mCallRecord.getRelativeName()), 
						res.getString(R.string.missedcall), missedcall_num, R.drawable.call_type_in_missed, mViews);
			}
		}
	}

}
