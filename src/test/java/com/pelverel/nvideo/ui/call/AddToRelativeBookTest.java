/*
 * Feeds a method 64 reply into AddToRelativeBook's listener and checks which numbers
 * ignoreRelative still skips.
 */
package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AddToRelativeBookTest {

	/** 只有服务器答复为系统用户且未添加、又不是服务项等特殊号码的，才弹出添加对话框 */
	@Test
	public void offersOnlyUsersNotYetAdded() throws Exception {
		// mListener is static, so field.get(null) reads it without an instance.
		Field field = AddToRelativeBook.class.getDeclaredField("mListener");
		field.setAccessible(true);
		((ServerMessageDispatcher.ServiceListener) field.get(null)).onMessageReceived(64,
				ServerMessage.decodeToMessage("{\"method\":64,\"state\":1,\"data\":{\"relative_match\":["
						+ "{\"relative_qid\":\"13800000000\",\"is_added\":false},"
						+ "{\"relative_qid\":\"13900000000\",\"is_added\":true}]}}", ServerMessage.class));
		// Only a number the reply listed with is_added false and with flag 0 is offered; flag
		// 0x20, an already added number or one absent from the reply are all skipped.
		assertFalse(AddToRelativeBook.ignoreRelative("13800000000", 0));
		assertTrue(AddToRelativeBook.ignoreRelative("13800000000", 0x20));
		assertTrue(AddToRelativeBook.ignoreRelative("13900000000", 0));
		assertTrue(AddToRelativeBook.ignoreRelative("13700000000", 0));
	}
}
