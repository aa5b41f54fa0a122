package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.NVideoServicePhone;
import com.pelverel.nvideo.service.ServerMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CallInActivityTest {
	private static final String CALLER = "138000000000";

	@Before
	public void setUp() throws Exception {
		// 每个测试一个新的数据库
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private ActivityController<CallInActivity> ring() {
		// 没有后台服务：界面不绑定服务
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), NVideoServicePhone.class));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallInActivity.class);
		intent.putExtra("call_incoming_data", ServerMessage.decodeToMessage("{\"method\":3,\"state\":1,"
				+ "\"data\":{\"call_type\":\"1\",\"relative_qid\":\"" + CALLER + "\"}}", ServerMessage.class));
		return Robolectric.buildActivity(CallInActivity.class, intent).setup();
	}

	/** 拒接记为未接挂断（4），不算未读未接 */
	@Test
	public void refusedCallIsRecordedAsHungUp() {
		ActivityController<CallInActivity> controller = ring();
		controller.get().findViewById(R.id.hangup_button).performClick();
		controller.destroy();
		assertEquals(4, TableCallRecordDetail.listCallRecordDetail(CALLER).get(0).getState());
		assertEquals(0, TableCallRecordDetail.listMissedCallRecordDetailOfNotReaded(0, 0).size());
	}

	/** 主叫在接听前挂断：未接来电（0）并通知 */
	@Test
	public void callerHangUpLeavesMissedCallAndNotification() {
		ActivityController<CallInActivity> controller = ring();
		controller.get().onMessageReceived(7, ServerMessage.decodeToMessage(
				"{\"method\":7,\"state\":1,\"data\":{\"relative_qid\":\"" + CALLER + "\"}}", ServerMessage.class));
		controller.destroy();
		assertEquals(1, TableCallRecordDetail.listMissedCallRecordDetailOfNotReaded(0, 0).size());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}
}
