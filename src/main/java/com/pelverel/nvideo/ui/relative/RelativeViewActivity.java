/*
 * Shows one relative's profile, with audio and video call buttons and an options menu. init wires
 * the buttons, then refreshData sets the flag icon from bit 0x80 of mCurrentRelative's flags and
 * rebuilds the popup menu to match it. Menu choices switch to name-edit mode, toggle that bit
 * through server message 140, or delete the relative after a confirm dialog. modifyMode swaps the
 * call buttons for the commit and cancel buttons, and onClick routes every tap.
 */
package com.pelverel.nvideo.ui.relative;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelverel.nvideo.NVideoPhone;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.call.RelativeViewActivityAbstract;
import com.pelverel.nvideo.ui.widget.MenuPopWindow;
import com.pelverel.nvideo.ui.widget.PopWindow;

import java.util.HashMap;
import java.util.Map;

/**
 * intimate relative profile
 * 
 */
public final class RelativeViewActivity extends RelativeViewActivityAbstract implements
                                                                            View.OnClickListener {

    private Button audioBtn;
    private Button optionsBtn;
    private Button videoBtn;
    private View line_edit;
    private EditText relative_name;
    private Button commit;
    private Button cancel;
    private ImageView common_flag;

    /**
     * Rebuilt by each refreshData call, so it always matches the current state of the 0x80 bit.
     */
    PopWindow mPopWindow;

    @Override
    protected void init() {
        // super.init runs first because the views and mCurrentRelative used below come from it.
        super.init();
        optionsBtn = (Button) findViewById(R.id.btn2);
        line_edit = findViewById(R.id.line_edit);
        relative_name = (EditText) findViewById(R.id.relative_name);
        common_flag = (ImageView) findViewById(R.id.common_flag);
        commit = (Button) findViewById(R.id.commit);
        commit.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        // set title
        optionsBtn.setVisibility(View.VISIBLE);
        optionsBtn.setText("");
        optionsBtn.setBackgroundResource(R.drawable.relative_options);
        optionsBtn.setOnClickListener(this);
        audioBtn = (Button) findViewById(R.id.audio);
        audioBtn.setOnClickListener(this);
        videoBtn = (Button) findViewById(R.id.video);
        videoBtn.setOnClickListener(this);

        // Builds the first options menu; showOrDisAddPW does nothing until mPopWindow is set here.
        refreshData();
    }

    /**
     * With true, shows the edit line and the commit and cancel buttons, hides the call buttons and
     * makes the name field editable with the cursor at its end. With false, it reverses these and
     * puts back the stored name, discarding any text that was not committed.
     */
    final void modifyMode(boolean modify) {
        line_edit.setVisibility(modify ? View.VISIBLE : View.GONE);
        audioBtn.setVisibility(modify ? View.GONE : View.VISIBLE);
        videoBtn.setVisibility(modify ? View.GONE : View.VISIBLE);
        commit.setVisibility(modify ? View.VISIBLE : View.GONE);
        cancel.setVisibility(modify ? View.VISIBLE : View.GONE);

        relative_name.setFocusable(modify);
        relative_name.setFocusableInTouchMode(modify);

        if (modify) {
            relative_name.requestFocus();
            relative_name.setSelection(relative_name.getText().toString().length());// 设置光标到最末尾
        } else {
            relative_name.setText(mCurrentRelative.getRelativeName());
        }
    }

    /**
     * Reads bit 0x80 of the relative's flags, sets the icon and menu items to match, and replaces
     * mPopWindow with a new popup. For example, flags 0x81 give true: menu mMenuItems3 and the
     * unset icon.
     */
    final void refreshData() {
        boolean is_intimacy = (mCurrentRelative.getFlags() & 0x80) == 0x80;
        if (is_intimacy) {
            common_flag.setBackgroundResource(R.drawable.slid_relative_unset);
        } else {
            common_flag.setBackgroundResource(R.drawable.relative_commen_icon);
        }
        MenuPopWindow menuPopWindow = new MenuPopWindow(this, is_intimacy ? MenuPopWindow.mMenuItems3 : MenuPopWindow.mMenuItems2, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int choice,
                                    long id) {
                // The popup closes before any choice is acted on.
                mPopWindow.dismissPopWindow();
                switch (choice) {
                case 0:// modify name
                    modifyMode(true);
                    break;
                case 1: {
                    Map<String, Object> data = new HashMap<String, Object>();
                    if (is_intimacy)
                        data.put("intimate_relationship_flag", "0");// cancel  intimate
                    else
                        data.put("intimate_relationship_flag", "1");// set intimate
                    data.put("relative_qid", mCurrentRelative.getRelativeQid());
                    data.put("relative_name", mCurrentRelative.getRelativeName());
                    // Message 140 goes out with the flag string "0" or "1", the qid and the
                    // current name.
                    ServerMessageDispatcher.sendMessage(140, data);
                    // The local bit is flipped at once without waiting for a reply; with flags
                    // 0x81 it becomes 0x01, and refreshData then rebuilds the icon and menu to
                    // match.
                    if (!is_intimacy)
                        mCurrentRelative.setFlags(mCurrentRelative.getFlags() | 0x80);
                    else
                        mCurrentRelative.setFlags(mCurrentRelative.getFlags() & ~0x80);
                    refreshData();
                    break;
                }
                case 2:// delete relative
                    UiKit.showDialog(
                            RelativeViewActivity.this,
                            null,
                            NVideoPhone.getContext().getResources()
                                    .getString(R.string.relative_delete_sure),
                            R.string.tip, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // When RelativeInfo.hasFlag(2, flags) holds, the row is
                                    // removed through TableRelativeBook; otherwise message 13 is
                                    // sent with only the qid.
                                    if (RelativeInfo.hasFlag(2, mCurrentRelative.getFlags()))
                                        TableRelativeBook.deleteRelative(mCurrentRelative
                                                        .getRelativeQid());// terminal-side deleted
                                    else {
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("relative_qid", mCurrentRelative.getRelativeQid());
                                        ServerMessageDispatcher.sendMessage(13, map);// server-side  deleted
                                    }
                                    // The profile closes after either delete path, without waiting
                                    // for a reply.
                                    finish();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                    break;
                default:
                    break;
                }
            }
        });
       
        mPopWindow = menuPopWindow.getPopWindow();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        
        case R.id.audio:// audio
            // The second argument tells the call type: "0" for audio and "1" for video.
            CallOutActivityAbstract.startCallOutgoing(mCurrentRelative, "0");
            break;
        case R.id.video:// video
            CallOutActivityAbstract.startCallOutgoing(mCurrentRelative, "1");
            break;
        case R.id.btn2: // options
            showOrDisAddPW();
            break;
        case R.id.commit:
            // No break follows, so commit falls through to cancel: the typed name is sent, then
            // modifyMode(false) puts back mCurrentRelative's stored name in the field.
            sendModifyNameMessage(relative_name.getText().toString());
            // quit modify mode
        case R.id.cancel:
            modifyMode(false);
            break;
        default:
            // Any other view id goes to the parent's click handling.
            super.onClick(v);
            break;
        }
    }

    /** show the options pop window */
    private void showOrDisAddPW() {
        // Only shows the popup, anchored to the title, when one exists and is not already showing;
        // it never dismisses it.
        if (null != mPopWindow && !mPopWindow.isShowing()) {
            mPopWindow.showPopWindow(findViewById(R.id.title), 0.8f,
                                     findViewById(R.id.popLayout));
        }
    }

}
