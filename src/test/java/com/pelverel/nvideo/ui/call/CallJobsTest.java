/*
 * Runs call flows between the app and PeerClient, a second client on the same server. setUp
 * activates the app's account, keeps its qid in appQid and signs in a peer with another number.
 * Tests click the UI, send messages from the peer with peer.send(method, data), read what the app
 * sent with host.next(peer, method), and check the rows written to TableCallRecordDetail. ring,
 * recall and answeredCall set up the common starting points.
 */
package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelverel.nvideo.AppHost;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.PeerClient;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.service.ServiceListOfSomeTypeActivity;
import com.pelverel.nvideo.ui.widget.DialWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 通话（J6–J11）：本机与对方终端（PeerClient）经服务器替身呼叫、应答、拒接、挂断 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	private AppHost host;
	private PeerClient peer;
	private String appQid;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.activate("2015550123");
		appQid = AppRunningInfo.ACCOUNT_RELATIVE_QID;
		peer = new PeerClient(host, "2015550124", 0);
	}

	@After
	public void tearDown() throws Exception {
		// The finally makes the host close even if closing the peer throws.
		try {
			peer.close();
		} finally {
			host.close();
		}
	}

	/**
	 * Takes keys and values in turn; an odd count throws on the last key.
	 */
	private static Map<String, Object> data(String... keysAndValues) {
		Map<String, Object> data = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	/** 对方呼叫本机，本机振铃 */
	private CallInActivity ring() throws Exception {
		// Method 3 with call_type 1 from the peer makes the app ring in CallInActivity.
		peer.send(3, data("relative_qid", appQid, "call_type", "1"));
		return host.runTo(CallInActivity.class);
	}

	/** 未接来电通知的“回拨”（系统把它交给后台服务）：本机视频呼叫 qid */
	private CallOutActivity recall(String qid) throws Exception {
		// Calls onStartCommand directly with the QCALL action, the same intent the missed-call
		// notification leads to.
		host.service.onStartCommand(new Intent("android.intent.action.QCALL").putExtra("relative_qid", qid)
				.putExtra("relative_name", "Peer"), 0, 1);
		return host.runTo(CallOutActivity.class);
	}

	private VideoActivity answeredCall() throws Exception {
		ring().findViewById(R.id.accept_video_button).performClick();
		VideoActivity video = host.runTo(VideoActivity.class);
		// Answering sends method 4 to the peer with the app's qid.
		assertEquals(appQid, host.next(peer, 4).getData().get("relative_qid"));
		return video;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> operation(ServerMessage message) {
		// Returns only the first entry of list_of_operation.
		return ((List<Map<String, Object>>) message.getData().get("list_of_operation")).get(0);
	}

	@Test
	public void incomingCallAnsweredSwitchedBusyAndHungUp() throws Exception {
		VideoActivity video = answeredCall();
		// Switching sends method 66 with operation_code 2; the peer's 65 then marks the remote
		// camera closed.
		video.findViewById(R.id.audio_video_switch_button).performClick();
		assertEquals("2", operation(host.next(peer, 66)).get("operation_code"));
		peer.send(65, data());
		assertTrue(host.runUntil(() -> !video.isRemoteCameraOpen, 10000));
		// 通话中接听的电话挂断后仍在通话中：再来的呼叫、转到电视的请求，后台服务答忙
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		// Walks a phone call through ringing, off-hook and idle; the video call stays on, so a new
		// call (3) and a TV transfer (5) both get busy replies, method 63.
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
				TelephonyManager.CALL_STATE_IDLE }) {
			telephony.setCallState(state);
		}
		peer.send(3, data("relative_qid", appQid, "call_type", "1"));
		assertEquals(appQid, host.next(peer, 63).getData().get("relative_qid"));
		peer.send(5, appQid, data("room_id", "1"));
		assertEquals(appQid, host.next(peer, 63).getData().get("relative_qid"));
		// Hanging up needs confirming; the app then sends 7, and the record gets state 1.
		video.findViewById(R.id.hungupBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(appQid, host.next(peer, 7).getData().get("relative_qid"));
		assertEquals(1, TableCallRecordDetail.listCallRecordDetail(peer.qid).get(0).getState());
		// 对方不在亲友录中：提议加为亲友
		host.run(() -> host.foreground() instanceof AddToRelativeBookActivity && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.runTo(MenuMain.class);
		host.run(() -> TableRelativeBook.hasRelative(peer.qid));
	}

	@Test
	public void outgoingCallAnsweredAsAudioThenPeerHangsUp() throws Exception {
		// The recall is a video call (call_type 1) but the peer answers with call_type 0, so the
		// video screen opens in audio mode; the peer's 7 ends it with state 3.
		recall(peer.qid);
		assertEquals("1", host.next(peer, 3).getData().get("call_type"));
		peer.send(4, data("relative_qid", appQid, "call_type", "0"));
		assertTrue(host.runTo(VideoActivity.class).isAudioTalk);
		peer.send(7, data("relative_qid", appQid));
		host.runTo(MenuMain.class);
		assertEquals(3, TableCallRecordDetail.listCallRecordDetail(peer.qid).get(0).getState());
	}

	@Test
	public void outgoingCallRefusedOrToOfflineRelative() throws Exception {
		recall(peer.qid);
		host.next(peer, 3);
		// A 6 from the peer is a refusal, stored as state 2.
		peer.send(6, data("relative_qid", appQid));
		host.runTo(MenuMain.class);
		assertEquals(2, TableCallRecordDetail.listCallRecordDetail(peer.qid).get(0).getState());
		// 对方不在线：提议打电话
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		recall("20155501990");
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("tel:2015550199", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void incomingCallRefusedOrUnanswered() throws Exception {
		// Refusing sends 6 and stores state 4.
		ring().findViewById(R.id.hangup_button).performClick();
		assertEquals(appQid, host.next(peer, 6).getData().get("relative_qid"));
		assertEquals(4, TableCallRecordDetail.listCallRecordDetail(peer.qid).get(0).getState());
		// 对方在接听前挂断，振铃超时（告诉对方）：未接来电并通知
		ring();
		peer.send(7, data("relative_qid", appQid));
		host.runTo(MenuMain.class);
		ring();
		// Sixty-one seconds of main looper time is enough to pass the ringing timeout, so the app
		// sends 6 to the peer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(appQid, host.next(peer, 6).getData().get("relative_qid"));
		host.runTo(MenuMain.class);
		List<CallRecordDetail> details = TableCallRecordDetail.listCallRecordDetail(peer.qid);
		// Both missed calls, the early hang-up and the timeout, are expected at state 0, checked
		// through their sum.
		assertEquals(0, details.get(0).getState() + details.get(1).getState());
		// 另一位打来未接：通知的“回拨”交给本应用的后台服务，视频呼叫最后打来的这一位
		PeerClient other = new PeerClient(host, "2015550125", 0);
		other.send(3, data("relative_qid", appQid, "call_type", "1"));
		other.next(3);
		host.runTo(CallInActivity.class);
		other.send(7, data("relative_qid", appQid));
		host.runTo(MenuMain.class);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, for the last missed call; its inflated content view's btn
		// starts a service.
		assertEquals(1, shadowOf(nm).size());
		shadowOf(nm).getAllNotifications().get(0).contentView.apply(host.app, null).findViewById(R.id.btn).performClick();
		List<Intent> started = shadowOf(host.app).getAllStartedServices();
		Intent recall = started.get(started.size() - 1);
		// The started intent is addressed to this app's package; running it through onStartCommand
		// must call the second peer, the last caller.
		assertEquals(host.app.getPackageName(), recall.getPackage());
		host.service.onStartCommand(recall, 0, 1);
		host.runTo(CallOutActivity.class);
		assertEquals(appQid, host.next(other, 3).getData().get("relative_qid"));
		other.close();
	}

	@Test
	public void inCallQualityRecordingAndTvNeedsVip() throws Exception {
		// A bound TV qid is set before the call, yet without VIP the TV button only shows a
		// prompt.
		AppRunningInfo.ACCOUNT_BINDING_TV_QID = "20155501251";
		VideoActivity video = answeredCall();
		// 叠加时间的消息没有 timestamp_show：不叠加
		peer.send(115, appQid, data());
		video.findViewById(R.id.qualitySet).performClick();
		// The quality list arrives after a reply, so the test waits for it; three parameter sets
		// are expected.
		assertTrue(host.runUntil(() -> video.mVideoParamSetList != null, 10000));
		assertEquals(3, video.mVideoParamSetList.size());
		video.findViewById(R.id.video_more_button).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.record_button).performClick();
		// 服务器同意（113）后才在录像目录下当天的文件夹里录像，留下录像文件
		File today = VideoActivityAbstract.getRecordFolderOfToday();
		// Recording starts only after the server agrees, so the test waits up to ten seconds for
		// exactly one .mp4 in today's folder.
		assertTrue(host.runUntil(() -> today.list((dir, name) -> name.endsWith(".mp4")).length == 1, 10000));
		// 未开通 VIP：转到电视只提示开通
		video.findViewById(R.id.switchtotv_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void multiPartyCallStartedByItsIntent() throws Exception {
		// The selection carries the peer's id and qid under DATA_TOKEN; starting
		// MultiVideoActivity sends invitation 141 to the peer.
		ArrayList<Map<String, Object>> selection = new ArrayList<Map<String, Object>>();
		selection.add(data("relative_id", peer.id, "relative_qid", peer.qid));
		host.app.startActivity(new Intent(host.app, MultiVideoActivity.class)
				.putExtra(MultiVideoOfSelectRelativeActivity.DATA_TOKEN, selection).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		ServerMessage invitation = host.next(peer, 141);
		assertTrue(host.runUntil(() -> ((MultiVideoActivity) host.foreground()).isOnVideo, 10000));
		assertEquals(View.VISIBLE, host.foreground().findViewById(R.id.audio_video_switch_button).getVisibility());
		// The peer accepts (142, state 1) with the invitation's meeting_token, then its 143 with
		// the same token returns the app to the menu.
		peer.send(142, data("meeting_token", (String) invitation.getData().get("meeting_token"), "state", "1"));
		peer.send(143, data("meeting_token", (String) invitation.getData().get("meeting_token")));
		host.runTo(MenuMain.class);
		// 对方邀请本机：本机响铃，接听后加入
		Map<String, Object> invite = new HashMap<String, Object>();
		invite.put("list_of_relative_qid", Collections.singletonList(appQid));
		// An invitation listing appQid opens MultiVideoActivity; responseBtn answers with 142 and
		// state 1.
		peer.send(141, invite);
		host.runTo(MultiVideoActivity.class).findViewById(R.id.responseBtn).performClick();
		assertEquals("1", host.next(peer, 142).getData().get("state"));
	}

	/** 服务者的呼叫选择取消之后，亲友的呼叫选择呼叫这位亲友 */
	@Test
	public void callSelectorOfRelativeAfterCancelledServiceSelector() throws Exception {
		MenuMain menu = (MenuMain) host.foreground();
		// Adds the peer as a relative in the qid=name form the dispatcher takes.
		ServerMessageDispatcher.addRelative(peer.qid + "=Peer");
		menu.findViewById(R.id.radio_button1).performClick();
		host.run(() -> menu.findViewById(R.id.familyList) != null
				&& ((ListView) menu.findViewById(R.id.familyList)).getCount() == 1);
		AdapterView<?> grid = (AdapterView<?>) menu.findViewById(R.id.gridview);
		// Waits for three grid items, then opens position 1, whose provider list holds one entry.
		host.run(() -> grid.getCount() == 3);
		grid.performItemClick(null, 1, 1);
		ListView providers = (ListView) host.runTo(ServiceListOfSomeTypeActivity.class).findViewById(R.id.listView);
		host.run(() -> providers.getCount() == 1);
		providers.performItemClick(null, 0, 0);
		// Cancelling the provider's call popup and going back must leave the relative's popup
		// working; its audio button sends 3 with call_type 0.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.cancle).performClick();
		host.foreground().onBackPressed();
		host.runTo(MenuMain.class);
		((ListView) menu.findViewById(R.id.familyList)).performItemClick(null, 0, 0);
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.audioCallBtn).performClick();
		assertEquals("0", host.next(peer, 3).getData().get("call_type"));
	}

	/** 拨号盘打电话：没有 SIM 卡只提示，电话打完回到空闲；之后对方的呼叫照样振铃 */
	@Test
	public void phoneCallFromTheDialPadEndsTheCallState() throws Exception {
		MenuMain menu = (MenuMain) host.foreground();
		menu.findViewById(R.id.radio_button0).performClick();
		host.run(() -> menu.isPopWindowShowing());
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		// Dials twice: with no SIM only a prompt shows, with a ready SIM the phone goes off-hook
		// and back to idle; each pass ends with a peer ring to prove calls still come in.
		for (int sim : new int[] { TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_READY }) {
			telephony.setSimState(sim);
			// Each key on the dial pad is found by its digit as the view tag.
			for (char c : "2015550199".toCharArray()) {
				DialWheel.getInstance().getDialNumLayoutView().findViewWithTag(String.valueOf(c)).performClick();
			}
			DialWheel.getInstance().getDialNumLayoutView().findViewById(R.id.videoCallBtn).performClick();
			if (sim == TelephonyManager.SIM_STATE_READY) {
				telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
				telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
			}
			ring().findViewById(R.id.hangup_button).performClick();
			host.runTo(MenuMain.class);
		}
	}
}
