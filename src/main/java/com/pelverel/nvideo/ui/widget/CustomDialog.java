/*
 * Builder-made dialog on the shared os_alert_dialog_layout_diy layout. The Builder only records
 * settings. create() builds a titleless dialog, fills the title, optional icon and message,
 * appends any content view, and wires a single-choice list inside that view when items were given.
 * It then sets up the two buttons, each passing the dialog and its which constant to its listener.
 * show() calls create() each time, so every call yields a new dialog.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;

import java.util.List;

/**
 * 统一样式的对话框，布局 os_alert_dialog_layout_diy：标题、消息、内容区和两个按钮
 * <p>
 * 按钮和列表项不会自动关闭对话框，由监听者自行 dismiss。
 */
public class CustomDialog extends Dialog {
	private static final String TAG = "CustomDialog";

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mMessage;
		/**
		 * An Integer so that null can mean no icon.
		 */
		private Integer mIconId;
		private View mContentView;
		/**
		 * Stays 0 unless setPositiveButton is called; in that case the button is hidden anyway,
		 * because its listener is also null.
		 */
		private int mPositiveTextId;
		private int mNegativeTextId;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		private List<String> mItems;
		/**
		 * Index of the row checked initially.
		 */
		private int mCheckedItem;
		private DialogInterface.OnClickListener mItemListener;
		private DialogInterface.OnCancelListener mOnCancelListener;
		private DialogInterface.OnDismissListener mOnDismissListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getString(titleId));
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getString(messageId));
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		/** 图标显示在标题左边，null 为无图标 */
		public Builder setIcon(Integer iconId) {
			mIconId = iconId;
			return this;
		}

		public Builder setContentView(int layoutId) {
			// Inflated without a parent so that create() can add it to the dialog's content area
			// later.
			return setContentView(LayoutInflater.from(mContext).inflate(layoutId, null));
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveTextId = textId;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeTextId = textId;
			mNegativeListener = listener;
			return this;
		}

		/**
		 * 单选列表，显示在内容区布局（os_list_dialog）的列表 list_dialog_view 中
		 */
		public Builder setSingleChoiceItems(List<String> items, int checkedItem,
				DialogInterface.OnClickListener listener) {
			mItems = items;
			mCheckedItem = checkedItem;
			mItemListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			mOnCancelListener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			mOnDismissListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			// Must come before setContentView, because a window feature cannot be requested once
			// content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.os_alert_dialog_layout_diy);
			dialog.setOnCancelListener(mOnCancelListener);
			// Cancel and dismiss listeners may be null, which leaves the dialog without them.
			dialog.setOnDismissListener(mOnDismissListener);

			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(mTitle);
			if (mIconId != null) {
				title.setCompoundDrawablesWithIntrinsicBounds(mIconId, 0, 0, 0);
			}
			TextView message = (TextView) dialog.findViewById(R.id.message);
			message.setText(mMessage);
			// A null message hides the message view entirely instead of leaving an empty gap.
			message.setVisibility(mMessage == null ? View.GONE : View.VISIBLE);

			if (mContentView != null) {
				((LinearLayout) dialog.findViewById(R.id.content)).addView(mContentView);
			}
			if (mItems != null) {
				// The list is looked up inside mContentView, so items need a content view that
				// contains list_dialog_view, such as os_list_dialog.
				ListView list = (ListView) mContentView.findViewById(R.id.list_dialog_view);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setAdapter(new ArrayAdapter<String>(mContext,
						R.layout.os_list_dialog_single_choice_item, mItems));
				list.setItemChecked(mCheckedItem, true);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mItemListener.onClick(dialog, position);
					}
				});
			}
			setButton(dialog, R.id.positiveButton, mPositiveTextId, mPositiveListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, R.id.negativeButton, mNegativeTextId, mNegativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}

		/** 没有设置的按钮不显示 */
		private static void setButton(final CustomDialog dialog, int buttonId, int textId,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(buttonId);
			// Visibility depends on the listener alone: a text id without a listener still hides
			// the button.
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both
					// buttons.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
