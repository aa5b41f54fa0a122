/*
 * Shows the flat list from fetchFolder, where a File item is a folder header and a List<File> item
 * is a row of up to four cells. Each cell is tagged with its File and uses the activity as its
 * click listener. Binding a cell queues a thumbnail request, and the activity finds that cell
 * again by its tag to set the image. The adapter also holds select mode and the set of selected
 * files.
 */
package com.pelverel.nvideo.ui.more;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.phone.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoRecordListAdapter extends BaseAdapter {

	private View.OnClickListener onClickListener;
	private Handler makeThumbHandler;
	/**
	 * The type values are 0 and 1, so getViewTypeCount must return 2.
	 */
	private static final int VIEW_TYPE_FOLDER = 1;
	private static final int VIEW_TYPE_FILE_LIST = 0;
	private static final int VIEW_TYPE_COUNT = (VIEW_TYPE_FILE_LIST + 1)
			+ VIEW_TYPE_FOLDER;
	/**
	 * The number of cells sets both the row size in fetchFolder and the divisor for cell height.
	 */
	static final int FILE_VIEW_IDS[] = new int[] { R.id.video_record_1,
			R.id.video_record_2, R.id.video_record_3, R.id.video_record_4 };

	private List<Object> dataList;

	/**
	 * A folder name in yyyy-MM-dd form is shown as yyyy/MM/dd followed by the day's name.
	 */
	private SimpleDateFormat parseFromString = new SimpleDateFormat(
			"yyyy-MM-dd");
	private SimpleDateFormat parseWithDayOfWeek = new SimpleDateFormat(
			"yyyy/MM/dd EEEE");

	public VideoRecordListAdapter(Handler makeThumbHandler,
			View.OnClickListener onClickListener) {
		super();
		this.makeThumbHandler = makeThumbHandler;
		this.onClickListener = onClickListener;
	}

	private boolean isSelectMode;

	private Set<File> selectedFile = new HashSet<File>();

	public boolean isSelectMode() {
		return isSelectMode;
	}

	public void setSelectMode(boolean selectMode) {
		// Any mode change clears the selection, so select mode always starts empty.
		if (this.isSelectMode != selectMode) {
			this.isSelectMode = selectMode;
			selectedFile.clear();
		}
	}

	public void setDataList(List<Object> newDataList) {
		this.dataList = newDataList;
		// New data drops the selection, so deleted files do not stay selected.
		selectedFile.clear();
	}

	public void setSelected(File file, boolean selected) {
		// Clicks made outside select mode are ignored.
		if (isSelectMode) {
			if (selected) {
				selectedFile.add(file);
			} else {
				selectedFile.remove(file);
			}
		}
	}

	public List<File> getSelectedFile() {
		// Returns a copy in HashSet order, so the order is not defined.
		ArrayList<File> list = new ArrayList<File>();
		list.addAll(selectedFile);
		return list;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Object item = getItem(position);
		return item instanceof File ? VIEW_TYPE_FOLDER : VIEW_TYPE_FILE_LIST;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		// Folder headers are disabled, so only file rows react in the list.
		return !(item instanceof File);
	}

	@Override
	public Object getItem(int position) {
		// Needs setDataList to have run first; getCount returns 0 until then.
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int viewType = getItemViewType(position);
		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			Context context = parent.getContext();
			if (viewType == VIEW_TYPE_FILE_LIST) {
				view = View.inflate(context,
						R.layout.manage_video_record_item_file_list, null);
				final int viewWidth = parent.getWidth();
				// Cell height equals parent width / 5; a 1000 px list gives 200 px cells. This is
				// set only when the view is inflated.
				final int itemWidth = viewWidth / (FILE_VIEW_IDS.length + 1);
				for (int id : FILE_VIEW_IDS) {
					View itemView = view.findViewById(id);
					itemView.getLayoutParams().height = itemWidth;
					itemView.setOnClickListener(onClickListener);
				}

			} else {
				view = View.inflate(context,
						R.layout.manage_video_record_item_folder, null);
			}
		}

		if (viewType == VIEW_TYPE_FILE_LIST) {
			setupFileView(view, position);
		} else {
			setupFolderView(view, position);
		}

		return view;
	}

	private void setupFileView(View view, int position) {
		@SuppressWarnings("unchecked")
		List<File> files = (List<File>) getItem(position);
		ViewGroup container = (ViewGroup) view;
		final int fileCount = files.size();
		final int viewCount = container.getChildCount();
		int i;
		for (i = 0; i < fileCount; i++) {
			View itemView = container.findViewById(FILE_VIEW_IDS[i]);
			itemView.setVisibility(View.VISIBLE);

			File file = files.get(i);
			Object old = itemView.getTag();
			// The default image is restored only when the cell now shows a different file, so
			// rebinding the same file keeps its thumbnail.
			if (old == null || !file.equals(old)) {
				// set default
				((ImageView) itemView.findViewById(R.id.thumb_image))
						.setImageResource(R.drawable.video_thumb_default);
			} // otherwise no refresh

			itemView.setTag(file);
			View markChecked = itemView.findViewById(R.id.mark_checked);
			if (isSelectMode) {
				markChecked.setVisibility(View.VISIBLE);
				((Checkable) itemView).setChecked(selectedFile.contains(file));
			} else {
				markChecked.setVisibility(View.GONE);
			}
			// A thumbnail request is queued for every cell each time the row is bound; after the
			// first, the cached file answers it.
			makeThumbHandler.obtainMessage(VideoRecordListActivity.MESSAGE_MAKE_THUMB, file)
					.sendToTarget();
		}
		// Unused cells in a short final row become INVISIBLE rather than GONE, so the visible
		// cells keep their widths.
		for (i = fileCount; i < viewCount; i++) {
			container.getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}

	private void setupFolderView(View view, int position) {
		File folder = (File) getItem(position);
		TextView tv = (TextView) view.findViewById(R.id.text_content);
		String name = folder.getName();
		try {
			Date date = parseFromString.parse(name);
			name = parseWithDayOfWeek.format(date);
		} catch (ParseException e) {
		}
		tv.setText(name);
	}
}
