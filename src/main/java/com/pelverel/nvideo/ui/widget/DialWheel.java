/*
 * Dial pad controller for the call log screen: it builds the key pad and number bar views and
 * reacts to every edit of the number. A text watcher sends each change to onNumberChanged, which
 * switches the host MenuMain between its default content and a single reused search fragment, then
 * filters that fragment. Selecting a relative fills the bar through setSerachInput, and the call
 * button then uses either the relative or the typed number. The most recently constructed instance
 * is kept for getInstance.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.call.CallOutActivity;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.menu.MenuRelativeBookOfSearch;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;

import java.util.Locale;

/**
 * 通话记录页的拨号盘：底部数字键盘加顶部号码栏。输入的数字在MenuRelativeBookOfSearch中
 * 搜索亲友，选中的亲友通过setSerachInput回填；可直接呼叫或按号码添加亲友
 */
public class DialWheel implements View.OnClickListener {
	private static final String TAG = "DialWheel";
	/** 字母a到z在九宫格键盘上对应的数字 */
	private static final String T9_DIGITS = "22233344455566677778889999";
	/** 数字键盘上各按键的tag，即按下时输入的字符 */
	private static final String DIAL_KEYS = "0123456789*#";
	private static DialWheel mDialWheel;

	private Activity mActivity;
	private View mDialNumLayoutView;
	private View mEditView;
	private EditText mNumEdit;
	private Button mAddRelativeBtn;
	private Fragment mCurrentFragment;
	private MenuRelativeBookOfSearch mSearchFragment;
	/** 从搜索结果中选中的亲友，号码再变化时清空 */
	private RelativeInfo mRelative;
	/** 为true时号码栏的变化不触发搜索 */
	private boolean mNoSearch;

	public DialWheel(Activity activity) {
		mActivity = activity;
		mDialWheel = this;
		LayoutInflater inflater = LayoutInflater.from(activity);
		mDialNumLayoutView = inflater.inflate(R.layout.dial_num_layout, null);
		mEditView = inflater.inflate(R.layout.dial_etitview, null);
		// Each key view is found by a tag equal to its character, which is the same tag onClick
		// appends.
		for (int i = 0; i < DIAL_KEYS.length(); i++) {
			mDialNumLayoutView.findViewWithTag(String.valueOf(DIAL_KEYS.charAt(i)))
					.setOnClickListener(this);
		}
		mDialNumLayoutView.findViewById(R.id.videoCallBtn).setOnClickListener(this);
		mEditView.findViewById(R.id.delete_button).setOnClickListener(this);
		mAddRelativeBtn = (Button) mEditView.findViewById(R.id.add);
		mAddRelativeBtn.setOnClickListener(this);
		mNumEdit = (EditText) mEditView.findViewById(R.id.num);
		mNumEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!mNoSearch) {
					onNumberChanged(s.toString());
				}
			}
		});
		changAddRelativeBtn(false, false);
	}

	public static DialWheel getInstance() {
		return mDialWheel;
	}

	/**
	 * 把字母换成九宫格键盘上的数字，其它字符不变，长度与原文相同
	 */
	public static String getFormatterNum(String text) {
		if (text == null) {
			return null;
		}
		// For example, "Tom1" is lowercased to "tom1" and becomes "8661", since t, o and m map to
		// 8, 6 and 6.
		StringBuilder num = new StringBuilder();
		for (char c : text.toLowerCase(Locale.US).toCharArray()) {
			num.append(c >= 'a' && c <= 'z' ? T9_DIGITS.charAt(c - 'a') : c);
		}
		return num.toString();
	}

	public View getDialNumLayoutView() {
		return mDialNumLayoutView;
	}

	public View getEditView() {
		return mEditView;
	}

	public void setmCurrentFragment(Fragment fragment) {
		mCurrentFragment = fragment;
	}

	/**
	 * 清空号码栏，不触发搜索
	 */
	public void emptySerachView() {
		// The flag is raised only around setText because the watcher runs synchronously inside
		// that call.
		mNoSearch = true;
		mNumEdit.setText("");
		mNoSearch = false;
		mRelative = null;
		changAddRelativeBtn(false, false);
	}

	/**
	 * 选中一个亲友：号码栏显示其号码，未添加的亲友可以添加
	 * @param isSearch 号码栏变化后是否重新搜索
	 */
	public void setSerachInput(RelativeInfo relative, boolean isSearch) {
		mNoSearch = !isSearch;
		mNumEdit.setText(ToolKit.getPhoneNumber(relative.getRelativeQid(), relative.getFlags()));
		mNoSearch = false;
		// Assigned after setText because a searching edit calls onNumberChanged, which clears
		// mRelative.
		mRelative = relative;
		changAddRelativeBtn(!relative.isAdded(), true);
	}

	/**
	 * @param isShow 是否显示添加亲友按钮
	 * @param isEnabled 按钮是否可用
	 */
	public void changAddRelativeBtn(boolean isShow, boolean isEnabled) {
		// INVISIBLE rather than GONE keeps the button's space, so the number bar does not shift.
		mAddRelativeBtn.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		mAddRelativeBtn.setEnabled(isEnabled);
	}

	/**
	 * 号码有内容时切到搜索页并过滤，清空后回到通话记录
	 */
	private void onNumberChanged(String number) {
		// Any edit drops the earlier selection, so calls go to the typed number.
		mRelative = null;
		changAddRelativeBtn(false, false);
		// The host activity must be MenuMain, or this cast fails.
		MenuMain menuMain = (MenuMain) mActivity;
		if (number.length() == 0) {
			if (mCurrentFragment instanceof MenuRelativeBookOfSearch) {
				// Switches back only when the search fragment is showing; any other content stays
				// as it is.
				mCurrentFragment = menuMain.switchContent();
			}
			return;
		}
		if (!(mCurrentFragment instanceof MenuRelativeBookOfSearch)) {
			// One search fragment is created the first time it is needed and reused afterward.
			if (mSearchFragment == null) {
				mSearchFragment = new MenuRelativeBookOfSearch();
			}
			mCurrentFragment = menuMain.switchContent(mSearchFragment);
		}
		((MenuRelativeBookOfSearch) mCurrentFragment).onTextChange(number);
	}

	@Override
	public void onClick(View v) {
		String number = mNumEdit.getText().toString();
		switch (v.getId()) {
		case R.id.videoCallBtn:
			// 选中的亲友用对讲呼叫，其余（含只能打电话的亲友）拨打号码栏的号码
			if (mRelative != null && !mRelative.hasFlag(2)) {
				CallOutActivityAbstract.startCallOutgoing(mRelative, "1");
			} else if (number.length() > 0) {
				NVideoApp.getInstance().callChanged(true);
				CallOutActivity.telephoneCall(number);
			}
			break;
		case R.id.add:
			Intent intent = new Intent(mActivity, AddRelativeByPhoneActivity.class);
			intent.putExtra(AddRelativeByPhoneActivity.Add_Relative_phone_num, number);
			mActivity.startActivity(intent);
			break;
		case R.id.delete_button:
			// Removing the last character goes through the watcher, so the search reruns, and an
			// empty bar returns to the call log.
			if (number.length() > 0) {
				mNumEdit.setText(number.substring(0, number.length() - 1));
			}
			break;
		default:
			// 数字键
			Log.d(TAG, "key " + v.getTag());
			// Appending also fires the watcher, which starts or narrows the search.
			mNumEdit.append((String) v.getTag());
			break;
		}
	}
}
