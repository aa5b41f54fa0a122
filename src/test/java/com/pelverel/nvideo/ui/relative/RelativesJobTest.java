/*
 * Drives the relatives features from the main menu of an app activated as OWN, with a PeerClient
 * as the second account. Covered are adding by number, viewing, renaming and marking common,
 * dial-pad search, side-bar letters, deleting, invitations and local call records. Helpers wrap
 * the recurring gestures: popup rows, buttons in a row's swipe menu, waiting for a list with an
 * exact row count, looking up a number until feedback shows, and tapping dial-pad digits by tag.
 * Contacts is a one-row contacts provider that MoreJobsTest also extends.
 */
package com.pelverel.nvideo.ui.relative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.AppHost;
import com.pelverel.nvideo.PeerClient;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.CallOutActivity;
import com.pelverel.nvideo.ui.call.CallRecordDetailActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.menu.MenuRelativeBookAbstract;
import com.pelverel.nvideo.ui.more.RecommendAppOfSendMessageActivity;
import com.pelverel.nvideo.ui.widget.DialWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 亲友的工作：按号码添加、查看改名设为常用、拨号盘搜索、删除；两个账号在服务器替身上，对方是 PeerClient
 */
@RunWith(RobolectricTestRunner.class)
public class RelativesJobTest {
	private static final String OWN = "2015550123", PEER = "2015550188";
	private AppHost host;
	private PeerClient peer;
	private MenuMain menu;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		peer = new PeerClient(host, PEER, 0);
		menu = host.activate(OWN);
	}

	@After
	public void tearDown() throws Exception {
		// Null checks let tearDown run even when setUp failed before assigning these.
		if (peer != null) {
			peer.close();
		}
		if (host != null) {
			host.close();
		}
	}

	/** 最近弹出的菜单的第 item 项 */
	private void popupItem(int item) {
		// The latest popup window's content must hold a list with id listview.
		ListView list = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.listview);
		list.performItemClick(null, item, item);
	}

	/** 侧滑菜单的第 item 项 */
	private static void swipeItem(ListView list, int row, int item) {
		// Child 1 of a row view holds the swipe buttons. In the relatives list, 0 deletes and 1
		// opens the view screen; in call records, 1 opens details and 2 adds a relative.
		ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);
		((ViewGroup) view.getChildAt(1)).getChildAt(item).performClick();
	}

	/** 界面上的列表 id 有 rows 行时返回它 */
	private ListView list(final Activity activity, final int id, final int rows) throws Exception {
		// The view is looked up again on each try, and the count must match exactly, so list(0)
		// waits until the list is empty.
		host.run(() -> {
			ListView list = (ListView) activity.findViewById(id);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
		});
		return (ListView) activity.findViewById(id);
	}

	/** 当前页的亲友列表 */
	private ListView list(int rows) throws Exception {
		return list(menu, R.id.familyList, rows);
	}

	/** 主菜单“+”的第一项：按号码添加亲友 */
	private Activity openAddByNumber() throws Exception {
		menu.findViewById(R.id.add).performClick();
		popupItem(0);
		host.runTo(AddRelativeByPhoneActivity.class);
		return host.foreground();
	}

	/** 在按号码添加亲友的界面查找本号码，到选择亲友的界面 */
	private CheckRelativeByPhoneActivity check(Activity add) throws Exception {
		// Also called after a check screen has closed, so it first waits for the add screen to be
		// in front again.
		host.runTo(AddRelativeByPhoneActivity.class);
		((EditText) add.findViewById(R.id.edtnum)).setText(PEER);
		add.findViewById(R.id.btnnext).performClick();
		return host.runTo(CheckRelativeByPhoneActivity.class);
	}

	/** 在按号码添加亲友的界面查找号码，直到有提示或对话框 */
	private void lookup(Activity add, String number) throws Exception {
		// Both records are reset so the wait only ends on a toast or dialog caused by this lookup.
		ShadowToast.reset();
		ShadowDialog.reset();
		((EditText) add.findViewById(R.id.edtnum)).setText(number);
		add.findViewById(R.id.btnnext).performClick();
		host.run(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() != null);
	}

	private void dial(String digits) throws Exception {
		// Clears the search first so each call searches only these digits; keys are found by their
		// digit as tag.
		DialWheel.getInstance().emptySerachView();
		for (char c : digits.toCharArray()) {
			DialWheel.getInstance().getDialNumLayoutView().findViewWithTag(String.valueOf(c)).performClick();
		}
	}

	/** 按侧栏的字母 */
	private void letter(String s) {
		View bar = menu.findViewById(R.id.sidebar);
		// 每行取整数高度，与侧栏画出的行一致
		float y = ("*#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s) + 0.5f) * (bar.getHeight() / 28);
		// A down and an up at the same point make one tap on the letter.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
	}

	private Map<String, Object> relative() {
		return TableRelativeBook.getRelativeByQid(peer.qid);
	}

	/** 按号码添加后在亲友页看到，改名、设为常用后刷新可见，拨号盘按名字的数字和号码找到，删除 */
	@Test
	public void addRenameCommonSearchDelete() throws Exception {
		Activity add = openAddByNumber();
		((EditText) add.findViewById(R.id.edtnum)).setText(PEER);
		add.findViewById(R.id.btnnext).performClick();
		host.runTo(CheckRelativeByPhoneActivity.class);
		Activity check = host.foreground();
		ListView matches = (ListView) check.findViewById(R.id.listView);
		// Row 0 is selected before btncomplate adds it and returns to the main menu.
		matches.performItemClick(matches.getAdapter().getView(0, null, matches), 0, 0);
		check.findViewById(R.id.btncomplate).performClick();
		host.runTo(MenuMain.class);

		menu.findViewById(R.id.radio_button1).performClick();
		swipeItem(list(1), 0, 1);
		host.runTo(RelativeViewActivity.class);
		Activity view = host.foreground();
		// The btn2 popup's item 0 edits the name, saved with commit; item 1 marks the relative
		// common.
		view.findViewById(R.id.btn2).performClick();
		popupItem(0);
		((EditText) view.findViewById(R.id.relative_name)).setText("Grace");
		view.findViewById(R.id.commit).performClick();
		view.findViewById(R.id.btn2).performClick();
		popupItem(1);
		view.finish();
		// The saved row must hold the new name and flags equal to 0x80.
		host.run(() -> "Grace".equals(relative().get("relative_name")) && 0x80 == (Long) relative().get("flags"));

		menu.findViewById(R.id.radio_button0).performClick();
		// An always-false condition just runs the app for 300 between two clicks on radio_button0.
		// Only after the second click does the test wait for the pop window.
		host.runUntil(() -> false, 300);
		menu.findViewById(R.id.radio_button0).performClick();
		host.run(() -> menu.isPopWindowShowing());
		// 4722 spells the start of Grace on a phone keypad, where G is 4, R is 7, and A and C are
		// 2.
		dial("4722");
		assertEquals(peer.qid, ((Map<?, ?>) list(1).getAdapter().getItem(0)).get("relative_qid"));
		// 搜索读完亲友录的游标即关闭
		Field cursor = MenuRelativeBookAbstract.class.getDeclaredField("mRelativeCursor");
		cursor.setAccessible(true);
		assertTrue(((Cursor) cursor.get(menu.getSupportFragmentManager().findFragmentById(R.id.content_fram))).isClosed());
		// The tail of PEER's number also finds it, while 999 matches nothing and empties the list.
		dial("5550188");
		assertEquals(peer.qid, ((Map<?, ?>) list(1).getAdapter().getItem(0)).get("relative_qid"));
		dial("999");
		list(0);

		menu.findViewById(R.id.radio_button1).performClick();
		// Swipe button 0 deletes; the table and the list must both lose the relative.
		swipeItem(list(1), 0, 0);
		host.run(() -> !TableRelativeBook.hasRelative(peer.qid));
		list(0);

		// 全部页还有手机通讯录中的号码（电话联系人）：点它打电话
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		menu.findViewById(R.id.radio_button2).performClick();
		list(1).performItemClick(null, 0, 0);
		// The provider's formatted number must arrive with the leading +1, spaces, brackets and
		// dash removed.
		assertEquals("tel:4155550100", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	/** 手机通讯录：一个联系人 */
	public static class Contacts extends ContentProvider {
		/**
		 * Whatever the query, one row: the Phone.NUMBER column gets a formatted number and every
		 * other column gets Zed.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = Phone.NUMBER.equals(projection[i]) ? "+1 (415) 555-0100" : "Zed";
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * 自己的和 200 开头的号码只提示不是用户，全都已添加的只提示已是亲友；同号的电视可选添加，
	 * 侧栏的字母按刷新后的列表找；不是用户的号码弹出邀请，邀请界面带着号码
	 */
	@Test
	public void lookupRulesAndInvite() throws Exception {
		// PEER is added directly so the first lookup finds an existing relative.
		ServerMessageDispatcher.addRelative(peer.qid + "=Peer");
		host.run(() -> TableRelativeBook.hasRelative(peer.qid));
		menu.findViewById(R.id.radio_button1).performClick();
		ListView relatives = list(1);
		letter("P");
		Activity add = openAddByNumber();
		String notUser = add.getString(R.string.binding_tv_noteshitong, add.getString(R.string.app_name));
		for (String number : new String[] { OWN, "2001234567" }) {
			lookup(add, number);
			assertEquals(notUser, ShadowToast.getTextOfLatestToast());
		}
		lookup(add, PEER);
		assertEquals(add.getString(R.string.already_is_relative), ShadowToast.getTextOfLatestToast());
		assertSame(add, host.foreground());

		// 同一号码的电视还不是亲友：失败的添加应答关闭界面；行视图复用时按本行勾选，原来的监听者不动作
		PeerClient tv = new PeerClient(host, PEER, 1);
		CheckRelativeByPhoneActivity check = check(add);
		// A failed reply numbered 12 is delivered straight to onMessageReceived. The screen must
		// finish, so check(add) then opens a fresh one.
		check.onMessageReceived(12, ServerMessage.decodeToMessage("{\"method\":12,\"state\":0,\"data\":{}}", ServerMessage.class));
		assertTrue(check.isFinishing());
		check = check(add);
		ListView matches = (ListView) check.findViewById(R.id.listView);
		// added is the already-added PEER's row, found by qid because the test does not rely on
		// row order; 1 - added is the TV row.
		int added = peer.qid.equals(((Map<?, ?>) matches.getAdapter().getItem(0)).get("relative_qid")) ? 0 : 1;
		// The added row is built by recycling the other row's view; the old listener must not put
		// anything into selectRelativess.
		View row = matches.getAdapter().getView(added, matches.getAdapter().getView(1 - added, null, matches), matches);
		assertTrue(check.selectRelativess.isEmpty());
		// Recycling back to the TV row must show that row's own state: enabled and unchecked.
		row = matches.getAdapter().getView(1 - added, row, matches);
		CheckBox box = (CheckBox) row.findViewById(R.id.check_box);
		assertTrue(box.isEnabled() && !box.isChecked());
		matches.performItemClick(row, 1 - added, 0);
		check.findViewById(R.id.btncomplate).performClick();
		host.runTo(MenuMain.class);
		tv.close();
		// 电视（以号码为名，排在前面）加入后，侧栏的字母 P 在第二行
		list(2);
		// Pressing A first makes sure the press on P moves the selection.
		letter("A");
		letter("P");
		assertEquals(1, relatives.getSelectedItemPosition());

		add = openAddByNumber();
		// A number that is neither OWN nor starting with 200 gets an invite dialog. Its positive
		// button opens the message screen with the number at the start of num.
		lookup(add, "2015550177");
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.runTo(RecommendAppOfSendMessageActivity.class);
		assertTrue(((TextView) host.foreground().findViewById(R.id.num)).getText().toString().startsWith("2015550177"));
	}

	/** 本地通话记录：列表、详情；从记录加为亲友后不再提供“加为亲友” */
	@Test
	public void callHistoryFromLocalRecords() throws Exception {
		// Two calls with the peer a minute apart give one row here but two in the detail list.
		long now = System.currentTimeMillis();
		TableCallRecordDetail.addCallRecordDetail(peer.qid, "Peer", 0, 0, now - 60000, now - 60000);
		TableCallRecordDetail.addCallRecordDetail(peer.qid, "Peer", 0, 2, now, now);
		ListView records = list(menu, R.id.listview, 1);
		swipeItem(records, 0, 1);
		host.runTo(CallRecordDetailActivity.class);
		Activity detail = host.foreground();
		assertEquals(PEER, ((TextView) detail.findViewById(R.id.tv2)).getText().toString());
		// 点一行：视频呼叫对方
		list(detail, R.id.listView, 2).performItemClick(null, 0, 0);
		// The call screen and the detail are finished in turn to get back to the main menu.
		host.runTo(CallOutActivity.class).finish();
		host.runTo(CallRecordDetailActivity.class).finish();
		host.runTo(MenuMain.class);

		// Swipe button 2 adds the caller after confirmation. The row rebuilt afterwards has only
		// two swipe buttons.
		swipeItem(records, 0, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.run(() -> TableRelativeBook.hasRelative(peer.qid));
		ViewGroup row = (ViewGroup) records.getAdapter().getView(0, null, records);
		assertEquals(2, ((ViewGroup) row.getChildAt(1)).getChildCount());
	}
}
