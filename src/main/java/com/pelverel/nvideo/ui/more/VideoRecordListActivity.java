/*
 * Lists the recorded videos under the record folder, grouped by subfolder, and lets the user play,
 * share or delete them. File work runs on a background HandlerThread through handleMessage, and
 * results return to the UI through runOnUiThread. On start, postFetch waits until the list has a
 * width and then queues MESSAGE_FETCH_FOLDER. fetchFolder flattens the folders into rows for the
 * adapter, and the adapter queues MESSAGE_MAKE_THUMB for each cell it binds. Thumbnails are cached
 * as JPEGs in a hidden subfolder beside each recording. A popup menu picks share or delete and
 * enters select mode, and the ok button then runs the chosen operation on the selected files.
 */
package com.pelverel.nvideo.ui.more;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.MenuPopWindow;
import com.pelverel.nvideo.ui.widget.PopWindow;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class VideoRecordListActivity extends AbstractStandardActivity implements
		View.OnClickListener, Handler.Callback {

	/**
	 * The operation chosen from the popup and run by the ok button; while it is still 0, ok does
	 * nothing.
	 */
	private static final int OPERATE_DELETE = 1;
	private static final int OPERATE_SHARE = 2;
	private int operateType;

	private AbsListView videoRecordListView;
	private ViewSwitcher operateSwitch;
	private View noDataView;
	private HandlerThread thread;
	private Handler handler;
	private VideoRecordListAdapter adapter;

	@Override
	protected void init() {
		setContentView(R.layout.manage_video_record_activity);

		// Every file operation runs on this single thread, so its messages are handled one at a
		// time in order; a delete is therefore always followed by its refetch.
		thread = new HandlerThread(
				"make_thumb");
		thread.start();
		// The activity is this handler's Callback, so handleMessage runs on the background looper,
		// not on the UI thread.
		handler = new Handler(thread.getLooper(), this);
		noDataView = findViewById(R.id.no_data_text);
		videoRecordListView = (AbsListView) findViewById(R.id.video_record_list);
		// The adapter receives the background handler so that it can queue a thumbnail request for
		// each cell it binds.
		adapter = new VideoRecordListAdapter(handler, this);
		videoRecordListView.setAdapter(adapter);
		operateSwitch = (ViewSwitcher) findViewById(R.id.operate_switch);
		initMoreOperatePop();

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.more_operate).setOnClickListener(this);

		// Loading is not started here; postFetch first waits for the list to be laid out.
		handler.post(postFetch);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		// In select mode, Back only leaves select mode and does not close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isSelectMode()) {
			switchMode(false);
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}

		return handle;
	}

	@Override
	protected View.OnClickListener getBackButtonListener() {
		// Wraps the base listener so that the title-bar back button behaves like the Back key in
		// select mode.
		final View.OnClickListener listener = super
				.getBackButtonListener();
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adapter.isSelectMode()) {
					switchMode(false);
				} else {
					listener.onClick(v);
				}
			}
		};
	}

	private void switchMode(boolean isSelectMode) {
		// Acts only on a real change; the adapter clears its selection whenever its mode flips,
		// and the switcher shows child 1 in select mode and child 0 otherwise.
		if (adapter.isSelectMode() != isSelectMode) {
			adapter.setSelectMode(isSelectMode);
			adapter.notifyDataSetChanged();
			operateSwitch.setDisplayedChild(isSelectMode ? 1 : 0);
		}
	}

	private PopWindow moreOperatePop;

	private void initMoreOperatePop() {
		MenuPopWindow menuPopWindow = new MenuPopWindow(this,
				MenuPopWindow.mMenuItems4, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Menu position 0 chooses share and position 1 chooses delete; both enter
						// select mode so files can be picked before ok is pressed.
						moreOperatePop.dismissPopWindow();
						switch (position) {
						case 0:
							operateType = OPERATE_SHARE;
							switchMode(true);
							break;
						case 1:
							operateType = OPERATE_DELETE;
							switchMode(true);
							break;
						default:
							break;
						}
					}
				});
		moreOperatePop = menuPopWindow.getPopWindow();
	}

	// Waits until the list has been laid out, then loads the record folder
	private Runnable postFetch = new Runnable() {

		@Override
		public void run() {
			// Reading the width must happen on the UI thread, so the background runnable hops
			// there for the check.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The adapter sizes each cell from the parent's width, so loading before
					// layout would give zero-height cells; while the width is still 0, postFetch
					// re-posts itself.
					if (videoRecordListView.getWidth() > 0) {
						File recordFolder = FileManager.getPathOfRecord();
						handler.obtainMessage(
								MESSAGE_FETCH_FOLDER, recordFolder)
								.sendToTarget();
					} else {
						handler.post(postFetch);
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		// Any queued thumbnail or delete messages are discarded. The retriever is released on the
		// background thread once the message it may be using is done, and the looper then quits.
		if (thread != null) {
			final HandlerThread quitting = thread;
			// Removing everything with a null token also drops a pending postFetch or folder
			// fetch; a message already being handled still runs to its end.
			handler.removeCallbacksAndMessages(null);
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (mmr != null) {
						try {
							mmr.release();
						} catch (IOException e) {
							// nothing more to free on leaving
						}
						mmr = null;
					}
					quitting.quit();
				}
			});
			// Clearing the field means a second call skips this teardown.
			thread = null;
		}

		super.onDestroy();
	}

	@Override
	protected int getTitleId() {
		return R.string.more_manage_video_record;
	}

	@Override
	public int[][] getListeningMessages() {
		return null;
	}

	@Override
	public void onMessageReceived(int messageId, ServerMessage serverMessage) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_operate:
			if (moreOperatePop != null && !moreOperatePop.isShowing()) {
				moreOperatePop.showAsDropDown(findViewById(R.id.more_operate));
			}
			break;
		case R.id.ok:
			switch (operateType) {
			case OPERATE_DELETE:
				doDelete();
				break;
			case OPERATE_SHARE:
				doShare();
				break;
			default:
				break;
			}
			break;
		case R.id.cancel:
			switchMode(false);
			break;
		default:
			// Any other click comes from a file cell, whose tag the adapter set to the File it
			// shows.
			File f = (File) v.getTag();
			if (adapter.isSelectMode()) {
				// The selection follows the cell's Checkable state as it stands when the click is
				// handled.
				boolean checked = ((Checkable) v).isChecked();
				adapter.setSelected(f, checked);
			} else {
				playRecord(f);
			}
			break;
		}
	}

	private void doDelete() {
		// getSelectedFile returns a new list, so the switchMode(false) below can clear the
		// adapter's set without emptying this list.
		List<File> toDelete = adapter.getSelectedFile();
		handler.obtainMessage(MESSAGE_DELETE_FILE, toDelete).sendToTarget();
		switchMode(false);
	}

	/**
	 * Only exactly one file can be shared. Zero or several files show a toast and stay in select
	 * mode. If no app accepts the file, the failure is logged, as in playRecord.
	 */
	private void doShare() {
		List<File> selected = adapter.getSelectedFile();
		if (selected == null || selected.isEmpty()) {
			ToastKit.showToast(R.string.video_select_none);
		} else if (selected.size() > 1) {
			ToastKit.showToast(R.string.video_select_too_much);
		} else {
			File toShare = selected.get(0);
			switchMode(false);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Listed files pass recordFileFilter, so for them the type is always a video/ MIME
			// type.
			intent.setType(getMimeType(toShare));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(toShare));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void playRecord(File recordFile) {
		String mimeType = getMimeType(recordFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Without a known MIME type the intent carries only the file URI, and the receiving app
		// has to work out the type itself.
		if (TextUtils.isEmpty(mimeType)) {
			intent.setData(Uri.fromFile(recordFile));
		} else {
			intent.setDataAndType(Uri.fromFile(recordFile), mimeType);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static final int MESSAGE_FETCH_FOLDER = 1;
	/**
	 * Package-visible because the adapter sends this code to the background handler.
	 */
	static final int MESSAGE_MAKE_THUMB = 2;
	private static final int MESSAGE_DELETE_FILE = 3;
	/**
	 * Hidden subfolder created inside each record folder to hold the cached thumbnails.
	 */
	private static final String THUMB_FOLDER = ".thumb";
	/**
	 * Created lazily on the background thread by makeThumbBitmapByRetriever, reused for every file, and
	 * released on that thread after onDestroy.
	 */
	private MediaMetadataRetriever mmr;

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case MESSAGE_FETCH_FOLDER: {
			File rootFolder = (File) msg.obj;
			final List<Object> result = fetchFolder(rootFolder);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// An empty or null result hides both the list and the operation bar and shows
					// the no-data text.
					if (result == null || result.isEmpty()) {
						noDataView.setVisibility(View.VISIBLE);
						videoRecordListView.setVisibility(View.GONE);
						operateSwitch.setVisibility(View.GONE);
					} else {
						noDataView.setVisibility(View.GONE);
						videoRecordListView.setVisibility(View.VISIBLE);
						operateSwitch.setVisibility(View.VISIBLE);
						adapter.setDataList(result);
						adapter.notifyDataSetChanged();
					}
				}
			});
			break;
		}

		case MESSAGE_MAKE_THUMB: {
			final File recordFile = (File) msg.obj;
			File thumbFile = getThumbFile(recordFile);
			final Bitmap thumbBitmap;
			// A cached JPEG is decoded when it exists; otherwise the retriever is tried first and
			// ThumbnailUtils is the fallback, and failures from both are swallowed.
			if (!thumbFile.exists()) {
				Bitmap madeThumbBitmap = null;
				try {
					madeThumbBitmap = makeThumbBitmapByRetriever(recordFile);
				} catch (IOException | RuntimeException e) {
				}
				if (madeThumbBitmap == null) {
					madeThumbBitmap = makeThumbBitmapByThumbnailUtils(recordFile);
				}
				thumbBitmap = madeThumbBitmap;

				if (thumbBitmap != null) {
					try {
						writeBitmapToFile(thumbBitmap, thumbFile);
					} catch (IOException e) {
						// A partly written file is removed so that a broken cache is not decoded
						// on a later request.
						if (thumbFile.exists()) {
							thumbFile.delete();
						}
					}
				}
			} else {
				thumbBitmap = BitmapFactory.decodeFile(thumbFile
						.getAbsolutePath());
			}
			if (thumbBitmap != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The cell is found by its File tag; if it has since been rebound to
						// another file, the bitmap is recycled instead of shown.
						View rootView = videoRecordListView.findViewWithTag(
								recordFile);
						if (rootView != null) {
							ImageView imageView = (ImageView) rootView
									.findViewById(R.id.thumb_image);
							imageView.setImageBitmap(thumbBitmap);
						} else {
							thumbBitmap.recycle();
						}
					}
				});
			}
			break;
		}

		case MESSAGE_DELETE_FILE:
			List<File> toDelete = (List<File>) msg.obj;
			// Each record's cached thumbnail is deleted along with it, and the folder is refetched
			// afterwards even when nothing was selected.
			if (!(toDelete == null || toDelete.isEmpty())) {
				for (File f : toDelete) {
					File thumbFile = getThumbFile(f);
					if (thumbFile.exists()) {
						thumbFile.delete();
					}
					f.delete();
				}
			}
			File recordFolder = FileManager.getPathOfRecord();
			handler.obtainMessage(MESSAGE_FETCH_FOLDER, recordFolder)
					.sendToTarget();
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	private File getThumbFile(File recordFile) {
		// For example, folder/clip.mp4 maps to folder/.thumb/clip.jpg; the name must contain a
		// dot.
		File recordFolder = recordFile.getParentFile();
		File thumbFolder = new File(recordFolder, THUMB_FOLDER);

		String recordFullName = recordFile.getName();
		String recordName = recordFullName.substring(0,
				recordFullName.lastIndexOf('.'));

		String thumbFullName = recordName + ".jpg";
		return new File(thumbFolder, thumbFullName);
	}

	private Bitmap makeThumbBitmapByRetriever(File recordFile) throws IOException {
		// A single retriever is reused for every file; the stream can be closed once setDataSource
		// has taken the descriptor.
		if (mmr == null) {
			mmr = new MediaMetadataRetriever();
		}
		FileInputStream fis = new FileInputStream(recordFile);
		try {
			mmr.setDataSource(fis.getFD());
		} finally {
			fis.close();
		}

		// A null frame makes handleMessage fall back to ThumbnailUtils.
		return mmr.getFrameAtTime();
	}

	private Bitmap makeThumbBitmapByThumbnailUtils(File recordFile) {
		return ThumbnailUtils.createVideoThumbnail(
				recordFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

	}

	private void writeBitmapToFile(Bitmap bitmap, File file)
			throws IOException {
		// Creates the .thumb folder on first use; the JPEG is written at quality 100.
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} finally {
			fos.close();
		}
	}

	private static String getMimeType(File f) {
		String fullName = f.getName();
		// Takes the text after the last dot, so clip.mp4 gives mp4 and then video/mp4; a name
		// without a dot is looked up whole.
		String extName = fullName
				.substring(fullName.lastIndexOf('.') + 1);
		return MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(extName);
	}

	private FileFilter recordFolderFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			// Only subfolders of the root are treated as record groups.
			return pathname.isDirectory();
		}
	};

	private FileFilter recordFileFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			// Keeps only files whose extension maps to a video/ MIME type.
			String mimeType = getMimeType(pathname);
			return pathname.isFile()
					&& mimeType != null && mimeType.startsWith("video/");
		}
	};

	private Comparator<File> nameReverse = new Comparator<File>() {

		@Override
		public int compare(File lhs, File rhs) {
			// Sorts by path in descending order, so the folder whose name sorts last is listed
			// first.
			return -lhs.compareTo(rhs);
		}
	};

	private Comparator<File> recentFirst = new Comparator<File>() {

		@Override
		public int compare(File lhs, File rhs) {
			long t1 = lhs.lastModified();
			long t2 = rhs.lastModified();
			// Newest modification time first; comparing the values avoids the overflow that
			// subtracting two longs could cause.
			return (t1 < t2) ? 1 : ((t1 == t2) ? 0 : -1);
		}
	};

	// Flattens the record folders into folder headers followed by rows of files
	private List<Object> fetchFolder(File rootFolder) {
		// A folder with six videos adds the folder, a row of four files and a row of two; folders
		// without videos add nothing, and the row size comes from the adapter's FILE_VIEW_IDS.
		ArrayList<Object> all = new ArrayList<Object>();
		if (rootFolder != null && rootFolder.exists()) {
			File[] folders = rootFolder.listFiles(recordFolderFilter);
			Arrays.sort(folders, nameReverse);

			for (File folder : folders) {
				File[] files = folder.listFiles(recordFileFilter);
				final int fileCount = files.length;
				if (fileCount > 0) {
					ArrayList<Object> list = new ArrayList<Object>();
					list.add(folder);
					Arrays.sort(files, recentFirst);

					ArrayList<File> subList = new ArrayList<File>();
					list.add(subList);
					for (int i = 0; i < fileCount; i++) {
						if (subList.size() == VideoRecordListAdapter.FILE_VIEW_IDS.length) {
							subList = new ArrayList<File>();
							list.add(subList);
						}
						subList.add(files[i]);
					}
					all.addAll(list);
				}
			}
		}
		return all;
	}

}
