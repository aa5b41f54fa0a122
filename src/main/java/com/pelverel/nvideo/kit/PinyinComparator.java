/*
 * Orders contact rows by the letter at index 3 and then by the pinyin at index 2, using plain
 * String.compareTo. Each row needs at least four non-null entries.
 */
package com.pelverel.nvideo.kit;

import java.util.Comparator;

/**
 * 联系人排序：行为 {号码, 姓名, 拼音, 首字母}，先按首字母（"#" 在字母之前，与侧边索引一致），再按拼音
 */
public class PinyinComparator implements Comparator<String[]> {
	private static final String TAG = "PinyinComparator";

	@Override
	public int compare(String[] o1, String[] o2) {
		int result = o1[3].compareTo(o2[3]);
		return result != 0 ? result : o1[2].compareTo(o2[2]);
	}
}
