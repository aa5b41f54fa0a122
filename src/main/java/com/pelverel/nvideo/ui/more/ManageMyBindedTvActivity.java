/*
 * Lists entries in a single-choice adapter whose selected row counts as the default, and asks for
 * confirmation in a dialog before moving the selection to a tapped row. init fills the list
 * locally with five placeholder strings. The phone-number button opens BindingBoxActivity. The
 * activity declares no server messages and ignores any it receives.
 */
package com.pelverel.nvideo.ui.more;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;

import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.SingleChoicAdapter;
import com.pelverel.nvideo.ui.widget.StandardListView;

import java.util.LinkedList;

/**
 * 
 * 管理我的绑定电视
 */
public final class ManageMyBindedTvActivity extends AbstractStandardActivity
		implements View.OnClickListener, OnItemClickListener {
	
	private StandardListView mListView;
	
	private SingleChoicAdapter<String> singleChoicAdapter;
	private Button bindTvByPhoneNumberButton,bindTvByRelativeButton;
	
	private static final String TAG= "ManageMyBindedTvActivity";
	
	/**
	 * Shared by reference with the adapter, and read by position when the dialog text is built.
	 */
	private LinkedList<String> mDataList = new LinkedList<String>();

	@Override
	protected void init() {
		
		setContentView(R.layout.manage_my_binded_tv_activity);
		bindTvByPhoneNumberButton = (Button)findViewById(R.id.bind_tv_by_phonenumber);
		bindTvByPhoneNumberButton.setOnClickListener(this);
		
		bindTvByRelativeButton = (Button)findViewById(R.id.bind_tv_by_relative);
		bindTvByRelativeButton.setOnClickListener(this);
		
		mListView = (StandardListView) findViewById(R.id.list_view);
		
		// placeholder entries
		for(int i = 0; i < 5; ++i) {
			// Produces entries selected=0 through selected=4.
			mDataList.add("selected=" + i);
        }
		
		// The adapter gets radiobutton_grade_1 as the radio drawable and the row layout for
		// manage_my_binded_tv_list_item.
		singleChoicAdapter = new ManageMyBindedTvAdapter<String>(this, mDataList,
				R.drawable.radiobutton_grade_1, R.layout.manage_my_binded_tv_list_item);

		mListView.setAdapter(singleChoicAdapter);
		mListView.setOnItemClickListener(this);
		
	}

	@Override
	public void onClick(View v) {

		// Only the phone-number button is handled here; clicks on bindTvByRelativeButton reach
		// default and do nothing.
		switch (v.getId()) {
		case R.id.bind_tv_by_phonenumber:
			this.startActivity(BindingBoxActivity.class);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		Log.d(TAG, "onItemClick()" + position);
		
		// One listener serves both buttons. Positive moves the selection to the tapped position,
		// and any other button sets the current selected index again.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    // position is final so this inner listener can read it.
                    Log.d(TAG, "将默认绑定电视改为" + mDataList.get(position));
                    singleChoicAdapter.setSelectedItem(position);
                    break;
                default:
                	singleChoicAdapter.setSelectedItem(singleChoicAdapter.getSelectedItem());
                    break;                
                }
                // Runs after either branch, so every button closes the dialog.
                dialog.dismiss();
            }
        };
        // The prompt includes the tapped entry, for example selected=2 for position 2. The same
        // listener is passed for both buttons.
        CustomDialog dialog = UiKit.showDialog(this, R.drawable.icon, "将默认绑定电视改为" + mDataList.get(position)
                + "，确定吗？", R.string.tip, listener, listener, null);
        dialog.show();
	}
	
	@Override
	protected int getTitleId() {
		return R.string.more_manage_my_binded_tv;
	}

	@Override
	public int[][] getListeningMessages() {
		// Returns null, so no message codes are declared.
		return null;
	}

	@Override
	public void onMessageReceived(int msg, ServerMessage serverMessage) {
	}
}
