/*
 * Checks ToolKit's rules for turning a qid into a number, the pinyin spelling and sort order, the
 * menu file store, and QR codes of a qid. The QR test draws a bitmap through ToolKit and scans it
 * with ZXing's QRCodeReader to compare the text.
 */
package com.pelverel.nvideo.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * qid 与号码、拼音排序、菜单文件、二维码的规则
 */
@RunWith(RobolectricTestRunner.class)
public class ToolKitTest {

	@Test
	public void qidIsNumberPlusTerminalDigitExceptPhoneContacts() {
		// A 12-digit qid loses its last digit; an 11-digit number passed with 2 comes back
		// unchanged.
		assertEquals("13800138000", ToolKit.getPhoneNumber("138001380001", null));
		assertEquals("13800138000", ToolKit.getPhoneNumber("13800138000", 2));
		// A qid ending in 1 is a TV relative, and one ending in 0 is not.
		assertTrue(ToolKit.isTvRelative("138001380001"));
		assertFalse(ToolKit.isTvRelative("138001380000"));
	}

	@Test
	public void pinyinGivesSideIndexOrder() {
		assertEquals("ZHANGSAN", ChineseSpelling.getInstance().getSpelling("张三").toUpperCase());
		List<String[]> rows = new ArrayList<String[]>(Arrays.asList(
				new String[] { "1", "张三", "ZHANGSAN", "Z" },
				new String[] { "2", "李四", "LISI", "L" },
				new String[] { "3", "8", "8", "#" },
				new String[] { "4", "刘", "LIU", "L" }));
		// Sorted by the index letter with # first, then by spelling: 3 (#), then 2 (LISI) before 4
		// (LIU) under L, and 1 (Z) last.
		Collections.sort(rows, new PinyinComparator());
		assertEquals("3 2 4 1", rows.get(0)[0] + " " + rows.get(1)[0] + " " + rows.get(2)[0] + " " + rows.get(3)[0]);
	}

	@Test
	public void menuFileRoundTripAndMissingFileIsEmpty() {
		// A file that was never written reads back as an empty list, not null.
		assertTrue(FileManager.readMenu("menu-common-service.data").isEmpty());
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("service_type", 1);
		item.put("service_type_name", "护理");
		FileManager.saveMenu("menu-service.data", Collections.singletonList(item));
		assertEquals(item, FileManager.readMenu("menu-service.data").get(0));
		// cleanServicePath deletes the saved menu-service.data, so it reads as empty again.
		FileManager.cleanServicePath();
		assertTrue(FileManager.readMenu("menu-service.data").isEmpty());
	}

	@Test
	public void qrCodeOfQidScansBackAsPlainQid() throws Exception {
		final Bitmap[] result = new Bitmap[1];
		// result[0] is read right after this call, so the test relies on succeed having run before
		// makeQRCodeBitmap returns.
		ToolKit.makeQRCodeBitmap("138001380000", 240, 20, new ToolKit.QRCodeCallback() {
			@Override
			public void succeed(Bitmap bitmap) {
				result[0] = bitmap;
			}

			@Override
			public void failed(Exception exception) {
			}
		});
		// getPixels yields ARGB ints, the input RGBLuminanceSource takes.
		int[] pixels = new int[240 * 240];
		result[0].getPixels(pixels, 0, 240, 0, 0, 240, 240);
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(240, 240, pixels)))).getText();
		assertEquals("138001380000", text);
		// The scanned text is the plain qid, and decodeQRCodeString gives null for it.
		assertNull(ToolKit.decodeQRCodeString(text));
	}
}
