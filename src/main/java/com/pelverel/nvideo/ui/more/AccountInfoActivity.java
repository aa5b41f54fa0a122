/*
 * Shows the logged-in account's details as list rows and lets the user rename the account and
 * replace its avatar. Data arrives asynchronously: viewRelativeData sends server message 23, and
 * onMessageReceived rebuilds mMenuItemList from the reply and refreshes AccountInfoAdapter. A
 * rename sends message 88, and a successful reply to it triggers another 23 request. Row 0
 * switches between read-only and editable through refreshAdapter, while the TextWatcher tracks the
 * draft name in mNewrelativeName and isCommit. The avatar path runs from the popup to the camera
 * or gallery, then to cropping, then to PhotoKit.setPicToView, which is handed mHandler.
 */
package com.pelverel.nvideo.ui.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.PhotoKit;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.menu.MenuMore;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.PopWindow;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DBTableDataChangedListener only to show a toast when the table named in
 * getListeningTables changes.
 */
public final class AccountInfoActivity extends AbstractStandardActivity  implements View.OnClickListener, DBHelper.DBTableDataChangedListener {

    private ListView mListView;
    /**
     * mRelativeName is the committed name; mNewrelativeName holds the latest edited text that
     * differs from it, set by the TextWatcher.
     */
    private String mRelativeName, mNewrelativeName;
    private String mRelativeQid;
    /**
     * Last successful reply to message 23; addViews casts each value it reads from it, so a value
     * of another type throws ClassCastException.
     */
    private Map<String, Object> mRelativeData;
    private AccountInfoAdapter mRelativeInfoAdapter;
    private ImageView photo;
    private Button modify, takephoto, fromphone, cancle, commitBtn;
    
    /**
     * Created lazily by getPhotoKit.
     */
    private PhotoKit photoKit = null;
    
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private static final int DIALOG_TAKEPHOTO = 1;
    private static final int DIALOG_FROMPHONE = 2;
    private static final int DIALOG_PHOTOZOOM = 3;
    
    private String fileName;
    private File mCurrentPhotoFile;
    private PopWindow mPopWindow;
    /**
     * One String[3] per row: label, value, and "true"/"false" for whether the value is editable.
     * It is cleared and refilled in place rather than replaced, so the instance passed to the
     * adapter stays the one being filled.
     */
    private List<String[]> mMenuItemList = new ArrayList<String[]>() ;
    
    /**
     * isAvatarUpload is set only by mHandler; while it is true, replies to message 23 still
     * replace mRelativeData but no longer load the avatar over the uploaded picture.
     */
    private boolean isAvatarUpload,isCommit,isDelete; // 头像图片是否上传成功
    /**
     * Set from the just_activated extra; it makes the first reply to message 23 open the rename
     * dialog, and is then cleared.
     */
    private boolean isActivated = false;
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            // A null result counts as an upload failure and leaves isAvatarUpload unchanged.
            if (result == null) {
                ToastKit.showToast(R.string.uploaderror);
            }else{
    			// Any non-null result first clears the flag, so only a trimmed "true" sets it
    			// again; after a failed upload, later replies may reload the avatar.
    			isAvatarUpload = false;
                if("true".equals(result.trim())){
                	isAvatarUpload = true;	
                    // Re-requests message 23 so the rows are rebuilt after a successful upload.
                    viewRelativeData();
                    ToastKit.showToast(R.string.uploadsuccess);
                    MenuMore.notifyAvatarInfoChanged();
                }                
            }
        }
    };
    
    @Override
    protected void init() {
        setContentView(R.layout.more_account_info_activity);
        // UI
        mListView = (ListView) findViewById(R.id.listview);
        photo = (ImageView)findViewById(R.id.photo);
        photo.setOnClickListener(this);
        modify = (Button)findViewById(R.id.btn2);
        modify.setOnClickListener(this);
        modify.setVisibility(View.VISIBLE);
        commitBtn = (Button)findViewById(R.id.commitBtn);
        commitBtn.setOnClickListener(this);
        // Action
        viewRelativeData();
        isActivated = getIntent().getBooleanExtra("just_activated", false);
        
        // 头像选择弹窗
        View mView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.more_account_info_photo,
                null);
        // Avatar source popup; its takephoto, fromphone and cancle buttons all route back to
        // onClick.
        mPopWindow = new PopWindow(mView, R.style.AnimBottom);
        mPopWindow.setFocusable(true);
        takephoto = (Button) mView.findViewById(R.id.takephoto);
        takephoto.setOnClickListener(this);
        fromphone = (Button) mView.findViewById(R.id.fromphone);
        fromphone.setOnClickListener(this);
        cancle = (Button) mView.findViewById(R.id.cancle);
        cancle.setOnClickListener(this);
    }

    /**
     * 添加每个item
     */
    private void addViews() {
        mMenuItemList.clear();
        // 亲友Qid
        mRelativeQid = (String) mRelativeData.get("relative_qid");
        Resources res = getResources();
        // Row 0 sets only its label and value; its third slot stays null, which
        // Boolean.parseBoolean in the adapter reads as false, so the name starts read-only.
        String[] item = new String[3];
        item[0] = res.getString(R.string.more_relative_name);
        item[1] = (String) mRelativeData.get("relative_nickname");
        mRelativeName = item[1];
        mMenuItemList.add(item);
        // 手机号码
        item = new String[] {
                res.getString(R.string.more_relative_phonenumber),
                ToolKit.getPhoneNumber((String) mRelativeData.get("relative_qid"), null),
                Boolean.toString(false) };
        mMenuItemList.add(item);
        // 魔盒号码
        item = new String[] {
                res.getString(R.string.more_relative_box_number).trim(),
                ToolKit.getPhoneNumber((String) mRelativeData.get("relative_box"), null),
                Boolean.toString(false) };
        mMenuItemList.add(item);
        // 魔盒名称
        item = new String[] { res.getString(R.string.more_relative_box_name).trim(),
                (String) mRelativeData.get("box_name"), 
                Boolean.toString(false)};
        mMenuItemList.add(item);
        // 创建时间
        item = new String[3];
        item[0] = res.getString(R.string.more_relative_register_time);
        // Cast to Long; a missing value passes null to convertLongtoString.
        Long createTime = (Long) mRelativeData.get("created_time");
        item[1] = DateTimeKit.convertLongtoString(createTime, DateTimeKit.getDateFormat());
        item[2] = Boolean.toString(false);
        mMenuItemList.add(item);
        
        // 设置头像
        Long lastModifyTime = (Long)mRelativeData.get("avatar_last_modified_time");
        // An avatar is loaded only when the record has a non-zero modification time and no picture
        // was uploaded here; otherwise the photo view keeps its current image. The download
        // address is built from the logged-in account id and this time.
        if (!isAvatarUpload && lastModifyTime != null && 0 != lastModifyTime.longValue()) {
            Long accountId = Long.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID);
            AvatarManager.getInstance().showImageAsynOrNot(photo, 
            		ConfigOfApplication.getDownLoadAddress(accountId, lastModifyTime), AppRunningInfo.ACCOUNT_RELATIVE_QID, lastModifyTime,
                    false, true);
        }   
        setAdapter();
    }
    
    private void setAdapter() {
        // The adapter is created and bound only once; later calls just notify it, since
        // mMenuItemList is refilled in place.
        if (mRelativeInfoAdapter == null) {
        	mRelativeInfoAdapter = new AccountInfoAdapter(this,mMenuItemList,
                    this, getOnTextWatcher());
            mListView.setAdapter(mRelativeInfoAdapter);
        }
        mRelativeInfoAdapter.notifyDataSetChanged(); 
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // When the VIP prompt flag is set, tapping the avatar shows the VIP dialog instead of
            // the source popup.
            case R.id.photo:if(ConfigOfRunning.getToOpenVipIsVisible()){
            		mDialog = UiKit.showOpenVip(this, R.string.vip_to_open, null, null);
            	}else{            
                // Shows the popup only when it is not already showing.
                if(!mPopWindow.isShowing()){
                    mPopWindow.showPopWindow(Gravity.BOTTOM, findViewById(R.id.popLayout), 0.8f);
                }
            	}
                break;
            case R.id.cancle:
                dismissPopWindow();
                break;
            case R.id.commitBtn:
            	// isCommit is true only when the edited text is non-empty and differs from
            	// mRelativeName; otherwise the draft shown in row 0 is replaced by the committed
            	// name.
            	if(isCommit){
            		mRelativeName = mNewrelativeName;
            		modifyName();
            	}else{
                    mMenuItemList.get(0)[1] = mRelativeName;
            	}
            	// In both cases row 0 becomes read-only and the commit button is hidden again.
            	refreshAdapter(false,true);
                ToolKit.hideKeyboard(commitBtn);
                break;
            // Row buttons carry their position as tag; only position 1, the phone row, acts here
            // by showing a QR code of the qid, while position 0 does nothing.
            case R.id.item_button:
                Integer tag = (Integer)v.getTag();
                if (tag != null) {
                    switch (tag) {
                        case 1:
                            String relativeQid = (String) mRelativeData.get("relative_qid");
                            showQRCodeDialog(this, relativeQid);
                            break;
                    }
                }
                break;
            case R.id.takephoto:
                 dismissPopWindow();
                 fileName = FileManager.getFileNameOfImage();
                 // getFile returns null when the image file cannot be created, and the camera is
                 // then not started.
                 mCurrentPhotoFile = getFile(fileName);
                 if (mCurrentPhotoFile == null) {
                     ToastKit.showToast(R.string.uploaderror);
                     break;
                 }
                 Intent intent = getPhotoKit().doTakePhoto(mCurrentPhotoFile);
                 startActivityForResult(intent, DIALOG_TAKEPHOTO);                
                break;
            case R.id.fromphone:
                dismissPopWindow();
                Intent intent2 = getPhotoKit().fromPhotosFromPhoneContent();
                startActivityForResult(intent2, DIALOG_FROMPHONE);
                break;
            // The modify button makes row 0 editable and shows the commit button.
            case R.id.btn2:refreshAdapter(true, false);break;
        }
    }
    
    /**
     * editable sets whether row 0 is editable; hideCommit set to true hides the commit button.
     */
    private void refreshAdapter(boolean editable,boolean hideCommit){
    	mMenuItemList.get(0)[2] = Boolean.toString(editable);
    	commitBtn.setVisibility(hideCommit ? View.GONE : View.VISIBLE);
    	setAdapter();
    }
    
    private void dismissPopWindow(){
        mPopWindow.dismissPopWindow(this);
    }
    private TextWatcher getOnTextWatcher(){
    	return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every keystroke in the editable row; the adapter attaches this watcher
				// only while a row is editable.
				String content = s.toString();
				// Example: with mRelativeName "Ann", typing "Anna" sets isCommit and switches the
				// button text to more_over; erasing back to "Ann" or to empty resets it to cancel.
				if(content != null && !"".equals(content) && !(content.equals(mRelativeName))){
					isCommit = true;
					mNewrelativeName = content;
					// Writes the draft into row 0 so that rebinding the row does not lose it.
					mMenuItemList.get(0)[1] = mNewrelativeName;
					commitBtn.setText(R.string.more_over);
				}else{
					isCommit = false;
					commitBtn.setText(R.string.cancel);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		};
    }

    /**
     * 图片选择后,进行裁剪
     */
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	// 防止照相与选择照片后取消时Intent data=null出现空点崩溃
    	if (data == null) {
    		data = new Intent();
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
    		// Results other than RESULT_OK are ignored.
    		switch (requestCode) {
    		case DIALOG_TAKEPHOTO:// 拍摄
    			// isDelete is true for camera shots and false for gallery picks; it is passed on
    			// to setPicToView.
    			isDelete = true;
    			try {
    				// Crops the captured file, with both crop dimensions taken from convertToPx(1,
    				// 120); if building or starting the crop throws, the uncropped result goes
    				// straight to toPicView.
    				Intent intent = getPhotoKit().startPhotoZoom(Uri.fromFile(mCurrentPhotoFile), 
    						(int)ToolKit.convertToPx(1, 120), (int)ToolKit.convertToPx(1, 120));
    				startActivityForResult(intent, DIALOG_PHOTOZOOM);
    			} catch (Exception e) {
    				toPicView(data);
    			}
    			break;
    		case DIALOG_FROMPHONE:{ // 选图
    			// data was replaced by an empty Intent above when it was null, so this check
    			// always passes and each gallery pick gets a new file name.
    			if(data !=null){
    				fileName = FileManager.getFileNameOfImage();
    			}
    			isDelete = false;
    			try {
    				// data.getData() is the picked image's Uri; an empty Intent gives null here.
    				Intent intent = getPhotoKit().startPhotoZoom(data.getData(), 
    						(int)ToolKit.convertToPx(1, 120), (int)ToolKit.convertToPx(1, 120));
					startActivityForResult(intent, DIALOG_PHOTOZOOM);
				} catch (Exception e) {
    				toPicView(data);
				}    			
    		}
    		break;
    		case DIALOG_PHOTOZOOM:// 裁剪
    			if (data != null) {
    				toPicView(data);
    			}
    			break;
    		}
    	}
    }
    private void toPicView(Intent data){
    	// Recreates the target file from fileName: for a gallery pick this is the name generated
    	// in onActivityResult, and for a camera shot it is the one from the takephoto click.
    	mCurrentPhotoFile = getFile(fileName);
    	// mHandler is handed to PhotoKit; its handleMessage treats a String "true" in msg.obj as a
    	// successful upload.
    	getPhotoKit().setPicToView(data,mCurrentPhotoFile,photo,isDelete,mHandler);
    	//主页面的头像一并更改
    	ImageView avatarImageView = MenuMore.getAvatarImageView();
        if(avatarImageView != null){
        	avatarImageView.setImageDrawable(photo.getDrawable());
        }
    	
    }
    
    private PhotoKit getPhotoKit() {
		if (photoKit == null) {
			photoKit = new PhotoKit(this);
		}
		return photoKit;
	}
    
    /**
     * Returns null when createFileOfImage throws; on success it also stores the file in
     * mCurrentPhotoFile.
     */
    private File getFile(String s){
    	File file = null;
    try {
    	file = FileManager.createFileOfImage(s);
    	mCurrentPhotoFile = file;
    } catch (Exception e) {
    }
    	return file;
    }

    protected int getTitleId() {
        return R.string.more_check_account;
    }
    
    /**
     * Registers for the two message ids handled in onMessageReceived.
     */
    public int[][] getListeningMessages() {
        return new int[][] {
                { 23, 0, 0 },
                { 88, 1, 1 }
				};
    }

    public void onMessageReceived(int message, ServerMessage data) {
        switch (message) {
            case 88:{
            	// A successful rename is followed by a fresh request for message 23, which
            	// rebuilds the rows.
            	if (data.getState() == 1) {
            		viewRelativeData();
            	}
            }
                break;
            case 23:
                if (data.getState() == 1) {
                    mRelativeData = data.getData();
                    addViews();                    
                }
            	// Checked whatever the reply state, so the rename dialog opens once after the
            	// first reply even when that reply failed.
            	if(isActivated){
            		isActivated = false;
                    modifyContactsDialog();
            	}
                break;
        }
    }
    
    /**
     * 修改亲友名称对话框
     */
    public void modifyContactsDialog() {
        final EditText mEditText = ToolKit.initEditTextOfModifyRelativeName(this, mRelativeName, mRelativeQid);
        UiKit.modifyRelativeName(this, mEditText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The trimmed text replaces mRelativeName before modifyName sends it; the list is
                // not refreshed here, and is rebuilt only after a successful reply to message 88
                // leads to a new 23 reply.
                mRelativeName = mEditText.getText().toString().trim();
                modifyName();
                ToolKit.hideKeyboard(mEditText);
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToolKit.hideKeyboard(mEditText);
                dialog.dismiss();
            }
        }, null);
    }
    
    private void modifyName(){
		// The value returned by createRelativeNameFromQid, not the raw input, is what is sent with
		// message 88 and shown in row 0.
		mRelativeName = ToolKit.createRelativeNameFromQid(mRelativeQid, mRelativeName, null);
		HashMap<String, Object> args = new HashMap<String, Object>();
 		args.put("relative_nickname", mRelativeName);
        ServerMessageDispatcher.sendMessage(88, args);
        MenuMore.notifyAvatarInfoChanged();
        // Changes the row data without notifying the adapter; the commit path calls refreshAdapter
        // afterwards.
        mMenuItemList.get(0)[1] = mRelativeName;
    }
    
    
    /**
     * 获取亲友信息
     */
    private void viewRelativeData() {
        // 获取亲友信息并填充到ListView中
        ServerMessageDispatcher.sendMessage(23);
    }

    @Override
    public String[] getListeningTables() {
        return new String[]{"TableRelativeBook"};
    }

    @Override
    public void onDBTableDataChanged(String tableName) {
        // Shows the toast on any change to the listed table, whatever changed.
        ToastKit.showToast(R.string.modify_relative_ok);
    }
    
    /**
     * 显示亲友号码的二维码对话框
     * @param activity 界面实例
     * @param relativeQId 亲友Qid
     */
    private static void showQRCodeDialog(Activity activity, String relativeQId) {
        final ImageView imageView = new ImageView(activity);
        // The dialog is shown at once with an empty ImageView; the bitmap is set when the QR
        // callback succeeds, and on failure the dialog stays blank.
        final Dialog dialog = new Dialog(activity, R.style.Dialog); 
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT));
        dialog.show();
        
        // get screen parameter, determine the width and height of QRCode
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        // The QR side is two thirds of the shorter screen side: a 1080 by 1920 pixel screen gives
        // 1080 * 2 / 3 = 720.
        final int imageWidth = Math.min(screenWidth, screenHeight) * 2 / 3;
        final int imagePadding = activity.getResources().getDimensionPixelSize(R.dimen.dimen_20);
        ToolKit.QRCodeCallback callback = new ToolKit.QRCodeCallback() {
			
			@Override
			public void succeed(Bitmap bitmap) {
        		imageView.setImageBitmap(bitmap); // load QRCode picture
                imageView.setScaleType(ImageView.ScaleType.CENTER); // 原图显示
			}
			
			@Override
			public void failed(Exception exception) {
				
			}
		};
        // imagePath starts as null, so the qid is always what is encoded.
        String imagePath = null;
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = relativeQId;
        }
        ToolKit.makeQRCodeBitmap(imagePath, imageWidth, imagePadding, callback);
    } 
    
    
}
