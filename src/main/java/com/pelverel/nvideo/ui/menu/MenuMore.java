/*
 * Builds the side "more" menu: onCreateView filters the fixed mMenuItems table into mMenuItemList,
 * the rows the adapter shows, and mMenuCommandList, the command ids at the same positions.
 * onItemClick maps the clicked position back to a command and then to an activity to start. The
 * account header shows the avatar and name for AppRunningInfo.ACCOUNT_RELATIVE_QID. onResume
 * resets the header when that id changes and sends message 23, whose reply arrives in
 * onMessageReceived and fills in the nickname and avatar. Static flags track whether the menu is
 * resumed, so the static notifyAvatarInfoChanged either requests message 23 at once or only marks
 * the change.
 */
package com.pelverel.nvideo.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.call.MultiVideoOfSelectRelativeActivity;
import com.pelverel.nvideo.ui.more.AboutUsActivity;
import com.pelverel.nvideo.ui.more.AccountInfoActivity;
import com.pelverel.nvideo.ui.more.BindingBoxActivity;
import com.pelverel.nvideo.ui.more.ExportToBoxOfSelectRelativeActivity;
import com.pelverel.nvideo.ui.more.GuardianListActivity;
import com.pelverel.nvideo.ui.more.HelpActivity;
import com.pelverel.nvideo.ui.more.ManageMyTvActivity;
import com.pelverel.nvideo.ui.more.RecommendTvActivity;
import com.pelverel.nvideo.ui.more.RenewActivity;
import com.pelverel.nvideo.ui.more.VideoRecordListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 更多菜单界面
 */
public final class MenuMore extends MenuAbstract implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Command ids kept in the third column of mMenuItems and matched in onCreateView and
     * onItemClick; only equality matters, not the order or size of the values.
     */
    private final static int COMMAND_GUARDIAN_MANAGE = 3;// 亲友管理
    private final static int COMMAND_EXPORT_RELATIVE_BOOK_TO_TV = 4;// 把亲友通讯录导出到盒子
    private final static int COMMAND_MANAGE_MY_BINDED_TV = 6;
    private final static int COMMAND_CHANGE_PHONE_NUMBER = 7;
    private final static int COMMAND_HELP = 8;
    private final static int COMMAND_ABOUT_US = 9;
    private final static int COMMAND_RECOMMEND_TV = 10;// 推荐TV功能
    private final static int COMMAND_RENEW = 11;
    private final static int COMMAND_MULTI_VIDEO = 12;
    private final static int COMMAND_MANAGE_MY_TV = 13;
    private final static int COMMAND_MANAGE_VIDEO_RECORD = 14;
    
    /**
     * Each row is {icon drawable, title string, command}, and row order is display order.
     * COMMAND_RECOMMEND_TV, COMMAND_RENEW, COMMAND_MULTI_VIDEO and COMMAND_MANAGE_MY_TV have no
     * row here, so their cases in onCreateView and onItemClick are reached only if such a row is
     * added.
     */
    private final int[][] mMenuItems = { // 菜单列表
            // 图标资源id，标题资源id，命令id
            {R.drawable.more_binding_box, R.string.more_bindingbox, COMMAND_MANAGE_MY_BINDED_TV},
            {R.drawable.more_guardian_manage, R.string.more_guardian_manage,
                    COMMAND_GUARDIAN_MANAGE},
            {R.drawable.more_export_relatives_to_tv, R.string.more_export_relatives_to_tv,
                    COMMAND_EXPORT_RELATIVE_BOOK_TO_TV},
            {R.drawable.more_change_phone_number, R.string.more_change_phone_number,
                    COMMAND_CHANGE_PHONE_NUMBER},
            {R.drawable.more_manage_video_record, R.string.more_manage_video_record,
                    COMMAND_MANAGE_VIDEO_RECORD},
            {R.drawable.more_help, R.string.more_help, COMMAND_HELP},
            {R.drawable.more_about_us, R.string.more_aboutus, COMMAND_ABOUT_US},
                    };

    /**
     * Kept parallel with mMenuCommandList: index i in both lists is the same visible row, so a
     * ListView position can index the command list directly.
     */
    private List<int[]> mMenuItemList;
    private List<Integer> mMenuCommandList;
    private MenuMoreAdapter mMenuMoreAdapter;
    /**
     * Static, so it is shared by all instances: true between onResume and onPause, and read by
     * notifyAvatarInfoChanged.
     */
    private static boolean isCurrent = false;
    /**
     * Set by notifyAvatarInfoChanged when the menu is not resumed; cleared in onPause and when the
     * request is sent at once.
     */
    private static boolean avaterInfoChanged = false;// 是否已经更新
    /**
     * Static so getAvatarImageView can return it without an instance; it holds the view from the
     * most recent onCreateView.
     */
    private static ImageView mImageView;
    private TextView mTextView;
    private View mAccountInfo;

    @Override
    protected void init() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View menu = inflater.inflate(R.layout.left_menu_list_activity,
                container, false);
        mImageView = (ImageView) menu.findViewById(R.id.photo);
        mTextView = (TextView) menu.findViewById(R.id.name);
        // The header's tag later stores the last qid shown, and onResume compares against it.
        mAccountInfo = menu.findViewById(R.id.account_info);
        mAccountInfo.setOnClickListener(this);
        
        // 获取更多菜单列表
        ListView mListView = (ListView) menu.findViewById(R.id.listview);
        // 初始化命令列表
        mMenuItemList = new ArrayList<int[]>();
        mMenuCommandList = new ArrayList<Integer>();
        // Worked case: of the 7 rows, guardian management is always dropped and change phone
        // number is dropped under the CMCC check, so the list ends up with 6 or 5 entries.
        for (int i = 0; i < mMenuItems.length; i++) {
            int command = mMenuItems[i][2];
            switch (command) {
                // Always skipped, so guardian management never appears in the visible list.
                case COMMAND_GUARDIAN_MANAGE: // 亲友管理
                    continue;
                // Skipped when ConfigOfApplication.isServiceCompany("CMCC") is true; continue
                // bypasses both adds, so the two lists stay aligned.
                case COMMAND_CHANGE_PHONE_NUMBER: // 修改手机号
                    // 中国移动版本不显示此命令
                    if (ConfigOfApplication.isServiceCompany("CMCC")) {
                        continue;
                    }
                    break;
                case COMMAND_RECOMMEND_TV: // 推荐TV功能
                    // 中国移动版本不显示此命令
                    if (ConfigOfApplication.isServiceCompany("CMCC")) {
                        continue;
                    }
                    break;
                default:
                    break;
            }

            // Both lists get their entry together; the adapter shows mMenuItemList and onItemClick
            // reads mMenuCommandList at the same position.
            mMenuItemList.add(mMenuItems[i]);
            mMenuCommandList.add(command);
        }
        mMenuMoreAdapter = new MenuMoreAdapter(getActivity(), mMenuItemList,
                R.layout.menu_more_item);
        mListView.setAdapter(mMenuMoreAdapter);
        mListView.setOnItemClickListener(this);

        return menu;
    }

    @Override
    public void onPause() {
        // Marks the menu inactive, so later notifyAvatarInfoChanged calls only set the flag
        // instead of sending a request.
        isCurrent = false;
        avaterInfoChanged = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isCurrent = true;
        // When no account qid is set, nothing happens, including no message 23 request.
        if (AppRunningInfo.ACCOUNT_RELATIVE_QID != null) {
            String accountRelativeQid = (String) mAccountInfo.getTag();
            // The tag is null on the first resume after onCreateView, so the header is always
            // filled then. After that, only a changed qid resets it to the default avatar and the
            // phone number from ToolKit until the server reply brings the nickname.
            if (!AppRunningInfo.ACCOUNT_RELATIVE_QID.equals(accountRelativeQid)) {
                AvatarManager.setAvatar(mImageView, null,
                        AppRunningInfo.ACCOUNT_RELATIVE_QID, 0);
                mTextView
                        .setText(ToolKit.getPhoneNumber(
                                AppRunningInfo.ACCOUNT_RELATIVE_QID, null));
            }
            
            // 获取头像信息
            ServerMessageDispatcher.sendMessage(23);
            
            // Stored after the request, so the next resume with the same qid keeps the avatar and
            // nickname already shown.
            mAccountInfo.setTag(AppRunningInfo.ACCOUNT_RELATIVE_QID);
            
        }

    }
    
    /**
     * 下载用户头像
     */
    private void requestAvatarImage(Long avatarTime) {
        // A missing or zero modification time means there is nothing to download, and the current
        // image stays.
        if (avatarTime == null || 0 == avatarTime) {
            return;
        }
        long sendId = Long.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID);
        // The download address is built from the account id and the avatar time; AvatarManager
        // also gets the qid and that same time.
        AvatarManager.getInstance().showImageAsynOrNot(mImageView, ConfigOfApplication.getDownLoadAddress(sendId, avatarTime), AppRunningInfo.ACCOUNT_RELATIVE_QID, avatarTime, false, true);
    }

    public static ImageView getAvatarImageView() {
        return mImageView;
    }
    
    /**
     * 用户信息改变通知方法，当用户更新信息后调用
     */
    public static void notifyAvatarInfoChanged() {
        // While resumed, message 23 is requested at once and its reply updates the header through
        // onMessageReceived.
        if (isCurrent) {
            ServerMessageDispatcher.sendMessage(23);
            avaterInfoChanged = false;
        } else {
            avaterInfoChanged = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Class<?> clazz = null;
        // Position comes from the filtered list. Without the CMCC filter the rows are bind box,
        // export, change number, video records, help and about, so position 2 is
        // COMMAND_CHANGE_PHONE_NUMBER and opens ActivateActivity; with the filter, position 2 is
        // COMMAND_MANAGE_VIDEO_RECORD.
        switch (mMenuCommandList.get(position)) {
            case COMMAND_MANAGE_MY_BINDED_TV:
                clazz = BindingBoxActivity.class;
                break;
            case COMMAND_GUARDIAN_MANAGE:
                clazz = GuardianListActivity.class;
                break;
            case COMMAND_EXPORT_RELATIVE_BOOK_TO_TV:
                clazz = ExportToBoxOfSelectRelativeActivity.class;
                break;
            case COMMAND_CHANGE_PHONE_NUMBER:
                clazz = ActivateActivity.class;
                break;
            case COMMAND_HELP:
                clazz = HelpActivity.class;
                break;
            case COMMAND_ABOUT_US:
                clazz = AboutUsActivity.class;
                break;
            case COMMAND_RECOMMEND_TV:
                clazz = RecommendTvActivity.class;
                break;
            case COMMAND_RENEW:
                clazz = RenewActivity.class;
                break;
            case COMMAND_MULTI_VIDEO:
                clazz = MultiVideoOfSelectRelativeActivity.class;
                break;
            case COMMAND_MANAGE_MY_TV:
                clazz = ManageMyTvActivity.class;
                break;
            case COMMAND_MANAGE_VIDEO_RECORD:
                clazz = VideoRecordListActivity.class;
                break;

            default:
                break;
        }
        // A command with no case leaves clazz null, and the click does nothing.
        if (clazz != null) {
            startActivity(clazz);
        }

    }

    @Override
    public void onMessageReceived(int msg, ServerMessage userBean) {
        switch (msg) {
            case 23: {
                // Only state 1 is handled. The data is cast to a map read for
                // avatar_last_modified_time as a Long and relative_nickname as a String.
                if (userBean.getState() == 1) { // 更新头像和昵称
                    @SuppressWarnings("unchecked")
                    Map<String, Object> relativeInfo = (Map<String, Object>) userBean
                    .getData();
                    Long time = (Long)relativeInfo.get("avatar_last_modified_time");
                    requestAvatarImage(time);
                    String nick = (String)relativeInfo.get("relative_nickname");
                    mTextView.setText(nick);
                }
            }
                break;
            default:
                break;
        }
    }

    @Override
    public int[][] getListeningMessages() {
        // Registers for message 23 only, which matches the single case in onMessageReceived.
        return new int[][] { {23, 0, 0} };
    }

    @Override
    public void onClick(View v) {
        // Only the account header is given this listener, so any click here opens
        // AccountInfoActivity.
        startActivity(AccountInfoActivity.class);
    }

}
