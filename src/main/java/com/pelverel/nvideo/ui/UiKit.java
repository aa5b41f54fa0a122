/*
 * Static helpers for the app's UI plumbing: a desktop launcher shortcut, one status-bar
 * notification, one floating overlay window, and several dialogs. It also has update checks, local
 * data wipes and bitmap release. The notification state lives in static fields of ToolKit and the
 * overlay state in this class's own static fields, so each later call replaces what an earlier one
 * left behind. The dialog helpers share one pattern: they build a CustomDialog, show it, block
 * touch-outside cancel, and install a Back-key listener that dismisses the dialog and then runs a
 * callback.
 */
package com.pelverel.nvideo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableImage;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.DialogCallBack;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.more.RenewActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;

import java.util.Map;

public class UiKit {
	/**
	 * Only the shortcut methods use this context; it is whichever Context was passed to the first
	 * getInstance call.
	 */
	private Context mContext;
	private static UiKit mKit;
	/**
	 * The overlay currently attached to mWindowManager, or null when none is shown; it is set and
	 * cleared together with mWindowManager.
	 */
	private static RelativeLayout mFloatLayout;		
	private static WindowManager mWindowManager;
	
	private UiKit(Context context) {
		mContext = context;
	}
	/**
	 * Lazy singleton with no locking; later calls ignore their context argument and return the
	 * instance built with the first one.
	 */
	public static UiKit getInstance(Context context) {
		if (mKit == null) {
			mKit = new UiKit(context);
		}
		return mKit;
	}
	/**
	 * 添加快捷方式到桌面
	 */
	public void addShortcutToDesktop() {
		try {
		    // The class comes from getClassOfStartupActivity, which returns a constant here, so
		    // the null check never fails.
		    if (getClassOfStartupActivity() != null) {
		        // hasShortcut queries the launcher's provider; any exception it throws falls
		        // through to the catch below, so no broadcast is sent.
		        if (!hasShortcut()) {
		            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		            // 快捷方式名称
		            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, 
		                    mContext.getString(ResourceManager.getString("app_name")));
		            // Sent as an extra so the launcher is told not to add a second shortcut with
		            // the same name.
		            shortcut.putExtra("duplicate", false);

		            Intent startupIntent = new Intent(mContext, getClassOfStartupActivity());
		            // CLEAR_TOP plus the MAIN/LAUNCHER action and category make tapping the
		            // shortcut look like a normal launcher start of the startup activity.
		            startupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startupIntent.setAction(Intent.ACTION_MAIN);
		            startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		            
		            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startupIntent);

		            // 快捷图标
		            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(mContext,
		                    ResourceManager.getDrawable("icon"));
		            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		            // 发送广播
		            mContext.sendBroadcast(shortcut);
		        }
		    }
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * whether the launcher already has a shortcut with the app name
	 */
	private boolean hasShortcut() {
	    // Looks for a launcher favorites row whose title equals the trimmed app name; any matching
	    // row counts as installed.
	    boolean isInstallShortcut = false;
	     final ContentResolver cr = mContext.getContentResolver();
	     final String AUTHORITY = "com.android.launcher.settings";
	     final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
	     Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?",
	     new String[] { mContext.getString(ResourceManager.getString("app_name")).trim() }, null);
	     // A null cursor, e.g. when the provider is absent, is treated as no shortcut.
	     if (c != null && c.getCount() > 0) {
	          isInstallShortcut = true;
	     }
	     if (c != null) {
	          c.close();
	     }
	     return isInstallShortcut;
	}
	/*
	 * 取消掉所有的通知
	 */
	public static void cancelNotification() {
		
		// The pending intent is cancelled and cleared so the next addNotification starts from a
		// fresh one.
		if(ToolKit.mPendingIntent != null) {
			ToolKit.mPendingIntent.cancel();
			ToolKit.mPendingIntent = null;
		}
		// The manager is cached lazily in ToolKit, so this works even if addNotification never
		// ran.
		if (ToolKit.mNotifManager == null) {
			ToolKit.mNotifManager = (NotificationManager) NVideoApp.getContext()
	        .getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// Removes every notification this app posted, not only the one from addNotification.
		ToolKit.mNotifManager.cancelAll();
			
	}
	
	//通知栏增加消息
	@SuppressLint("NewApi") public static void addNotification(
			Class<?> clazz, String tickerText,
			String title, String comment,int icon,RemoteViews mRemoteViews) {
		
		Context context = NVideoApp.getContext();
		
		if (ToolKit.mNotifManager == null) {
			String service = Context.NOTIFICATION_SERVICE;
			ToolKit.mNotifManager = (NotificationManager) context
	        .getSystemService(service);
		}
			//通知，点击消息跳转一个Activity
			Intent it = new Intent(context, clazz);
			// The earlier PendingIntent is cancelled before a new one is made with request code 0
			// and flags 0, so the new notification's tap opens clazz.
			if(ToolKit.mPendingIntent != null) {
				ToolKit.mPendingIntent.cancel();
				ToolKit.mPendingIntent = null;
			}
			ToolKit.mPendingIntent = PendingIntent.getActivity(context, 0, it, 0);
			@SuppressWarnings("deprecation")
			Builder mBuilder = new Builder(context)  
			.setAutoCancel(true)
			.setTicker(tickerText) 
		    .setContentTitle(title) 
		    .setContentText(comment)   
		    .setContentIntent(ToolKit.mPendingIntent)
		    .setSmallIcon(icon)
		    .setWhen(System.currentTimeMillis());
			
			// A non-null RemoteViews replaces the standard title and text layout with custom
			// content.
			if(mRemoteViews != null) {
				mBuilder.setContent(mRemoteViews);
			}
			
			Notification notification;
			// build() exists from API 16; older releases only have the deprecated
			// getNotification().
			if (Build.VERSION.SDK_INT >= 16) {
				notification = mBuilder.build();
			}else{
				notification = mBuilder.getNotification();
			}
	        // The flags are ORed onto the built notification, so ONGOING keeps it from being
	        // swiped away, while AUTO_CANCEL still removes it when tapped.
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        // A fixed id is used, so each call replaces the previous notification instead of
	        // stacking a new one.
	        ToolKit.mNotifManager.notify(20140828, notification);		
	}
	
	//通知栏增加消息
	public static void addNotification(
			Class<?> clazz, String tickerText,
			String title, String comment) {
		// Uses the app's "icon" drawable and no custom RemoteViews.
		addNotification(clazz, tickerText, title, comment, ResourceManager.getDrawable("icon"), null);
	}
	public static void releaseFloatViewAtBottom() {
		// Both fields must be set; after removal they are nulled so a second call does nothing.
		if (mFloatLayout != null && mWindowManager != null) {
			mWindowManager.removeView(mFloatLayout);
			mWindowManager = null;
			mFloatLayout = null;
		}
	}
	/**
	 * Shows a floating window with an optional view and notice text,
	 * replacing any previous one.
	 */
	public static void createFloatViewAtBottom(View view, String noticeSomething, int gravity, Integer contentTextSize) {
		// Removing the previous overlay first keeps at most one floating layout attached.
		releaseFloatViewAtBottom();		
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
			Context context = NVideoApp.getContext();
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
	        // TYPE_PHONE draws above other apps' windows; NOT_FOCUSABLE leaves key input with the
	        // window underneath.
	        wmParams.type = LayoutParams.TYPE_PHONE;
	        wmParams.format = PixelFormat.RGBA_8888;
	        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	        // x and y of 0 place the overlay exactly at the edge or corner chosen by gravity.
	        wmParams.gravity = gravity;
	        wmParams.x = 0;
	        wmParams.y = 0;
	        LayoutInflater  inflater;
		    inflater=LayoutInflater.from(NVideoApp.getContext());
		    mFloatLayout = (RelativeLayout) inflater.inflate(ResourceManager.getLayout("os_float_layout"), null);
		    
	        TextView mFloatView = (TextView) mFloatLayout.findViewById(ResourceManager.getId("float_id"));
	        
	        if (contentTextSize != null) {
	        	// The size is taken in raw pixels, so a value of 24 gives 24 px on any screen
	        	// density.
	        	mFloatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
	        }

			// The extra view fills the layout's width and wraps its height; it is added on top of
			// the inflated content.
			if (view != null) {
				RelativeLayout.LayoutParams mLayoutParams = 
					new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);		
				mFloatLayout.addView(view, mLayoutParams);                    
			}

			// Null and empty both end up as empty text, so the TextView stays in the layout but
			// shows nothing.
			if (noticeSomething == null || "".equals(noticeSomething)) {
				mFloatView.setText("");
			} else {
				mFloatView.setText(noticeSomething);
			}
	        
	        mWindowManager.addView(mFloatLayout, wmParams);
	        // Measuring with UNSPECIFIED specs after adding lets the layout compute its natural
	        // size.
	        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
	                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));			
	}	
	/**
	 * modify relative name
	 * @param mContext Context
	 * @param mEditText EditText
	 * @param ok OnClickListener
	 * @param cancel OnClickListener
	 */
	public static void modifyRelativeName(Context mContext, EditText mEditText,
			OnClickListener ok, OnClickListener cancel, OnKeyListener mKeyListener) {
		// The caller's EditText becomes the dialog body; the ok and cancel listeners are expected
		// to read it and dismiss.
		CustomDialog dialog = new CustomDialog.Builder(mContext)
	    .setTitle(mContext.getResources().getString(ResourceManager.getString("modify_relative_name")))
	    .setContentView(mEditText)
	    .setPositiveButton(ResourceManager.getString("ok"), ok)
	    .setNegativeButton(ResourceManager.getString("cancel"), cancel)
	    .create();	
		dialog.show();
		// 打开输入法
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setCanceledOnTouchOutside(false);
		// The caller's key listener replaces any Back handling, so closing on Back is up to
		// mKeyListener.
		dialog.setOnKeyListener(mKeyListener);		
	}	
	
	/**
	 * 显示对话框
	 * @param activity
	 * @param icon 图标，可空
	 * @param message 消息，可空
	 * @param titleId 标题 ，注意，不可空
	 * @param ok 确认按钮
	 * @param cancel 取消按钮
	 * @param mDoOtherCallBack 
	 */
	public static CustomDialog showDialog(Activity activity, final Integer icon, final String message, final int titleId, 
			final OnClickListener ok, final OnClickListener cancel, final DialogCallBack mDoOtherCallBack) {
		// Passes null for the cancel and dismiss listeners.
		return showDialog(activity, icon, message, titleId, ok, cancel, null, null, mDoOtherCallBack);
	}	
	/**
	 * 显示对话框
	 * @param activity
	 * @param icon 图标，可空
	 * @param message 消息，可空
	 * @param titleId 标题 ，注意，不可空
	 * @param ok 确认按钮
	 * @param cancel 取消按钮
	 * @param mCancelListener 可空
	 * @param mDismissListener 可空
	 * @param mDoOtherCallBack 可空
	 */
	public static CustomDialog showDialog(final Activity activity, final Integer icon, final String message, final int titleId, 
			final OnClickListener ok, final OnClickListener cancel, 
			final OnCancelListener mCancelListener, final OnDismissListener mDismissListener,
			final DialogCallBack mDoOtherCallBack) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setIcon(icon);
		builder.setTitle(titleId);
		builder.setMessage(message);
		// Each button or listener is added only when supplied; with both ok and cancel null the
		// dialog has no buttons and can only be closed by the Back key.
		if (ok != null)
			builder.setPositiveButton(ResourceManager.getString("ok"), ok);
		if (mCancelListener != null)
			builder.setOnCancelListener(mCancelListener);
		if (mDismissListener != null) 
			builder.setOnDismissListener(mDismissListener);
		if (cancel != null)
			builder.setNegativeButton(ResourceManager.getString("cancel"), cancel);
		CustomDialog mDialog = builder.show();
		mDialog.setCanceledOnTouchOutside(false);
		// Back dismisses the dialog, then runs mDoOtherCallBack if given, otherwise finishes the
		// activity; returning true consumes the key, while any other key returns false for default
		// handling.
		mDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
	            boolean flag = false;
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                dialog.dismiss();
	                if (mDoOtherCallBack != null) {
	                	mDoOtherCallBack.doOther();
	                } else {
	                	activity.finish();
	                }
	                flag = true;
	            }
	            return flag;				
			}		
		});
		return mDialog;		
	}	
	/**
	 * 显示对话框
	 * @param activity Activity
	 * @param icon Integer
	 * @param message String
	 * @param titleId Integer
	 * @param contentview Integer
	 * @return CustomDialog
	 */
	public static CustomDialog showDialog(Activity activity, Integer icon, String message, Integer titleId, Integer contentview) {
		// Every part is optional; unlike the other overload, no Back listener is installed, so
		// Back follows CustomDialog's own handling.
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);			
		if (icon != null)
			builder.setIcon(icon);
		if (titleId != null)
			builder.setTitle(titleId);			
		if (message != null)
			builder.setMessage(message);		
		if (contentview != null) {
			builder.setContentView(contentview);    
		}
		
		CustomDialog mDialog = builder.show();
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;	
	}	
	/**
	 * just to open vip
	 * @param mContext Context
	 * @param icon Integer
	 * @param contentview Integer
	 * @param mVipCallBack 
	 * @return CustomDialog
	 */
	public static CustomDialog showToOpenVipDialog(final Context mContext, 
			Integer icon, final Integer message, Integer titleId, OnClickListener ok,
			Integer contentview, final DialogCallBack mVipCallBack) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		
		if (icon != null)
			builder.setIcon(icon);
		if (titleId != null)
			builder.setTitle(titleId);			
		if (message != null)
			builder.setMessage(message);		
		if (contentview != null) {
			builder.setContentView(contentview);    
		}
		if (ok != null) {
			builder.setPositiveButton(ResourceManager.getString("ok"), ok);
		}
		// The cancel button is always present; it dismisses, then runs mVipCallBack if one was
		// given.
		builder.setNegativeButton(ResourceManager.getString("cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
		          dialog.dismiss();
		          if (mVipCallBack != null) {
		        	  mVipCallBack.doOther();
		          }
		      }
		});
		
		CustomDialog mDialog = builder.show();
		mDialog.setCanceledOnTouchOutside(false);
		// Back behaves like the cancel button: it dismisses, runs the callback and consumes the
		// key.
		mDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
	            boolean flag = false;
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                dialog.dismiss();
	                if (mVipCallBack != null) {
	                	mVipCallBack.doOther();
	                }
	                flag = true;
	            }
	            return flag;				
			}		
		});
		return mDialog;	
	}	
	/**
	 * just open vip
	 * @param mContext Context    				
	 * @param message Integer
	 * @param mVipCallBack 
	 * @return CustomDialog
	 */
	public static CustomDialog showOpenVip(final Context
			mContext, Integer message, Integer contentview, final DialogCallBack
			mVipCallBack) {		
		// When the config hides VIP prompts, no dialog is shown and callers receive null, so they
		// must check the result.
		if (!ConfigOfRunning.getToOpenVipIsVisible())
			return null;
		else {
			return showToOpenVipDialog(mContext, ResourceManager.getDrawable("icon"), message, ResourceManager.getString("tip"),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
					          dialog.dismiss();
					          Intent mIntent = new Intent();
					          // NEW_TASK lets the renew screen start even when mContext is not an
					          // Activity.
					          mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					          mIntent.setClass(mContext, UiKit.getClassOfRenewActivity());					          					          
					          mContext.startActivity(mIntent);
					          // The callback runs after the renew screen starts; the same callback
					          // is passed on, so cancel and Back also trigger it.
					          if (mVipCallBack != null) {
					        	  mVipCallBack.doOther();
					          }					          
					      }
						},
				contentview, mVipCallBack);
		}
	}	
	/**
	 * check update info
	 * @param mServerMessage
	 */
	public static void checkUpdate(ServerMessage
			mServerMessage) {
		// Automatic check built from a ServerMessage, as opposed to the manual check below that
		// takes a plain map.
		AutoUpdateManager autoUpdateManager = new AutoUpdateManager(mServerMessage);
		autoUpdateManager.autoCheckUpdateInfo();
	}
	/**
	 * check manual update info
	 * @param context
	 * @param mServerMessage
	 */
	public static void checkUpdate(Context context, 
			Map<String, Object> mServerMessage, boolean canFinish) {
		// canFinish is handed to AutoUpdateManager together with the context and the server data.
		AutoUpdateManager autoUpdateManager = new AutoUpdateManager(context, mServerMessage, canFinish);
		autoUpdateManager.checkUpdateInfo();
	}	
	/**
	 * install apk
	 */
	public static void checkUpdate() {
		// This no-argument overload does not check anything; it only asks AutoUpdateManager to
		// install a downloaded APK once idle.
		AutoUpdateManager.installApkAfterIdle();
	}
	
	public static boolean isStartupRunning() { 
		return StartupActivity.isRunning();
	}
	public static Class<?> getClassOfStartupActivity() {
		return StartupActivity.class;
	}
	public static Class<?> getClassOfRenewActivity() {
		return RenewActivity.class;
	}
	/**
	 * clear local data: relatives, call records,
	 * images and files.
	 */
	public static void clearLocalData() {
		// The relatives, call records and images tables are wiped first, then files, and finally
		// the dispatcher's running info is reset.
		TableRelativeBook.clearRelatives();
		TableCallRecord.cleanCallRecord();
		TableImage.clearImages();
		FileManager.cleanGarbage();
		FileManager.cleanAll();
		ServerMessageDispatcher.getInstance().resetRunningInfo();
	}
	
	private static void releaseViewMem(Drawable dr) {
		// Only BitmapDrawables are handled; other drawables and null are ignored.
		if (dr != null && dr instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) dr;
			// The callback is detached before recycling so the drawable no longer refers to its
			// view; the bitmap must not still be in use elsewhere, since recycle frees it for
			// every holder.
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
	}
	
	public static void releaseViewMem(View view) {
		if (view != null) {
			if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				Drawable dr = iv.getDrawable();
				// The image is cleared before the bitmap is recycled so the view never draws a
				// recycled bitmap.
				iv.setImageDrawable(null);
				releaseViewMem(dr);
			}
			Drawable dr = view.getBackground();
			// Resource id 0 clears the background before its bitmap is recycled, for the same
			// reason.
			view.setBackgroundResource(0);
			releaseViewMem(dr);
		}
	}
}
