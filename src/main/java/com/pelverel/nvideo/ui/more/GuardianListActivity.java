/*
 * Shows the guardian rows as a multi-select list, lets the user add guardians picked in
 * MultiSelectionActivity, and deletes the checked rows, all through server message codes. init
 * builds the views and requests the list with message 74. onMessageReceived answers 74 by
 * replacing the rows, and answers 73 (sent on delete) and 72 (sent after picking) by requesting 74
 * again, so every change ends in a full reload. Each row is a map in the static mGuardianList. Its
 * "is_checked" entry is kept in step with mSelectedList by both the checkbox listener and the row
 * click handler.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.MultiSelectionActivity;
import com.pelverel.nvideo.ui.widget.MultiSelectionListAdapter;
import com.pelverel.nvideo.ui.widget.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 监护人列表Activity。
 */
public final class GuardianListActivity extends AbstractStandardActivity
    implements View.OnClickListener, OnCheckedChangeListener, OnItemClickListener {
	
	private MyListView mGuardianListView;
	/**
	 * Holds the row maps themselves, taken from mGuardianList. It drives the delete button's count
	 * and the payload of the delete request.
	 */
	private List<Map<String,Object>> mSelectedList = new LinkedList<Map<String,Object>>();
	private MultiSelectionListAdapter mGuardianAdapter;
	/**
	 * Static and public, so rows outlive this activity. Until the next 74 reply arrives, init
	 * shows the count left by an earlier instance.
	 */
	public static List<Map<String, Object>> mGuardianList = new ArrayList<Map<String, Object>>();
	private TextView numberTextView;
	private Button addButton, deleteButton;
	/**
	 * Request code passed to startActivityForResult for the picker.
	 */
	private static final int RESULT_SELECTED_GUARDIANS = 1;
	/**
	 * Instance field, so each new activity may prompt once again. It is set on the first empty 74
	 * reply.
	 */
	boolean noGuardiansPromptShown;
	@SuppressWarnings("deprecation")
	@Override
	protected final void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.guardian_list_activity);
		addButton = (Button)findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
		deleteButton = (Button)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
		mGuardianListView = (MyListView)findViewById(R.id.familyList);
		
		numberTextView = (TextView)findViewById(R.id.guardian_count_info);
		numberTextView.setText(getResources().getString(R.string.guardian_number,mGuardianList.size()));
		
		// The adapter is bound to mGuardianList itself, so clearing or filling that list changes
		// what it shows once it is notified.
		mGuardianAdapter = new MultiSelectionListAdapter(this, R.layout.
				os_multi_select_2line_list_item, mGuardianList, this, false);

		mGuardianListView.setAdapter(mGuardianAdapter);
		mGuardianListView.setOnItemClickListener(this);
		
		// Sets every row's is_checked flag to false, since rows may carry flags from an earlier
		// instance. With mSelectedList still empty, the delete button starts disabled with a count
		// of 0.
		onDataChanged();
		
		// request the guardian list
		ServerMessageDispatcher.sendMessage(74);
		
	}
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>)buttonView.getTag();
		if (isChecked) {
			// Skips the add when the row is already selected, so it never appears twice in the
			// list or in the count.
			if (!mSelectedList.contains(data)) {
				mSelectedList.add(data);
			}
		} else {
			mSelectedList.remove(data);
		}
		
		data.put("is_checked", isChecked);
		updateDeleteButton();
	}
	
	/**
	 * Enables deletion only when at least one row is checked, and puts the count in the label; for
	 * example, two checked rows give count 2.
	 */
	private void updateDeleteButton() {
		deleteButton.setEnabled(mSelectedList.size() > 0);
		deleteButton.setText(getResources().getString(R.string.delete,mSelectedList.size()));
	}
	
	/**
	 * Clears every row's check flag, refreshes the count text and redraws the list. It does not
	 * empty mSelectedList, so callers that reload rows clear it first, as the 74 handler does.
	 */
	private final void onDataChanged() {
		updateDeleteButton();
		for(int i=0;i<mGuardianList.size();i++){
			mGuardianList.get(i).put("is_checked", false);
		}
		numberTextView.setText(getResources().getString(R.string.guardian_number,mGuardianList.size()));
		mGuardianAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts a result when data is non-null and either the result code is RESULT_OK or the
		// request code is RESULT_SELECTED_GUARDIANS. The picked phones are sent as message 72
		// under list_of_contact_phone.
		if(((Activity.RESULT_OK == resultCode) || ( RESULT_SELECTED_GUARDIANS == requestCode)) && null != data){
			ArrayList<String> phones = data.getStringArrayListExtra("selection");
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("list_of_contact_phone", phones);
			ServerMessageDispatcher.sendMessage(72, param);
		}
	}
	
	private void toAddGuardian() {
		Intent intent = new Intent(this,MultiSelectionActivity.class);
		startActivityForResult(intent, RESULT_SELECTED_GUARDIANS);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_button:
			toAddGuardian();
			break;
		case R.id.delete_button:
			// The confirm message shows the size of mSelectedList. Only the positive button sends
			// message 73, and its reply triggers a reload.
			CustomDialog dialog = new CustomDialog.Builder(this).setTitle(R.string.tip)
            .setMessage(getResources().getString(R.string.guardian_delete,mSelectedList.size()))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("list_of_relative_qid", ToolKit.getMessageListForAddGuardians(mSelectedList));
					ServerMessageDispatcher.sendMessage(73, params);
                    dialog.dismiss();
				}
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            dialog.show();
            // Touching outside does not close the dialog, so the user must pick a button.
            dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.check_box);
		// Subtracts one from the position, so position 1 reads the first guardian.
		Map<String, Object> mData = mGuardianList.get(position-1);
		// Unboxing throws if a row has no is_checked entry. onDataChanged sets this entry for
		// every loaded row.
		boolean isChecked = (Boolean)mData.get("is_checked");
		if (!isChecked) {
			if (!mSelectedList.contains(mData)) {
				mSelectedList.add(mData);
			}
		} else {
			mSelectedList.remove(mData);
		}
		mData.put("is_checked", !isChecked);
		checkBox.setChecked(isChecked ? false : true);
		updateDeleteButton();
	}

	@Override
	protected int getTitleId() {
		return R.string.more_guardian_manage;
	}

	@Override
	public int[][] getListeningMessages() {
		// Declares codes 74, 73 and 72, which are all handled in onMessageReceived.
		return new int[][]{
				{74, 0, 0},
				{73, 0, 0},
				{72, 0, 0},
		};
	}
	
	private void showNoGuardiansDialog() {
		CustomDialog dialog = new CustomDialog.Builder(this).setTitle(R.string.tip)
        .setMessage(getResources().getString(R.string.guardian_toadd,mSelectedList.size()))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toAddGuardian();
                dialog.dismiss();
			}
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessageReceived(int msg, ServerMessage bean) {
		switch(msg){
		case 74:
			// Clears the selection and the rows and redraws before the reply is read, so a missing
			// or empty list leaves zero rows on screen.
			mSelectedList.clear();
			mGuardianList.clear();
			onDataChanged();
			List<Map<String,Object>> list = (List<Map<String,Object>>)bean.getData().get("list_of_guardian");
			if(null == list || list.isEmpty()){
				// prompt to add guardians only the first time the list comes back empty
				if (!noGuardiansPromptShown) {
					noGuardiansPromptShown = true;
					showNoGuardiansDialog();
				}
				return;
			}
			// The second onDataChanged resets is_checked on the new rows, which the click handler
			// needs before it unboxes that flag.
			mGuardianList.addAll(list);
			onDataChanged();
			mGuardianAdapter.updateListView(mGuardianList);
			break;
		case 73:
		case 72:
			// refresh the list after adding or deleting
			ServerMessageDispatcher.sendMessage(74);
			break;
		}
	}

}
