/*
 * Runs the More tab's flows end to end under Robolectric: profile editing, binding a box and
 * exporting to it, TV login by QR, renewal, recordings and help, recommending, and guardians. Each
 * test gets a fresh AppHost activated as OWN and a PeerClient for a second account, and both are
 * closed afterwards. Helpers open a More row, scan through the + menu, and wait for a CustomDialog
 * showing a given message. Box exchanges are played by taking the next message of a given number
 * that the host sent to the box, then replying from the box with edited data.
 */
package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelverel.nvideo.AppHost;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.PeerClient;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.capture.CaptureActivity;
import com.pelverel.nvideo.ui.capture.CaptureResultLoginActivity;
import com.pelverel.nvideo.ui.capture.CaptureResultRelativeActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.relative.RelativesJobTest;
import com.pelverel.nvideo.ui.widget.MultiSelectionActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * “更多”的工作：资料与头像、扫码绑定盒子（盒子是 PeerClient）、导出亲友到盒子、扫码登录电视、续费、监护人
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
	/**
	 * Three distinct numbers: the app's own account, a second user, and the box, which is only
	 * created in the tests that need it.
	 */
	private static final String OWN = "2015550123", PEER = "2015550188", BOX = "2015550177";
	/**
	 * Reassigned in setUp for every test, so no object is shared between tests through these
	 * fields.
	 */
	private AppHost host;
	private PeerClient peer;
	private MenuMain menu;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		peer = new PeerClient(host, PEER, 0);
		// activate(OWN) returns the MenuMain that every helper and test navigates from.
		menu = host.activate(OWN);
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
		host.close();
	}

	/** 运行到显示着内容为 message 的对话框（CustomDialog）为止 */
	private Dialog dialog(int message, Object... args) throws Exception {
		// The expected text is formatted with args first, so messages with placeholders are
		// compared after substitution.
		String text = host.app.getString(message, args);
		// A one-slot array lets the lambda hand back the match, since a captured local cannot be
		// reassigned.
		Dialog[] found = new Dialog[1];
		host.run(() -> {
			// Every shown dialog is checked on each try. The last one still showing with a message
			// view holding exactly this text is kept.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView view = (TextView) d.findViewById(R.id.message);
				if (d.isShowing() && view != null && text.contentEquals(view.getText())) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** “更多”页的第 item 项 */
	private void moreItem(int item) throws Exception {
		// The list only exists once the radio_button3 tab's content is shown, hence the wait
		// before the item click.
		menu.findViewById(R.id.radio_button3).performClick();
		host.run(() -> menu.findViewById(R.id.listview) != null);
		((ListView) menu.findViewById(R.id.listview)).performItemClick(null, item, item);
	}

	/** “+”菜单的扫一扫，扫到 text */
	private void scan(String text) throws Exception {
		// Row 2 of the popup opened by + is the scan entry. The capture screen then gets its
		// surface created directly before the decoded text is delivered.
		menu.findViewById(R.id.add).performClick();
		((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview))
				.performItemClick(null, 2, 2);
		CaptureActivity capture = host.runTo(CaptureActivity.class);
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		capture.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
	}

	/** 列表第 row 行的选择框 */
	private static void check(ListView list, int row) {
		((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.check_box)).performClick();
	}

	/**
	 * The relative is added as "qid=name". The wait ends once the local relative table has a row
	 * for that qid, so later screens list it.
	 */
	private void addRelative(PeerClient relative, String name) throws Exception {
		ServerMessageDispatcher.addRelative(relative.qid + "=" + name);
		host.run(() -> !TableRelativeBook.getRelativeByQid(relative.qid).isEmpty());
	}

	@Test
	public void renameButAvatarNeedsVip() throws Exception {
		menu.findViewById(R.id.radio_button3).performClick();
		host.run(() -> menu.findViewById(R.id.account_info) != null);
		menu.findViewById(R.id.account_info).performClick();
		AccountInfoActivity info = host.runTo(AccountInfoActivity.class);
		ListView rows = (ListView) info.findViewById(R.id.listview);
		// Waiting for all five rows means the adapter is filled before row 0's view is taken to
		// type the name.
		host.run(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
		info.findViewById(R.id.btn2).performClick();
		((EditText) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_value)).setText("Ann");
		info.findViewById(R.id.commitBtn).performClick();

		// 头像要开通 VIP：提示开通，不打开选择
		info.findViewById(R.id.photo).performClick();
		// No popup was shown earlier in this test, so null proves the photo chooser never opened.
		assertNull(shadowOf(host.app).getLatestPopupWindow());
		info.finish();
		host.runTo(MenuMain.class);
		// The main menu's name view showing Ann proves the commit went through.
		host.run(() -> "Ann".contentEquals(((TextView) menu.findViewById(R.id.name)).getText()));
	}

	@Test
	public void bindABoxOnlyWhenItIsABoxThatAgrees() throws Exception {
		PeerClient box = new PeerClient(host, BOX, 1);
		// The first pass replies with state 0 and expects the result screen to stay open; the
		// second replies with 1 and expects it to finish. Only then is the binding qid checked.
		for (String state : new String[] { "0", "1" }) {
			scan(box.qid);
			CaptureResultRelativeActivity result = host.runTo(CaptureResultRelativeActivity.class);
			host.run(() -> result.findViewById(R.id.button_request_binding).isEnabled());
			result.findViewById(R.id.button_request_binding).performClick();
			// The online check numbered 99 is echoed back with app_is_idle set to 1.
			Map<String, Object> online = host.next(box, 99).getData();
			online.put("app_is_idle", "1");
			box.send(99, online);
			// The request numbered 94 is answered with message 95, carrying the same data plus the
			// chosen state.
			Map<String, Object> request = host.next(box, 94).getData();
			request.put("state", state);
			box.send(95, request);
			// runUntil with a 2000 limit must report finishing exactly when the box agreed.
			assertEquals("1".equals(state), host.runUntil(result::isFinishing, 2000));
			// Finished directly in both cases so the next pass starts again from the main menu.
			result.finish();
			host.runTo(MenuMain.class);
		}
		assertEquals(box.qid, AppRunningInfo.ACCOUNT_BINDING_TV_QID);
		box.close();
	}

	@Test
	public void exportRelativesToTheBoxThatAgrees() throws Exception {
		PeerClient box = new PeerClient(host, BOX, 1);
		addRelative(peer, "Ann");
		// More row 1 starts the export: pick relatives, then type the box number.
		moreItem(1);
		ExportToBoxOfSelectRelativeActivity select = host.runTo(ExportToBoxOfSelectRelativeActivity.class);
		check((ListView) select.findViewById(R.id.listview), 0);
		select.findViewById(R.id.left_button).performClick();
		ExportToBoxOfSelectBoxActivity export = host.runTo(ExportToBoxOfSelectBoxActivity.class);
		((EditText) export.findViewById(R.id.edt7)).setText(BOX);
		export.findViewById(R.id.export).performClick();
		dialog(R.string.more_export_sure).findViewById(R.id.positiveButton).performClick();
		// Same handshake as binding but with numbers 108, 109 and 110: the online check is echoed
		// with app_is_idle 1, and the request gets state 1.
		Map<String, Object> online = host.next(box, 108).getData();
		online.put("app_is_idle", "1");
		box.send(108, online);
		Map<String, Object> request = host.next(box, 109).getData();
		request.put("state", "1");
		box.send(110, request);
		// The message numbered 150 must carry the selected relative's qid, showing the chosen list
		// was sent.
		assertTrue(host.next(box, 150).getData().toString().contains(peer.qid));
		host.run(() -> "The relatives have been imported to the TV box".equals(ShadowToast.getTextOfLatestToast()));
		box.close();
	}

	@Test
	public void logATvInByScanningItsCode() throws Exception {
		PeerClient tv = new PeerClient(host);
		// The TV sends message 21 with empty data and reads connect_token from the reply; that
		// token goes into the scanned payload.
		tv.send(21, new HashMap<String, Object>());
		String token = (String) tv.next(21).getData().get("connect_token");
		// Type 1 layout: int 1, then the token, "1" and an empty string, each written with
		// writeUTF.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeUTF(token);
		out.writeUTF("1");
		out.writeUTF("");
		scan(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		host.runTo(CaptureResultLoginActivity.class).findViewById(R.id.button_login).performClick();
		ServerMessage login = host.next(tv, 9);
		assertEquals(1, login.getState());
		assertEquals(OWN + "1", login.getData().get("relative_qid"));
		tv.close();
	}

	@Test
	public void anUnpaidRenewalChangesNothing() throws Exception {
		// The vip_to_open dialog appears with no action after activation; its positive button
		// leads to renewal.
		dialog(R.string.vip_to_open).findViewById(R.id.positiveButton).performClick();
		RenewActivity renew = host.runTo(RenewActivity.class);
		TextView deadline = (TextView) renew.findViewById(R.id.tv2);
		// The deadline is read only after renew becomes enabled, so before holds the value shown
		// once the screen has loaded.
		host.run(() -> renew.findViewById(R.id.renew).isEnabled());
		String before = deadline.getText().toString();
		renew.findViewById(R.id.renew).performClick();
		RenewOrderSubmitActivity order = host.runTo(RenewOrderSubmitActivity.class);
		// The first submit has no preset pay status and must fail with renew_pay_fail, leaving the
		// order screen open.
		order.findViewById(R.id.submit_order).performClick();
		host.run(() -> order.getString(R.string.renew_pay_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(order.isFinishing());

		// Cleared so the later wait can detect the deadline being written again.
		deadline.setText("");
		// With status "9000" preset, the second submit returns to RenewActivity. The finally
		// clears the preset even if that wait throws.
		PayTask.setResultStatusForTest("9000");
		try {
			order.findViewById(R.id.submit_order).performClick();
			host.runTo(RenewActivity.class);
		} finally {
			PayTask.setResultStatusForTest(null);
		}
		host.run(() -> deadline.getText().length() > 0);
		// The deadline is rewritten but unchanged, and the VIP prompt flag stays on.
		assertEquals(before, deadline.getText().toString());
		assertTrue(ConfigOfRunning.getToOpenVipIsVisible());
		// 服务器报告订阅还有天数（测试自己的 134）：不再提示开通
		Map<String, Object> days = new HashMap<String, Object>();
		days.put("user_cdkey_deadline_date_count", "30");
		peer.send(134, AppRunningInfo.ACCOUNT_RELATIVE_QID, days);
		host.run(() -> !ConfigOfRunning.getToOpenVipIsVisible());
	}

	@Test
	public void recordsAndHelpOpenFromTheMoreTab() throws Exception {
		// A dated folder under the record path holds one empty mp4.
		File day = new File(FileManager.getPathOfRecord(), "2025-01-01");
		day.mkdirs();
		File call = new File(day, "call.mp4");
		new FileOutputStream(call).close();
		// 检索器打不开这个录像（坏了或没写完）
		DataSource.setFileDescriptorTransform((fd, offset) -> "broken");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("broken"), new IllegalArgumentException());
		moreItem(3);
		VideoRecordListActivity records = host.runTo(VideoRecordListActivity.class);
		View cells = records.findViewById(R.id.video_record_list);
		// Cells are tagged with their File, so findViewWithTag(call) finds this recording's cell.
		host.run(() -> cells.findViewWithTag(call) != null);
		// 没有应用接收分享：留在列表；之后删除它，列表变空
		shadowOf(host.app).checkActivities(true);
		// Pass 0 uses popup row 0 and pass 1 uses row 1. Each pass waits for the cell to be
		// unchecked, selects it, and confirms with ok.
		for (int operate = 0; operate < 2; operate++) {
			records.findViewById(R.id.more_operate).performClick();
			((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.listview))
					.performItemClick(null, operate, operate);
			host.run(() -> !((Checkable) cells.findViewWithTag(call)).isChecked());
			cells.findViewWithTag(call).performClick();
			records.findViewById(R.id.ok).performClick();
		}
		// Turned off again so later unresolved starts are not rejected.
		shadowOf(host.app).checkActivities(false);
		host.run(() -> records.findViewById(R.id.no_data_text).getVisibility() == View.VISIBLE);
		assertFalse(call.exists());
		records.finish();
		host.runTo(MenuMain.class);
		// More row 4 opens help, which must load a bundled asset page that exists and is not
		// empty.
		moreItem(4);
		WebView help = (WebView) host.runTo(HelpActivity.class).findViewById(R.id.webView);
		assertEquals("file:///android_asset/help/phone_help.html", shadowOf(help).getLastLoadedUrl());
		assertTrue(host.app.getAssets().open("help/phone_help.html").available() > 0);
	}

	/** 推荐：被过滤藏起的已勾选联系人也算在选中数里，全选、全不选都是 */
	@Test
	public void recommendCountsCheckedContactsHiddenByTheFilter() throws Exception {
		// The provider returns Ann and Bob, filling every projected column with the name except
		// Phone.NUMBER.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new RelativesJobTest.Contacts() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(projection);
				for (String[] contact : new String[][] { { "Ann", "4155550101" }, { "Bob", "4155550102" } }) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						row[i] = Phone.NUMBER.equals(projection[i]) ? contact[1] : contact[0];
					}
					cursor.addRow(row);
				}
				return cursor;
			}
		});
		host.app.startActivity(new Intent(host.app, RecommendActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		RecommendActivity recommend = host.runTo(RecommendActivity.class);
		View all = recommend.findViewById(R.id.right_button);
		TextView send = (TextView) recommend.findViewById(R.id.left_button);
		host.run(() -> all.isEnabled());
		ListView list = (ListView) recommend.findViewById(R.id.listview);
		// Items are String arrays with the name at index 1.
		assertEquals("Ann", ((String[]) list.getAdapter().getItem(0))[1]);
		// Ann is checked, then filter B hides her. Select-all counts 2 including her, and the
		// second click still counts her as 1.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		((EditText) recommend.findViewById(R.id.filter_edit)).setText("B");
		all.performClick();
		assertEquals(recommend.getString(R.string.more_recommend_ok, 2), send.getText().toString());
		all.performClick();
		assertEquals(recommend.getString(R.string.more_recommend_ok, 1), send.getText().toString());
		assertTrue(send.isEnabled());
	}

	@Test
	public void addAndDeleteAGuardian() throws Exception {
		addRelative(peer, "Ann");
		host.app.startActivity(new Intent(host.app, GuardianListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		GuardianListActivity guardians = host.runTo(GuardianListActivity.class);
		// With 0 filled into guardian_toadd, its confirm button opens the candidate picker.
		dialog(R.string.guardian_toadd, 0).findViewById(R.id.positiveButton).performClick();
		MultiSelectionActivity select = host.runTo(MultiSelectionActivity.class);
		ListView candidates = (ListView) select.findViewById(R.id.listview);
		host.run(() -> candidates.getAdapter().getCount() == 1);
		check(candidates, 0);
		select.findViewById(R.id.left_button).performClick();
		host.runTo(GuardianListActivity.class);
		ListView list = (ListView) guardians.findViewById(R.id.familyList);
		// Two rows after one guardian is added. Row 1 is checked and deleted after confirmation,
		// leaving one row.
		host.run(() -> list.getAdapter().getCount() == 2);
		check(list, 1);
		guardians.findViewById(R.id.delete_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.run(() -> list.getAdapter().getCount() == 1);
	}
}
