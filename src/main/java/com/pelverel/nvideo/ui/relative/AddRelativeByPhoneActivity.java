/*
 * Looks up which registered users match a number typed by the user and sends the user to the next
 * screen. Next parses the input and sends message 64 with a one-element "list_of_contact_phone"
 * list; the reply comes back through onMessageReceived to getAllSystemUser. With no match, a
 * dialog offers RecommendAppOfSendMessageActivity, unless ignoreToAdd shows a toast instead. With
 * matches, the service-definition path (type 0) goes to ServiceDefineActivity, and any other path
 * opens CheckRelativeByPhoneActivity. That screen closes this one later through the static
 * finishActivity.
 */
package com.pelverel.nvideo.ui.relative;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.more.RecommendActivity;
import com.pelverel.nvideo.ui.more.RecommendAppOfSendMessageActivity;
import com.pelverel.nvideo.ui.service.ServiceDefineActivity;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 添加亲友-使用手机号码
 * 
 */
public final class AddRelativeByPhoneActivity extends
        AbstractStandardActivity implements View.OnClickListener {
    /**
     * Set in init and cleared in onDestroy, so it holds only the most recently created instance
     * and lets finishActivity reach it without a reference.
     */
    private static AddRelativeByPhoneActivity mActivity;

    /**
     * Intent extra keys read in init; type_0 as the value of type_activity selects the
     * service-definition path.
     */
    public static String type_activity = "type_activity";
    public static String Add_Relative_phone_num = "phone_num";
    public static int type_0 = 0;
    /**
     * Stays -1 when the caller passes no type, which leads to the add-relative path and the
     * add_more title.
     */
    private int type_value = -1;

    public EditText etnumber;
    public Button btnnext;
    
    public Button clearBtn;
    public String phonenumber;
    public TextView tvstate;
    public TextView tvtitle;

    public AddRelativeAdapter adapter;

    public List<Map<String, Object>> userValidateResultList = new ArrayList<Map<String, Object>>();
    public List<String> selectRelatives = new ArrayList<String>();

    @Override
    protected void init() {
        setContentView(R.layout.add_relative_by_phone_activity);
        this.type_value = getIntent().getIntExtra(
                AddRelativeByPhoneActivity.type_activity, -1);
        this.tvtitle = (TextView) findViewById(R.id.activity_title);
        etnumber = (EditText) findViewById(R.id.edtnum);
        String phoneNum = this.getIntent().getStringExtra(
                AddRelativeByPhoneActivity.Add_Relative_phone_num);
        // getStringExtra gives null when the extra is absent, so the field starts empty instead.
        etnumber.setText(phoneNum == null ? "" : phoneNum);
        tvstate = (TextView) findViewById(R.id.tvstate);
        btnnext = (Button) findViewById(R.id.btnnext);
        btnnext.setOnClickListener(this);
        clearBtn = (Button) findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(this);
        etnumber.requestFocus();
        clearBtn.setEnabled(true);
        // 供 finishActivity() 关闭当前界面使用
        AddRelativeByPhoneActivity.mActivity = this;
    }

    /**
     * 排除是"200服务热线"，或者"是自己的账号"，则不弹出未匹配的"界面"，直接给予用户提示。
     */
    private boolean ignoreToAdd() {
        boolean isIgnore = false;
        String number = etnumber.getText().toString().trim();
        // The entered text is trimmed before both tests; the own-account test compares it with the
        // same ToolKit.getPhoneNumber form of the account's qid that the list rows display.
        if (number.startsWith("200")
                || number.equals(ToolKit.getPhoneNumber(AppRunningInfo.ACCOUNT_RELATIVE_QID, null))) {
            Resources res = this.getResources();
            ToastKit.showToast(res.getString(R.string.binding_tv_noteshitong, 
        	        res.getString(R.string.app_name)));
            // The toast is a side effect, so callers call this only on the no-match path, right
            // before they would otherwise show the dialog.
            isIgnore = true;
        }
        return isIgnore;
    }
    
    /**
     * 受到服务器的响应结果,<br/>
     * 
     * <pre>
     * 					如果为空，则提示用户还需要继续建立好友关系！<br/>
     * 					如果有一个或者多为用户，则再添加到选择列表中。
     * </pre>
     * 
     * @param userBean
     */
    private void getAllSystemUser(ServerMessage userBean) {
        Resources res = this.getResources();
        String text = res.getString(R.string.binding_noteshitong,
                res.getString(com.pelverel.nvideo.R.string.app_name_tip));
        // A null reply is handled exactly like an empty match list: either the toast from
        // ignoreToAdd or the recommend dialog.
        if (null == userBean) {
            if (!ignoreToAdd()) {
                this.showDialog(text);
            }
        } else {
            // The reply's data map is expected to hold "relative_match" as a list of maps, each
            // with a Boolean "is_added".
            List<Map<String, Object>> listUsers = (List<Map<String, Object>>) userBean
                    .getData().get("relative_match");
            if (listUsers == null || listUsers.isEmpty()) {
                if (!ignoreToAdd()) {
                    this.showDialog(text);
                }
            } else {
                if (type_value == type_0) {// 服务定义中
                    // On the service-definition path the already-added count is not checked, and
                    // every match is forwarded.
                    jumpActivity(listUsers);
                } else {
                    int user_added_num = 0;// 已经添加的数量
                    for (Map<String, Object> map : listUsers) {
                        // Unboxing throws a NullPointerException if a match has no "is_added".
                        boolean is_added = (Boolean) map.get("is_added");
                        if (is_added)
                            ++user_added_num;
                    }
                    // Example: with 3 matches and 3 added, only the toast shows; with 2 of 3
                    // added, all 3 go to the check screen, where the added one appears ticked and
                    // locked.
                    if (user_added_num == listUsers.size()) {
                        ToastKit.showToast(R.string.already_is_relative);
                    } else {
                        Bundle bundle = new Bundle();
                        // The cast throws a ClassCastException if the reply's list is not
                        // Serializable.
                        bundle.putSerializable("listUsers", (Serializable) listUsers);
                        // This screen stays open here; CheckRelativeByPhoneActivity closes it
                        // through finishActivity once the user submits.
                        Intent intent = new Intent(this, CheckRelativeByPhoneActivity.class);
                        intent.putExtras(bundle);
                        AddRelativeByPhoneActivity.this.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * <pre>
     * 在服务定义中，不再直接弹出是否添加亲友的界面
     * 首先需要判断是系统用户，然后再弹出去【服务定义】中
     * </pre>
     * 
     * @param listUsers
     */
    private void jumpActivity(List<Map<String, Object>> listUsers) {
        Bundle bundle = new Bundle();
        // Passes on the service type extras this screen was started with; each is null if the
        // caller did not supply it.
        bundle.putString("service_type", this.getIntent()
                .getStringExtra("service_type"));
        bundle.putString("service_type_name", this.getIntent()
                .getStringExtra("service_type_name"));
        Intent intent = new Intent(this, ServiceDefineActivity.class);
        // The list is copied into a new ArrayList so the extra is serializable whatever list type
        // the reply used.
        bundle.putSerializable("relative_match",
                new ArrayList<Map<String, Object>>(listUsers));
        intent.putExtras(bundle);
        this.startActivity(intent);
        // Finishing means that Back from the service-definition screen skips this one.
        this.finish();
    }

    private void showDialog(String text) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this)
                .setTitle(R.string.binding_recommendedapp_tofriends);
        builder.setMessage(text);
        builder.setPositiveButton(
                R.string.binding_recommendedapp_tofriends_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(
                                AddRelativeByPhoneActivity.this,
                                RecommendAppOfSendMessageActivity.class);
                        // The number is read again from the field when the button is pressed, so
                        // it reflects any edit made since the request was sent.
                        intent.putExtra("phone_number", etnumber.getText()
                                .toString().trim());
                        AddRelativeByPhoneActivity.this.startActivity(intent);
                    }
                });

        builder.setNegativeButton(
                R.string.binding_recommendedapp_tofriends_no,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // show returns the dialog; taps outside it do not close it, so the user has to pick one of
        // the two buttons.
        builder.show().setCanceledOnTouchOutside(false);
    }

    @Override
    public int[][] getListeningMessages() {
        // Subscribes to the same message id 64 that onClick sends, so the reply to the lookup
        // arrives in onMessageReceived.
        return new int[][] { { 64, 0, 0 } };
    }

    @Override
    public void onMessageReceived(int msg, ServerMessage messageBean) {
        switch (msg) {
        case 64:
            getAllSystemUser(messageBean);
            break;
        }
    }

    /**
     * Static so CheckRelativeByPhoneActivity can close this screen; does nothing when no instance
     * is alive.
     */
    public static void finishActivity() {
        if (AddRelativeByPhoneActivity.mActivity != null) {
            AddRelativeByPhoneActivity.mActivity.finish();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops a destroyed activity being held or finished again;
        // the RecommendActivity statics are cleared with it.
        AddRelativeByPhoneActivity.mActivity = null;
        RecommendActivity.phoneNumber = null;
        RecommendActivity.msgContent = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnnext: {
            // The status text is cleared on each attempt, before validation.
            this.tvstate.setText("");
            String phoneNumber = this.etnumber.getText().toString().trim();
            if (phoneNumber == null || "".equals(phoneNumber)) {
                // Empty input shows a prompt and stops; nothing is sent.
                ToastKit.showToast(R.string.relative_tophone);
                break;
            } else {
                // A number that fails to parse is still accepted unchanged if ToolKit.isVNumber
                // approves it; otherwise an error toast shows and nothing is sent.
                Phonenumber.PhoneNumber numberData = TerminalInterface
                        .parseMobilePhoneNumberAddLeading(phoneNumber);
                String newParseNumber = "";
                if (null == numberData) {
                    if (ToolKit.isVNumber(phoneNumber)) {
                        newParseNumber = phoneNumber;
                    } else {
                        ToastKit.showToast(R.string.binding_error_number_format);
                        break;
                    }
                } else {
                    // Only the national part of a parsed number is sent, so a number whose
                    // national number is 5551234 goes out as "5551234" without its country code.
                    newParseNumber = String
                            .valueOf(numberData.getNationalNumber());
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                List<String> datalist = new ArrayList<String>();
                datalist.add(newParseNumber);
                map.put("list_of_contact_phone", datalist);
                // The request is asynchronous; its result arrives later through onMessageReceived
                // with id 64.
                ServerMessageDispatcher.sendMessage(64, map);
                ToolKit.hideKeyboard(etnumber);
            }
            break;
        }
        case R.id.clearBtn: {
            etnumber.setText("");
            break;
        }
        }
    }

    @Override
    public int getTitleId() {
        // The title follows the same type_value test as getAllSystemUser, so the heading matches
        // the path taken.
        return type_value == AddRelativeByPhoneActivity.type_0 ? R.string.service_define
                : R.string.add_more;
    }

    @Override
    public void releaseDirectly() {
    }
}
