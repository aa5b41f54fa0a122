package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 带一个固定表头的列表：行点击回调的position比数据下标大1
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 表头不可点击，只占据位置0
		addHeaderView(new View(context), null, false);
	}
}
