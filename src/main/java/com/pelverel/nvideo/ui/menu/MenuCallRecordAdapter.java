/*
 * Binds CallRecord rows to the menu_call_record_item layout. Each row shows a name, a number
 * derived from qid and flags, a time or date, a state icon with an unread missed count, and a
 * terminal type icon. getItemViewType also feeds MenuCallRecord's swipe menu, marking the rows
 * whose add-as-relative action is hidden. ViewCache is kept as each row's tag so recycled rows
 * reuse their looked-up views, and two listener classes delete a record or open its details.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.call.CallRecordDetailActivity;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;

final class MenuCallRecordAdapter extends AbstractBaseAdapter {

	/**
	 * Holds one row's root view and finds each child on its first request, then reuses it on later
	 * binds of that row view.
	 */
	static class ViewCache {
		private View baseView;

		private ImageView terminalType;      //终端类型
		private ImageView stateimage;        //状态图片
		private TextView name;               //姓名
		private TextView number;	         //电话或者qid
		private TextView calltime;	         //时间
		private TextView times;	             //未接来电个数

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getTerminalType() {
			if (terminalType == null) {
				terminalType = (ImageView) baseView.findViewById(R.id.terminal_type);
			}
			return terminalType;
		}

		public ImageView getState() {
			if (stateimage == null) {
				stateimage = (ImageView) baseView.findViewById(R.id.call_state);
			}
			return stateimage;
		}

		public TextView getName() {
			if (name == null) {
				name = (TextView) baseView.findViewById(R.id.item_name);
			}
			return name;
		}

		public TextView getNumber() {
			if (number == null) {
				number = (TextView) baseView.findViewById(R.id.item_value);
			}
			return number;
		}

		public TextView getTimes() {
			if (times == null) {
				times = (TextView) baseView.findViewById(R.id.call_count);
			}
			return times;
		}

		public TextView getCallTime() {
			if (calltime == null) {
				calltime = (TextView) baseView.findViewById(R.id.call_time);
			}
			return calltime;
		}

	}

	public MenuCallRecordAdapter(Context context, List<?> objects) {
		super(context, objects);
	}

    @Override
	public int getViewTypeCount() {
		// Only 0 and -1 are returned below; -1 is ListView's ignore type, so rows of that type are
		// not recycled.
		return 3;
	}
	@Override
	public int getItemViewType(int position) {
		CallRecord mCallRecord = (CallRecord) super.getItem(position);
		if(mCallRecord == null) {
			return -1;
		}
		// Type 0 means the qid is in the relative book or AvatarManager gives it a service type of
		// 0 or more; MenuCallRecord's swipe menu hides the add item for type 0.
		if(!TableRelativeBook.hasRelative(mCallRecord.getRelativeQid()) &&
				AvatarManager.getServiceType(mCallRecord.getRelativeQid())<0) {
			return -1;
		}else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_call_record_item, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		CallRecord callRecord = (CallRecord) mDataList.get(position);

		// 姓名
		TextView name = viewCache.getName();
		name.setText(callRecord.getRelativeName());

		// 号码
		String qid = callRecord.getRelativeQid();
		// A null qid resets the text to empty; otherwise a recycled row would keep the previous
		// row's number.
		if (qid != null) {
			String phoneNumber = ToolKit.getPhoneNumber(qid, callRecord.getFlags());
			TextView number = viewCache.getNumber();
			number.setText(phoneNumber);
		} else {
			viewCache.getNumber().setText("");
		}
		// 时间
		long createtime = callRecord.getCreateTime();
		TextView times = viewCache.getTimes();
		// Hidden by default and shown only for state 0, so a recycled row never keeps another
		// row's count.
		times.setVisibility(View.GONE);
		TextView calltime = viewCache.getCallTime();
		// Records from today show the clock time in DateTimeKit's time format; older ones show
		// month and day as MM-dd.
		if (DateTimeKit.isToday(createtime)) {
			calltime.setText(DateTimeKit.convertLongtoString(createtime,
					DateTimeKit.getTimeFormat()));
		} else {
			calltime.setText(DateTimeKit.convertLongtoString(createtime,
					"MM-dd"));
		}
		// 通话类型
		ImageView stateimage = viewCache.getState();
		// State 0 is missed and unread with its count, 4 is missed and hung up, 2, 3 and 5 are
		// outgoing, and any other state gets the answered incoming icon.
		switch (callRecord.getState()) {
		case 0:
			// 未接 未读
			stateimage.setBackgroundResource(R.drawable.call_type_in_missed);
			times.setVisibility(View.VISIBLE); // 显示未读未接个数
			times.setText("" + callRecord.getTimes());
			break;
		case 4:
			// 未接挂断、未读
			stateimage.setBackgroundResource(R.drawable.call_type_in_hangup);
			break;
		case 2:
		case 3:
		case 5:
			// 呼出成功
			stateimage.setBackgroundResource(R.drawable.call_type_out_ok);
			break;
		default:
			stateimage.setBackgroundResource(R.drawable.call_type_in_ok);
			break;
		}

		// 终端类型
		AvatarManager avatarManager = AvatarManager.getInstance();
		// Flags are tested in the order 8, 2, 32, and the first match sets the icon, so flags that
		// pass both 8 and 2 get the 8 icon; otherwise AvatarManager chooses by qid.
		if (RelativeInfo.hasFlag(8, callRecord.getFlags())) {
			viewCache.getTerminalType().setImageResource(R.drawable.avatar_kefu);
		} else if (RelativeInfo.hasFlag(2, callRecord.getFlags())) {
			viewCache.getTerminalType().setImageResource(R.drawable.avatar_default);
		} else if(RelativeInfo.hasFlag(32, callRecord.getFlags())) {
			viewCache.getTerminalType().setImageResource(R.drawable.avater_service_doctor_default);
		}else {
			AvatarManager.setTerminalType(viewCache.getTerminalType(), qid);
		}

		return convertView;
	}

	//删除功能
	class DeleteListener implements View.OnClickListener {
		private int callRecordId;
		private String qId;

		DeleteListener(int id, String qId) {
			this.callRecordId = id;
			this.qId = qId;
		}

		@Override
		public void onClick(View v) {
			// Deletes by record id and qid, as the swipe menu's delete action does.
			TableCallRecord.deleteCallRecord(callRecordId, qId);
		}
	}
	/*
	 * 查看详情
	 */
	class DetailListener implements View.OnClickListener {
		private CallRecord callRecord;

		DetailListener(CallRecord record) {
			this.callRecord = record;
		}

		@Override
		public void onClick(View v) {
			// Builds the same detail intent and extras as MenuCallRecord's view action.
			Intent intent = new Intent().setClass(mContext,
					CallRecordDetailActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("relative_qid", callRecord.getRelativeQid());
			intent.putExtra("call_cecord_id", callRecord.getCallRecordId());
			intent.putExtra("relative_name", callRecord.getRelativeName());
			intent.putExtra("flags", callRecord.getFlags());
			mContext.startActivity(intent);
		}
	}
}
