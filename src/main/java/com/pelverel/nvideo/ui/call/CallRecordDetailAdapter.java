/*
 * A list adapter that renders call record detail rows from the base adapter's mDataList. Each row
 * shows the time of day, a direction icon and a label that joins the direction with the call's
 * duration. A date header appears only when the row's start day differs from the row above it, so
 * the records read as groups by day.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;

public class CallRecordDetailAdapter extends AbstractBaseAdapter {

	public CallRecordDetailAdapter(Context context, List<?> original_datalist) {
		super(context, original_datalist);
		// Kept so getView can look up the grey colour of the date header.
		this.mContext = context;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused as they are. A new row is inflated without a parent, and every
		// view in it is reset below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.call_record_detail_item,
					null);
		}
		TextView dateView = (TextView) convertView.findViewById(R.id.tv1);
		dateView.setTextColor(mContext.getResources().getColor(
				android.R.color.darker_gray));
		TextView callView = (TextView) convertView.findViewById(R.id.tv3);
		TextView timeView = (TextView) convertView.findViewById(R.id.tv2);
		ImageView stateimage = (ImageView) convertView.findViewById(R.id.state);

		CallRecordDetail callRecordDetail = (CallRecordDetail) mDataList
				.get(position);
		long createtime = callRecordDetail.getStartCallTime();

		// The header shows on row 0 and wherever the day changes between adjacent rows. For
		// example, rows starting at 23:50 and 00:10 the next day each get a header, while two rows
		// on the same day share one.
		if (!isSameDay(createtime, position)) {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(DateTimeKit.convertLongtoString(createtime,
					DateTimeKit.getDateFormat()));
		} else {
			dateView.setVisibility(View.GONE);
		}
		timeView.setText(DateTimeKit.convertLongtoString(createtime,
				DateTimeKit.getTimeFormat()));

		int callType;
		// Reset to black first because a recycled row may still carry the red colour set for state
		// 0.
		callView.setTextColor(Color.BLACK);
		// States 2, 3 and 5 share the outgoing icon. State 0 gets the missed icon and red text,
		// state 4 gets the hang-up icon, and any other state falls to the default incoming icon.
		switch (callRecordDetail.getState()) {
		case 2:
		case 3:
		case 5:
			// 呼出-接通
			stateimage.setBackgroundResource(R.drawable.call_type_out_ok);
			callType = R.string.callout;
			break;
		case 0:
			// 呼入-未接通
			stateimage.setBackgroundResource(R.drawable.call_type_in_missed);
			callType = R.string.callin;
			callView.setTextColor(Color.RED);
			break;
		case 4:
			// 呼入-未接通
			stateimage.setBackgroundResource(R.drawable.call_type_in_hangup);
			callType = R.string.callin;
			break;
		default:
			// 呼入-接通
			callType = R.string.callin;
			stateimage.setBackgroundResource(R.drawable.call_type_in_ok);
			break;
		}

		// The duration comes from the video start and end times, not the call times. The cast
		// applies to the millisecond difference before the division, so 65000 ms gives 65 seconds.
		int costSeconds = (int) (callRecordDetail.getEndVideoTime() - callRecordDetail.getStartVideoTime()) / 1000;
		Resources mResources = NVideoPhone.getContext().getResources();
		String callDuration = DateTimeKit.timeToStringUnit(costSeconds,
				mResources.getString(R.string.time_minute),
				mResources.getString(R.string.time_second), "");
		// The callType string is a format string whose single argument is filled with the
		// minutes-and-seconds text.
		callView.setText(mResources.getString(callType, callDuration));

		return convertView;
	}

	/**
	 * Row 0 has no predecessor and returns false at once, so the first row always shows its date.
	 */
	private boolean isSameDay(long createtime, int position) {
		boolean isSame = false;
		if (position == 0) {
			return false;
		} else {
			CallRecordDetail callRecordDetail = (CallRecordDetail) mDataList
					.get(position - 1);
			long lastCreatetime = callRecordDetail.getStartCallTime();
			isSame = DateTimeKit.isSameDayOfMillis(createtime, lastCreatetime);
		}

		return isSame;
	}

	private Context mContext;
}
