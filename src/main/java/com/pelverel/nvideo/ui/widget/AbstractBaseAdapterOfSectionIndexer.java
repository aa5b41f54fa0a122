/*
 * Extends the base adapter with section lookup for an alphabet side bar, where sections are
 * first-letter char values; subclasses supply the refresh and the position lookup.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.List;
import java.util.Map;

/**
 * 带首字母索引的列表适配器基类，供侧边字母栏定位
 */
public abstract class AbstractBaseAdapterOfSectionIndexer extends AbstractBaseAdapter
		implements SectionIndexer {

	public AbstractBaseAdapterOfSectionIndexer(Context context, List<?> dataList) {
		super(context, dataList);
	}

	/**
	 * 用新的数据刷新列表
	 */
	public abstract void updateListView(List<Map<String, Object>> list);

	/**
	 * 根据首字母的char值获取其第一次出现的位置，没有则返回-1
	 */
	@Override
	public abstract int getPositionForSection(int section);
}
