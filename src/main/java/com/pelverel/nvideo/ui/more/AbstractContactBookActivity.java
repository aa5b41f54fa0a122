package com.pelverel.nvideo.ui.more;

import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.ChineseSpelling;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.relative.ContactBookAdapter;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractContactBookActivity extends
		AbstractStandardActivity implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	// 手机通讯录联系人查询字段
	private static final String[] PHONES_PROJECTION = new String[] {
			// 电话号码列表中索引的Id字段
			Phone._ID,
			// 联系人名字
			Phone.DISPLAY_NAME,
			// 联系人号码
			Phone.NUMBER,
			// 头像对应图片的Id编号，在照片库中存储。
			Phone.PHOTO_ID,
			// 联系人对应ID编号
			Phone.CONTACT_ID, };
	// 每次读取联系人的最多个数
	private static final int MAX_COUNT_PER_TIME = 100;

	protected ListView mListView;
	protected List<String[]> mDisplayDataList = new ArrayList<String[]>(); // [phone,name,letter,fletter]
	protected List<String[]> filteredContactList = new ArrayList<String[]>();
	protected List<String[]> mNewDataList = new ArrayList<String[]>();
	/**
	 * QID为key，选中状态为value
	 */
	protected Map<String, Boolean> mCheckFlag;
	protected HashMap<String, String> mContactHashMap = new HashMap<String, String>();
	public ContactBookAdapter mAdatper;
	protected int selectedCount = 0;
	protected boolean isLoadingContactBook = false;

	protected void validateInThread() {
		// 检查通讯录中是否有联系人
		Cursor hasContactCursor = getContentResolver().query(
				Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		if (hasContactCursor == null) {
			dismissProgressCircle();
		} else {
			if (hasContactCursor.getCount() == 0) {
				dismissProgressCircle();
				hasContactCursor.close();
			} else {
				hasContactCursor.close();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						validateContactBook();
					}
				}).start();
			}
		}
	}

	private Cursor mContactCursor;

	private synchronized void validateContactBook() {
		if(mContactCursor==null){
			mContactCursor = getContentResolver().query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
			if(mContactCursor.getCount() == 0){
				mContactCursor.close();
				mContactCursor=null;
				return;
			}
		}
		isLoadingContactBook = true;
		int effectiveCount = 0;
		List<String> phoneNumberList = new ArrayList<String>();
		// Each pass sends at most 100 new numbers. Rows that are skipped or already known do not
		// count towards the limit, so a pass may read more than 100 rows.
		while (effectiveCount < MAX_COUNT_PER_TIME && mContactCursor.moveToNext()) {
			if (processContact(phoneNumberList)) {
				effectiveCount++;
			}
		}
		// Both tests mean the cursor is used up. Closing it and setting it to null is what tells
		// continueProcessContactBook() that no batch is left.
		if (mContactCursor.isAfterLast() || mContactCursor.getPosition()==mContactCursor.getCount()) {
			mContactCursor.close();
			mContactCursor = null;
		}
		// Only the numbers added in this pass are sent, not the whole map.
		Map<String,Object> body=new HashMap<String,Object>();
		body.put("list_of_contact_phone", phoneNumberList);
		ServerMessageDispatcher.sendMessage(64,body);
	}
	private boolean processContact(List<String> phoneNumberList){
		String tempPhoneNumber = ToolKit.formatPhoneNumber(mContactCursor.getString(mContactCursor.getColumnIndex(Phone.NUMBER)));
		if (tempPhoneNumber != null) {
			String tempName = mContactHashMap.get(tempPhoneNumber);
			// 号码在HashMap中不存在或姓名为空则视为新联系人
			if (tempName == null || tempName.length() == 0) {
				// A null name is stored as "" for an unknown number; if the number is already
				// stored with an empty name, the row is skipped and not counted.
				String newName = mContactCursor.getString(mContactCursor.getColumnIndex(Phone.DISPLAY_NAME));
				if(newName==null){
					if(tempName!=null){
						return false;
					}
					newName="";
				}
				// 联系人的电话号码
				phoneNumberList.add(tempPhoneNumber);
				mContactHashMap.put(tempPhoneNumber, newName);
				return true;
			}
		}
		return false;
	}
	
	protected boolean continueProcessContactBook(int selfPhoneIdx) {
		refreshDataToViewWithFlag(selfPhoneIdx, mDisplayDataList);
		if (mContactCursor == null) {
			dismissProgressCircle();
			return false;
		} else {
			validateInThread();
			return true;
		}
	}

	protected void refreshToContactList() {
		String tempLetter;
		for (String key : mContactHashMap.keySet()) {
			String tempValue = mContactHashMap.get(key);
			tempLetter = ChineseSpelling.getInstance().getSpelling(tempValue)
					.toUpperCase();
			// Names whose spelling is empty or starts with a digit are grouped under "#".
			String tempFLetter = "#";
			if (tempLetter != null && tempLetter.length() > 0&&!ToolKit.isStartWithNum(tempLetter)){
				tempFLetter=tempLetter.substring(0,1);
			}
			mDisplayDataList.add(new String[] { key, tempValue, tempLetter,tempFLetter});
		}
	}

	public int mSection=0;
	protected void refreshDataToViewWithFlag(int selfPhoneIdx,
			List<String[]> newDataList) {
		if (mCheckFlag == null) {
			mCheckFlag = new HashMap<String, Boolean>();
		}
		for (int i = 0; i < newDataList.size(); i++) {
			// Every number in the new list starts unchecked, even if it was checked before.
			mCheckFlag.put(newDataList.get(i)[0], false);
		}
		refreshDataToView(selfPhoneIdx, newDataList);
	}
	protected void refreshDataToView(int selfPhoneIdx,
			List<String[]> newDataList) {
		mNewDataList.clear();
		mNewDataList.addAll(newDataList); // 添加所有通讯录联系数据
		mAdatper = new ContactBookAdapter(this, mNewDataList, mCheckFlag,
				isLoadingContactBook?null:this, selfPhoneIdx);
		mListView.setAdapter(mAdatper);
		mAdatper.notifyDataSetChanged();
		// Puts the scroll position back after the adapter is replaced.
		mListView.setSelectionFromTop(mSection,mOffset);
	}
	public int mOffset;

	protected void select(CheckBox checkBox, int position) {
		String qid = mNewDataList.get(position)[0];
		Log.d("AbstractContactBookActivity", "select() position="+position+", "+mCheckFlag.get(qid)+", "+selectedCount+", "+isLoadingContactBook);
		if(isLoadingContactBook){
			return;
		}
		// Unboxing expects every shown number to have a flag; refreshDataToViewWithFlag() puts
		// false for each entry first.
		boolean ischecked = mCheckFlag.get(qid);
		if (!ischecked) {
			ischecked = true;
		} else {
			ischecked = false;
		}
		mCheckFlag.put(qid, ischecked);
		selectedCount += ischecked ? 1 : -1;
		checkBox.setChecked(ischecked);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("AbstractContactBookActivity", "onItemClick()");
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.box);
		// The listener is detached while select() calls setChecked(), so onCheckedChanged() does
		// not fire and toggle the same entry back.
		checkBox.setOnCheckedChangeListener(null);
		select(checkBox, position);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d("AbstractContactBookActivity", "onCheckedChanged()");
		Object tag = buttonView.getTag();
		if(tag!=null && tag instanceof Integer){
			select((CheckBox) buttonView, (Integer)tag);
		}
	}

	@Override
	public void onServiceStateChanged(int status) {
		super.onServiceStateChanged(status);
	}

	@Override
	protected void onDestroy() {
		// A batch on the worker thread holds the same lock, so the cursor and the map are free here
		// and the cursor is closed whether or not a batch was running.
		synchronized (this) {
			if(mContactCursor!=null && !mContactCursor.isClosed()){
				mContactCursor.close();
				mContactCursor = null;
			}
			mContactHashMap.clear();
		}
		mDisplayDataList.clear();
		super.onDestroy();
	}
}
