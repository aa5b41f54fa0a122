/*
 * A base screen that shows one relative's details from the RelativeInfo passed in the intent extra
 * "mCurrentRelative": name, phone number derived from the qid, and avatar. Layout, ids and strings
 * are looked up by name through ResourceManager. The call button starts an outgoing call. The
 * rename button opens a dialog whose confirm action sends a rename message to the server and
 * updates the screen, the RelativeInfo and the cached name together.
 */
package com.pelverel.nvideo.ui.call;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.util.HashMap;

public abstract class RelativeViewActivityAbstract extends
        AbstractStandardActivity implements View.OnClickListener {
    protected RelativeInfo mCurrentRelative;

    protected TextView relative_name;
    protected TextView relative_phone_number;
    private ImageView photo;
    private ImageView terminalType;

    private Button callBtn;
    private Button renameBtn;

    /**
     * Cached copies that prefill the rename dialog. rName is updated after each rename so the next
     * dialog starts from the new name.
     */
    private String qid;
    private String rName;

    @Override
    protected void init() {
        setContentView(ResourceManager.getLayout("os_relative_info_activity"));
        // 亲友数据
        mCurrentRelative = (RelativeInfo) getIntent().getSerializableExtra("mCurrentRelative");
        relative_name = (TextView) findViewById(ResourceManager
                .getId("relative_name"));
        relative_phone_number = (TextView) findViewById(ResourceManager
                .getId("relative_phone_number"));
        photo = (ImageView) findViewById(ResourceManager.getId("photo"));
        terminalType = (ImageView) findViewById(ResourceManager
                .getId("terminal_type"));
        callBtn = (Button) findViewById(ResourceManager.getId("bt1"));
        renameBtn = (Button) findViewById(ResourceManager.getId("bt2"));

        // Without the extra, the views stay empty and neither button gets a listener.
        if (mCurrentRelative != null) {
            rName = mCurrentRelative.getRelativeName();
            relative_name.setText(mCurrentRelative.getRelativeName());
            qid = mCurrentRelative.getRelativeQid();
            String phoneNumber = ToolKit.getPhoneNumber(qid, null);
            relative_phone_number.setText(phoneNumber);
            AvatarManager.setAvatar(photo, terminalType, qid, mCurrentRelative.getFlags());

            // The null checks let a layout without bt1 or bt2 still load.
            if (callBtn != null)
                callBtn.setOnClickListener(this);
            if (renameBtn != null)
                renameBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids resolved by name at run time are not constants, so they are compared with if/else
        // rather than a switch.
        if (id == ResourceManager.getId("bt1")) {
            CallOutActivityAbstract.startCallOutgoing(mCurrentRelative, "1");
        } else if (id == ResourceManager.getId("bt2")) {
            modifyRelativeDialog();
        }
    }

    public void modifyRelativeDialog() {
        final EditText editText = ToolKit.initEditTextOfModifyRelativeName(
                this, rName, qid);
        UiKit.modifyRelativeName(this, editText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed name is trimmed before sending. Confirm then clears the field
                        // and dismisses, while cancel only dismisses.
                        String name = editText.getText().toString().trim();
                        // 发送数据到服务器辅助层
                        sendModifyNameMessage(name);
                        editText.setText("");
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }

    /**
     * The display name is built from the qid and the typed name, and that same value is sent,
     * shown, stored in mCurrentRelative and cached in rName. The local update happens right after
     * sending, without waiting for any reply.
     */
    protected void sendModifyNameMessage(String name) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("relative_id", mCurrentRelative.getRelativeId().toString());
        String qid = mCurrentRelative.getRelativeQid();
        data.put("relative_qid", qid);
        String displayName = ToolKit.createRelativeNameFromQid(qid, name, null);
        data.put("relative_nickname", displayName);
        // 发送数据到服务器辅助层
        ServerMessageDispatcher.sendMessage(56, data);
        relative_name.setText(displayName);
        mCurrentRelative.setRelativeName(displayName);
        rName = displayName;
    }

    @Override
    public int[][] getListeningMessages() {
        return null;
    }

    @Override
    public void onMessageReceived(int msgId, ServerMessage msgBody) {

    }

    @Override
    protected int getTitleId() {
        return ResourceManager.getString("relative_view");
    }
}
