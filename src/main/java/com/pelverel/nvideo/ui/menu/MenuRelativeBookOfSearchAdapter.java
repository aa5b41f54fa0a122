/*
 * Backs a searchable contact list: each row is a HashMap of contact fields, drawn with name,
 * number, avatar and terminal icon, and the typed filter digits are highlighted in red. getFilter
 * runs filtRelativeList against the full list, then publishResults swaps in the matches. It may
 * auto-select the first match on the dial wheel and, for number input, send a server lookup. The
 * fields filterNum, hasFiltedData, isCheckedItem and isSerachFromServer carry state from filtering
 * to later drawing, selection and server lookup.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;
import com.pelverel.nvideo.ui.widget.DialWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MenuRelativeBookOfSearchAdapter extends AbstractBaseAdapter
		implements Filterable {

	// 存放全部的联系人
	private List<HashMap<String, Object>> mAllRelativeList;

	/**
	 * Written by each performFiltering call from the parsed constraint.
	 */
	private Phonenumber.PhoneNumber number;

	/**
	 * Last constraint from performFiltering; publishResults reads it to decide on number input,
	 * and getView reads it to decide whether to highlight.
	 */
	private String filterNum;

	// 用于标记是否从服务器搜索过
	public static boolean isSerachFromServer = false;

	/**
	 * While false, getCount reports 0 so the list shows nothing; publishResults sets it back to
	 * true whenever a filter finds matches.
	 */
	private boolean hasFiltedData = true;

	// 记录是否选择过
	private static boolean isCheckedItem = false;

	/**
	 * The cast is unchecked, so every element must be a HashMap<String, Object> or later casts in
	 * getView and filtering throw.
	 */
	@SuppressWarnings({ "unchecked" })
	public MenuRelativeBookOfSearchAdapter(Context context, List<?> list) {
		super(context, list);
		mAllRelativeList = (List<HashMap<String, Object>>) list;
	}

	public void setHasFiltedData(boolean hasFiltedData) {
		this.hasFiltedData = hasFiltedData;
	}

	@Override
	public int getCount() {
		// Both getCount and getPositionForSection follow this switch.
		if (hasFiltedData)
			return super.getCount();
		else
			return 0;
	}

	/**
	 * 种类
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	/**
	 * 分类，根据标志位获取列表项的种类
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public int getItemViewType(int position) {
		// Each row map needs an Integer under "flags"; a missing value fails on unboxing.
		HashMap<String, Object> map = ((HashMap<String, Object>) getItem(position));
		int flags = (Integer) map.get("flags");
		int type;

		// Flag bit 0x08, or a nickname equal to the service_more string, gives -1; otherwise bits
		// 0x20, 0x02 and 0x80 are tested in that order, so 0x22 yields 0, not 1.
		if ((flags & 0x08) == 0x08
				|| NVideoPhone
						.getContext()
						.getResources()
						.getString(R.string.service_more)
						.equals(map.get("relative_nickname"))) {
			type = -1;
		} else {
			boolean is_intimacy = (flags & 0x80) == 0x80;
			if ((flags & 0x20) == 0x20) {
				type = 0;
			} else if ((flags & 0x02) == 0x02) {
				type = 1;
			} else if (is_intimacy) {
				type = 2;
			} else {
				type = 3;
			}
		}
		return type;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache cache;// 缓存视图
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_relative_book_item,
					null);
			cache = new ViewCache(convertView);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();// 获得缓存视图
		}
		// 设置联系人姓名
		HashMap<String, Object> mHashMap = (HashMap<String, Object>) mDataList
				.get(position);
		// Rows marked "is_checked" (for example the auto-selected match) get the pressed
		// background; the map needs a Boolean here.
		if ((Boolean) (mHashMap.get("is_checked"))) {
			convertView.setBackgroundResource(R.color.list_item_bg_pressed);
		} else {
			convertView.setBackgroundResource(R.color.white);
		}
		String qid = (String) mHashMap.get("relative_qid");
		String retrieveName = (String) mHashMap.get("relative_nickname");
		int flags = (Integer) mHashMap.get("flags");
		String name = ToolKit.createRelativeNameFromQid(qid, retrieveName,
				flags);
		TextView nameTextView = cache.getName();
		nameTextView.setText(name);

		TextView forFree = cache.getForFree();
		// The free label is hidden when RelativeInfo.hasFlag(2, flags) is true.
		forFree.setVisibility(RelativeInfo.hasFlag(
				2, flags) ? View.INVISIBLE
				: View.VISIBLE);

		// 设置头像
		ImageView terminalTypeView = cache.getTerminalType();
		ImageView imageView = cache.getImageView();

		// When a special avatar was applied, the terminal icon is hidden instead of set.
		if (!AvatarManager.setSpecialAvatar(imageView, qid, flags)) {
			AvatarManager.setTerminalType(terminalTypeView, qid);

			Long lastModifiedTime = (Long) (mHashMap
					.get("avatar_last_modified_time"));
			// A remote avatar is loaded only with a nonzero modification time and a non-special
			// contact; otherwise the image tag is cleared so a recycled view does not keep the
			// previous contact's image.
			if (lastModifiedTime != null && 0 != lastModifiedTime
					&& !RelativeInfo.isSpecialQid(flags)) {
				long id = (Long) mHashMap.get("relative_id");
				String address = ConfigOfApplication.getDownLoadAddress(id,
						lastModifiedTime);
				AvatarManager.getInstance().showImageAsynOrNot(imageView,
						address, qid, lastModifiedTime);
			} else {
				imageView.setTag(null);
				imageView.setImageResource(AvatarManager.DEFAULT_AVATAR_RES);
			}
		} else {
			terminalTypeView.setVisibility(View.INVISIBLE);
		}

		TextView numView = cache.getPhoneNum();

		numView.setVisibility(View.VISIBLE);
		// 判断是否有过滤,有过滤才会真正显示设置字体的颜色
		if (filterNum != null && !("".equals(filterNum))) {
			// Every occurrence of the filter text in the displayed number is wrapped in red font
			// tags, e.g. number 13852 with filter 52 becomes 138 followed by a red 52.
			String telephoneText = ToolKit
					.getPhoneNumber(qid, Integer.valueOf(flags)).replace(
							filterNum,
							"<font color='#cc0000'>" + filterNum + "</font>");
			numView.setText(Html.fromHtml(telephoneText));

			String relativeName = getName(name,
					(String) mHashMap.get("initials_num"));
			nameTextView.setText(Html.fromHtml(relativeName));
		} else {
			numView.setText(ToolKit.getPhoneNumber(qid, Integer.valueOf(flags)));
			nameTextView.setText(name);
		}
		return convertView;
	}

	/**
	 * Highlights the name characters matching the digit filter, using initialsNum as a
	 * per-character digit string aligned with the name. Example: name Bob, initials 262, filter
	 * 62: digit 6 is found at index 1, marking o; digit 2 is searched from index 1 and found at 2,
	 * marking b. The result is B, then o and b each in red.
	 */
	private String getName(String nickName, String initialsNum) {

		if (initialsNum != null) {
			String formattedName = nickName;
			int index = -1;
			if (!TextUtils.isEmpty(filterNum)) {
				for (int i = 0; i < filterNum.length(); i++) {
					if (TextUtils.isDigitsOnly(String.valueOf(filterNum
							.charAt(i)))) {
						// The search resumes from the previous match index, so digits are matched
						// left to right.
						index = initialsNum.indexOf(
								String.valueOf(filterNum.charAt(i)), index);

						if (-1 != index && nickName != null
								&& !"".equals(nickName)
								&& nickName.length() > index) {
							String cutNickName = nickName.substring(index,
									index + 1);
							// 如果是特殊字符就不用标记
							if (!ToolKit.isSpecialChracter(cutNickName)) {
								// The placeholder markers go in first and become font tags only
								// after the loop, once the name is escaped, so later replaceFirst
								// calls cannot match letters inside tag text that has already been
								// inserted.
								formattedName = formattedName.replaceFirst(cutNickName,
										"%%%%%%%%%%%%" + cutNickName
												+ "@@@@@@@@@@@");
							}
						}
					}
				}
				// The name is escaped before the markers become tags, so markup inside the name
				// shows as text.
				formattedName = TextUtils.htmlEncode(formattedName).replaceAll("%%%%%%%%%%%%",
						"<font color='#cc0000'>").replaceAll("@@@@@@@@@@@",
						"</font>");
			}
			nickName = formattedName;
		} else {
			nickName = TextUtils.htmlEncode(nickName);
		}

		return nickName;
	}

	/**
	 * 按首字母数字串或电话号码过滤联系人列表
	 * 
	 * @param allRelativeList
	 *            全部联系人
	 * @param filterNum
	 *            过滤条件
	 * @return 过滤后的联系人列表
	 */
	public static List<HashMap<String, Object>> filtRelativeList(
			List<HashMap<String, Object>> allRelativeList, String filterNum) {
		// Reset on every call so it reflects only the current matches; it is static and therefore
		// shared by every adapter instance.
		isCheckedItem = false;
		List<HashMap<String, Object>> filtResult = new ArrayList<HashMap<String, Object>>();
		if (!TextUtils.isEmpty(filterNum)) {

			if (allRelativeList != null && !allRelativeList.isEmpty()) {
				for (HashMap<String, Object> mRelative : allRelativeList) {
					String initials_num = (String) mRelative.get("initials_num");
					String phoneNum = (String) mRelative.get("phone_number");
					// Initials are tested before the phone number; continue keeps a contact that
					// matches both from being added twice.
					if (initials_num != null
							&& initials_num.indexOf(filterNum) >= 0) {
						// Becomes true once any match is already "is_checked", which later stops
						// publishResults from auto-selecting.
						if (!isCheckedItem)
							isCheckedItem = (Boolean) mRelative
									.get("is_checked");
						filtResult.add(mRelative);
						continue;
					}

					if (phoneNum != null && phoneNum.indexOf(filterNum) >= 0) {
						if (!isCheckedItem)
							isCheckedItem = (Boolean) mRelative
									.get("is_checked");
						filtResult.add(mRelative);
						continue;
					}
				}
			}
		} else
			filtResult.addAll(allRelativeList);

		return filtResult;
	}

	/**
	 * 过滤
	 */
	@Override
	public Filter getFilter() {
		// Android runs performFiltering on a worker thread and publishResults on the UI thread, so
		// filterNum set in the former is what the latter reads.
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				Phonenumber.PhoneNumber telepNumber = TerminalInterface
						.parseMobilePhoneNumberAddLeading(filterNum);
				boolean isNumberInput = false;
				// Input counts as a number if it parses as a mobile number or ToolKit.isVNumber
				// accepts it.
				if (telepNumber != null || ToolKit.isVNumber(filterNum)) {
					isNumberInput = true;
				}

				mDataList = (List<HashMap<String, Object>>) results.values;
				if (results.count > 0) {
					setHasFiltedData(true);
					HashMap<String, Object> result = (HashMap<String, Object>) mDataList
							.get(0);
					String data = ToolKit.getPhoneNumber(
							(String) result.get("relative_qid"),
							(Integer) result.get("flags"));
					// The first match is auto-selected only when no match was already checked and
					// the input is a V-number or equals that contact's number by national number.
					if (!isCheckedItem
							&& (ToolKit.isVNumber(filterNum) || (null != telepNumber && data
									.equals(String.valueOf(telepNumber
											.getNationalNumber()))))) {
						DialWheel.getInstance().setSerachInput(
								getRelativeInfo(result), false);
						result.put("is_checked", true);
					}
					notifyDataSetChanged();
				} else {
					// With no matches the dial wheel's add button state changes and the list is
					// invalidated; hasFiltedData is not cleared here.
					DialWheel.getInstance().changAddRelativeBtn(true, true);
					notifyDataSetInvalidated();
				}

				// 输入的是号码时向服务器查询该号码对应的联系人
				if (isNumberInput) {
					// A parsed number is sent as its national number digits; other V-number input
					// is sent trimmed.
					String phoneNum = (telepNumber != null) ? "" + telepNumber.getNationalNumber() : filterNum.trim(); 
					HashMap<String, Object> bundle = new HashMap<String, Object>();
					List<String> sList = new ArrayList<String>();
					sList.add(phoneNum);
					bundle.put("list_of_contact_phone", sList);
					ServerMessageDispatcher
							.sendMessage(64,
									bundle);
					// Cleared again at the start of the next performFiltering.
					isSerachFromServer = true;
				}

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// constraint must not be null, since toString is called on it.
				isSerachFromServer = false;
				String filterStr = constraint.toString();
				filterNum = filterStr;
				number = TerminalInterface
						.parseMobilePhoneNumberAddLeading(filterNum);
				FilterResults results = new FilterResults();
				List<HashMap<String, Object>> filterList = filtRelativeList(
						mAllRelativeList, filterStr);
				results.values = filterList;
				results.count = filterList.size();
				return results;
			}
		};
		return filter;
	}

	/**
	 * Copies the row map into a RelativeInfo for the dial wheel; "first_letter" must be a
	 * non-empty string.
	 */
	protected RelativeInfo getRelativeInfo(Map<String, Object> map) {
		RelativeInfo relativeInfo = new RelativeInfo();

		relativeInfo.setRelativeId((Long) map.get("relative_id"));
		relativeInfo.setRelativeName((String) map.get("relative_nickname"));
		relativeInfo.setRelativeQid((String) map.get("relative_qid"));
		relativeInfo.setFlags((Integer) map.get("flags"));
		relativeInfo.setfLetter(((String) map.get("first_letter")).charAt(0));
		relativeInfo.setRelativeType((String) map.get("relative_type"));
		relativeInfo.setAdded((Boolean) map.get("is_added"));
		return relativeInfo;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的char ascii值
	 */
	public int getSectionForPosition(HashMap<String, Object> hashMap) {
		// Takes a row map rather than a position and returns the code of its first letter, e.g. A
		// gives 65.
		return ((String) hashMap.get("first_letter")).charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	@SuppressWarnings({ "unchecked" })
	public int getPositionForSection(int section) {
		// Linear scan of the current rows for the first whose first letter equals section; -1 if
		// none.
		for (int i = 0; i < getCount(); i++) {
			char l = ((String) (((HashMap<String, Object>) mDataList.get(i))
					.get("first_letter"))).charAt(0);
			if (l == section) {
				return i;
			}
		}
		return -1;
	}

	// 列表项视图缓存
	static class ViewCache {

		private TextView forFree;

		private View baseView;

		private View separator;

		private TextView letter;

		private TextView name;

		private TextView phoneNum;
		private ImageView photo;

		private ImageView terminalType;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getTerminalType() {
			if (terminalType == null) {
				terminalType = (ImageView) baseView
						.findViewById(R.id.terminal_type);
			}
			return terminalType;
		}

		public TextView getForFree() {
			if (forFree == null) {
				forFree = (TextView) baseView.findViewById(R.id.for_free);
			}
			return forFree;
		}

		public TextView getLetter() {
			if (letter == null) {
				letter = (TextView) baseView.findViewById(R.id.catalog);
			}
			return letter;
		}

		public View getSeparator() {
			if (separator == null) {
				separator = baseView.findViewById(R.id.separator);
			}
			return separator;
		}

		public TextView getName() {
			if (name == null) {
				name = (TextView) baseView.findViewById(R.id.item_name);
			}
			return name;
		}

		public TextView getPhoneNum() {
			if (phoneNum == null) {
				phoneNum = (TextView) baseView.findViewById(R.id.item_num);
			}
			return phoneNum;
		}

		public ImageView getImageView() {
			if (photo == null) {
				photo = (ImageView) baseView.findViewById(R.id.photo);
			}
			return photo;
		}
	}
}
