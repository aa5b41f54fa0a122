/*
 * Binds rows of the relative-book cursor, the same cursor object the screen above holds, to list
 * items. getItemViewType sorts each row from its flags and name, and the swipe-menu creator reads
 * those types. bindView shows a letter header when a row's first letter differs from the previous
 * row's. getPositionForSection finds and caches the first row for each letter for the sidebar.
 * Several methods move the shared cursor, so callers must allow for its position changing.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;

import java.util.HashMap;

class MenuRelativeBookAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	/**
	 * Kept pointing at the current cursor by changeCursor.
	 */
	protected Cursor mCursor;
	private HashMap<String, Integer> mSectionHashMap = new HashMap<String, Integer>();

	public MenuRelativeBookAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		mInflater = LayoutInflater.from(context);
		mCursor = cursor;
	}

	@Override
	public int getViewTypeCount() {
		// getItemViewType returns -1 to 3; -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so those rows are
		// not recycled.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = -1;
		int curposition = mCursor.getPosition();
		// When the move succeeds the cursor is left at position; it is only restored when the move
		// fails.
		if (mCursor.moveToPosition(position)) {
			int flag = mCursor
					.getInt(mCursor
							.getColumnIndex("flags"));
			// Rows with flag 8, and the "more" row, are type -1. Otherwise: flags 0x22 give 0,
			// 0x82 give 1, 0x80 give 2, 0 give 3.
			if (((flag & 8) != 8)
					&& !NVideoPhone
							.getContext()
							.getResources()
							.getString(R.string.service_more)
							.equals(mCursor
									.getString(mCursor
											.getColumnIndex("relative_name")))) {
				boolean is_intimacy = false;
				if ((flag & 0x80) == 0x80) {
					is_intimacy = true;
				} else {
					is_intimacy = false;
				}
				if ((flag & 0x20) == 0x20) {
					viewType = 0;
				} else if ((flag & 2) == 2) {
					viewType = 1;
				} else {
					if (is_intimacy) {
						viewType = 2;
					} else {
						viewType = 3;
					}
				}
			} else {

				viewType = -1;
			}
		} else {
			mCursor.moveToPosition(curposition);
			viewType = -1;
		}
		return viewType;
	}

	@Override
	 public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = mInflater.inflate(
				R.layout.menu_relative_book_item, parent, false);
		ViewCache viewCache = new ViewCache(itemView);
		// The ViewCache stored in the tag is read back by bindView for recycled views.
		itemView.setTag(viewCache);
		return itemView;
	 }

	 @Override
	 public void bindView(View itemView, Context context, Cursor cursor) {
		// Reads from mCursor, which is the cursor CursorAdapter has moved to this row.
		ViewCache viewCache = (ViewCache) itemView.getTag();
		
		TextView letters = viewCache.getLetter();
		// Compares this row's letter with the previous row's. On row 0 the previous lookup gives
		// 0, so the header always shows.
		if(getSectionForPosition() != getSectionForLastPosition()) {
			letters.setVisibility(View.VISIBLE);
			letters.setText(mCursor.getString(mCursor.getColumnIndex("first_letter")));
		} else {
			letters.setVisibility(View.GONE);					
		}
		
		// 获取qid、名称和标志
		String qid = mCursor.getString(mCursor
				.getColumnIndex("relative_qid"));
		
		String qname = mCursor.getString(mCursor
				.getColumnIndex("relative_name"));
		int flags = mCursor.getInt(mCursor
				.getColumnIndex("flags"));
		if (qname == null || qname.length() == 0) {
			// An empty or null name is replaced by one built from the qid and flags.
			qname = ToolKit.createRelativeNameFromQid(qid, qname, flags);
		}

		TextView name = viewCache.getName();
		name.setText(qname);
		
		TextView forFree = viewCache.getForFree();
		// The for-free label shows except on flag 2 rows.
		forFree.setVisibility(RelativeInfo.hasFlag(2, flags) ? View.INVISIBLE
				: View.VISIBLE);

		ImageView terminalType = viewCache.getTerminalType();
		ImageView photo = viewCache.getImageView();
		// A special avatar hides the terminal-type icon; otherwise the icon is set from the qid.
		if (AvatarManager.setSpecialAvatar(photo, qid, flags)) {
			terminalType.setVisibility(View.INVISIBLE);
		} else {
			AvatarManager.setTerminalType(terminalType, qid);

			Long friendHeadPicLastModifyTime = mCursor.getLong(mCursor.getColumnIndex("avatar_modified_time"));
			// A zero modified time or a special qid gives the default avatar, with the tag
			// cleared. Otherwise the image is loaded from a URL built from relative_id and that
			// time.
			if (friendHeadPicLastModifyTime == null
					|| 0 == friendHeadPicLastModifyTime
					|| RelativeInfo.isSpecialQid(flags)) {
				photo.setTag(null);
				photo.setImageResource(AvatarManager.DEFAULT_AVATAR_RES);
			} else {
				long sendId = cursor.getLong(mCursor.getColumnIndex("relative_id"));
				String url = ConfigOfApplication.getDownLoadAddress(sendId, friendHeadPicLastModifyTime);
				
				AvatarManager.getInstance().showImageAsynOrNot(photo, url, qid,friendHeadPicLastModifyTime);
			}
		}

	 }
	
	
	 @Override
	 public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of passed to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	 }
	
	 @Override
	 public void changeCursor(Cursor cursor) {
		// This is assigned before super.changeCursor, so mCursor already refers to the new cursor
		// when the swap notifies the list. Letter positions cached for the old cursor are dropped.
		mCursor = cursor;
		mSectionHashMap.clear();
		super.changeCursor(cursor);
	 }
	
	 public int getSectionForPosition() {
	 	// Returns the char code of the current row's first letter.
	 	return mCursor.getString(
					mCursor.getColumnIndex("first_letter"))
					.charAt(0);
	 }
	 
	 public int getSectionForLastPosition() {
	 	int section = 0;
	 	// Steps back one row and reads it, then steps forward again. On row 0 the cursor goes to
	 	// -1 and back to 0, and 0 is returned.
	 	if(mCursor.moveToPrevious()) {
	 		section =  mCursor.getString(
					mCursor.getColumnIndex("first_letter"))
					.charAt(0);
	 	}
	 	mCursor.moveToNext();
	 	return section;
	 	
	 }

	/**
	 * Each letter's result, -1 included, is cached until changeCursor clears the cache. On a cache
	 * miss the cursor is left moved, and callers restore it.
	 */
	public int getPositionForSection(char sectionChar) {
		int position = 0;
		String section = String.valueOf(sectionChar);
		Integer cacheObject = mSectionHashMap.get(section);
		if (cacheObject != null) {
			position = cacheObject.intValue();
		} else {
		position = -1;
		// Scans from the start. With letters A, A, B, looking up 'B' gives 2 and 'C' gives -1, and
		// both results are cached.
		mCursor.moveToPosition(-1);
		while(mCursor.moveToNext()) {
			int letter = mCursor.getString(
					mCursor.getColumnIndex("first_letter"))
					.charAt(0);
			if (sectionChar == letter) {
				position = mCursor.getPosition();
				break;
				}
			}
		mSectionHashMap.put(section, position);
		}
		
		return position;
	}
	 
	 /**
	  * Looks up each child view on first use and keeps it for later binds of the same item view.
	  */
	 static class ViewCache {
		 private View baseView;
		 
		 private ImageView photo;
		 private ImageView terminalType;

		 private TextView name;
		 private TextView phoneNum;
		 private TextView forFree;
		 private TextView letter;
		 
		 private View separator;
		 
		 
		 public ViewCache(View baseView) {
			 this.baseView = baseView;
		 }
		 
		 public ImageView getTerminalType() {
			 if (terminalType == null) {
				 terminalType = (ImageView) baseView.findViewById(R.id.terminal_type);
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
