/*
 * Turns Chinese text into toneless lowercase pinyin for sorting and index letters. One shared
 * instance holds the pinyin4j output format, which the constructor sets up, and getSpelling
 * converts the text one char at a time.
 */
package com.pelverel.nvideo.kit;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（单例），用于联系人排序和字母索引
 */
public class ChineseSpelling {
	private static final String TAG = "ChineseSpelling";
	private static ChineseSpelling mInstance;
	/**
	 * Set once in the constructor. WITH_V spells ü as v, so 绿 gives lv.
	 */
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	public ChineseSpelling() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized ChineseSpelling getInstance() {
		if (mInstance == null) {
			mInstance = new ChineseSpelling();
		}
		return mInstance;
	}

	/**
	 * 每个汉字取第一个读音的拼音（无声调），其它字符原样保留，如 "张三a" -> "zhangsana"
	 */
	public String getSpelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] pinyin = null;
			try {
				// Returns null for a char with no pinyin, such as a Latin letter, digit or
				// punctuation mark, and that char is then appended as is. For a character with
				// several readings, only the first is kept.
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				Log.e(TAG, "pinyin format", e);
			}
			if (pinyin != null && pinyin.length > 0) {
				sb.append(pinyin[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
