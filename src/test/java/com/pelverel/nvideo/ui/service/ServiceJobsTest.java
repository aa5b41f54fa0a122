/*
 * Drives the app's service screens end to end under Robolectric, reaching the app, the server and
 * the foreground activity through AppHost and playing other accounts with PeerClient. setUp
 * activates one account, opens the page with its common-service grid and keeps that grid in a
 * field, so every test starts from the grid's three cells. Each test clicks through activities,
 * reaching each with host.runTo, and reads or clicks list rows through the helpers at the end. The
 * helpers build row views from the adapter on the spot. The call test also plays the far side by
 * sending numbered messages as the provider's account.
 */
package com.pelverel.nvideo.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.AppHost;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.PeerClient;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.ui.call.CallInActivity;
import com.pelverel.nvideo.ui.call.CallOutActivity;
import com.pelverel.nvideo.ui.call.VideoActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务的任务（J20–J23）从应用自己的入口运行：亲友页的常用服务九宫格、服务管理、医生列表
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	private AppHost host;
	/**
	 * Set from inside the setUp condition, because a lambda can assign a field but not a local.
	 * The same view object is read again after later screens, for example to see it grow from 3 to
	 * 4 cells.
	 */
	private AdapterView<?> grid;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// activate takes the account's phone number and gives back the main menu activity.
		MenuMain main = host.activate("2015550123");
		// radio_button1 switches to the page that holds the common-service grid, so the grid is
		// looked up only after this click.
		main.findViewById(R.id.radio_button1).performClick();
		// 新账号的常用服务（医生、护理）加“更多”
		host.run(() -> (grid = (AdapterView<?>) main.findViewById(R.id.gridview)) != null && grid.getCount() == 3);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** J20：加一个服务类型（不动绑定的电视），再设一个常用服务；第四个常用服务被拒；离开后九宫格是新的常用服务 */
	@Test
	public void manageServiceList() throws Exception {
		// The manager starts with its 3 service types. The list object is kept and read again
		// after returning to the manager.
		ListView list = openManager();
		// Kept so the test can show that adding a service type leaves the bound TV untouched.
		String tv = AppRunningInfo.ACCOUNT_BINDING_TV_QID;
		// btn2 of the manager opens the screen for adding a type, which offers 3 types before one
		// is chosen.
		host.foreground().findViewById(R.id.btn2).performClick();
		ServiceTypeAddActivity add = host.runTo(ServiceTypeAddActivity.class);
		host.run(() -> add.items.size() == 3);
		add.findViewById(R.id.selectBtn).performClick();
		// Picks the first entry of the dialog that the select button opened; ShadowDialog gives
		// the latest dialog shown.
		click((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_view), 0);
		add.findViewById(R.id.commitBtn).performClick();
		host.runTo(ServiceManagerActivity.class);
		assertEquals(tv, AppRunningInfo.ACCOUNT_BINDING_TV_QID);
		// Adding a type grows the manager from 3 to 4 rows, and the new type is last, at position
		// 3.
		host.run(() -> list.getCount() == 4);
		assertEquals("Legal advice", row(list, 3).get("service_type_name"));

		// Item 0 of row 2's swipe menu makes row 2 a common service, the third after doctor and
		// nursing.
		menu(list, 2, 0);
		host.run(() -> "1".equals(row(list, 2).get("common_service_flag")));
		// With three common services already set, a fourth is refused. The toast is service_num
		// formatted with 3, and row 3's flag stays "0".
		menu(list, 3, 0);
		assertEquals(host.app.getString(R.string.service_num, 3), ShadowToast.getTextOfLatestToast());
		assertEquals("0", row(list, 3).get("common_service_flag"));

		// Leaving the manager refreshes the grid: 3 common services plus the last cell make 4, and
		// row 2's type, Housekeeping, sits at position 2.
		host.foreground().onBackPressed();
		host.run(() -> grid.getCount() == 4);
		assertEquals("Housekeeping", ((Map<?, ?>) grid.getItemAtPosition(2)).get("service_type_name"));
	}

	/** J21：没有服务者的类型列表为空；指定亲友为服务者后列出他 */
	@Test
	public void assignProviderToUnassignedType() throws Exception {
		// The other account, whose number is typed in below; its qid is what the provider list
		// must show.
		PeerClient helper = new PeerClient(host, "2015550124", 0);
		ListView list = openManager();
		// Row 2 is a type that has no provider yet.
		click(list, 2);
		ListView providers = (ListView) host.runTo(ServiceListOfSomeTypeActivity.class).findViewById(R.id.listView);
		// The condition never holds, so the full 1000 ms pass before the count is read, and an
		// empty list is not mistaken for one still loading.
		host.runUntil(() -> false, 1000);
		assertEquals(0, providers.getCount());
		host.foreground().onBackPressed();

		// Item 1 of row 2's swipe menu starts naming a provider by phone number.
		menu(list, 2, 1);
		AddRelativeByPhoneActivity phone = host.runTo(AddRelativeByPhoneActivity.class);
		((EditText) phone.findViewById(R.id.edtnum)).setText("2015550124");
		phone.findViewById(R.id.btnnext).performClick();
		ServiceDefineActivity define = host.runTo(ServiceDefineActivity.class);
		click((ListView) define.findViewById(R.id.listView), 0);
		define.findViewById(R.id.btncomplate).performClick();
		host.runTo(ServiceManagerActivity.class);

		// The same type opened again must now list exactly the helper.
		click(list, 2);
		ListView assigned = (ListView) host.runTo(ServiceListOfSomeTypeActivity.class).findViewById(R.id.listView);
		host.run(() -> assigned.getCount() == 1);
		assertEquals(helper.qid, row(assigned, 0).get("relative_qid"));
	}

	/** J22、J25：九宫格里的护理：列出服务者（免费的服务站），视频呼叫它，服务站的终端振铃；无论谁挂断都请本机评价 */
	@Test
	public void callProviderOfCommonService() throws Exception {
		PeerClient station = new PeerClient(host, "2000000110", 0);
		click(grid, 1);
		ListView list = (ListView) host.runTo(ServiceListOfSomeTypeActivity.class).findViewById(R.id.listView);
		host.run(() -> list.getCount() == 1);
		assertEquals(32, row(list, 0).get("flags"));
		click(list, 0);
		// Clicking the row shows a popup window rather than a new activity, and its video call
		// button starts the outgoing call.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.videoCallBtn).performClick();
		host.runTo(CallOutActivity.class);
		assertEquals(station.qid, row(list, 0).get("relative_qid"));
		// next(3) takes the station's next message 3, the call request, which must carry call_type
		// "1" when made by the video button.
		assertEquals("1", station.next(3).getData().get("call_type"));
		// 服务站接听，本机挂断：替身请本机评价这次服务，评价交给替身
		Map<String, Object> answer = new HashMap<String, Object>();
		// relative_qid names this account. For messages up to 7, CallMethods finds the open call
		// by the pair of sender and relative_qid, so this answer reaches the call just made.
		answer.put("relative_qid", AppRunningInfo.ACCOUNT_RELATIVE_QID);
		answer.put("call_type", "1");
		station.send(4, answer);
		// Hanging up first asks for confirmation in a dialog.
		host.runTo(VideoActivity.class).findViewById(R.id.hungupBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// CallMethods sends message 92 only after a delay, and only when an answered call with a
		// provider ends; runTo waits for the grading screen it brings.
		StandardDialogActivity grade = host.runTo(StandardDialogActivity.class);
		// rb1 picks the grade; the server is then expected to hold an evaluation of 2.
		grade.findViewById(R.id.rb1).performClick();
		grade.findViewById(R.id.positiveButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.run(() -> host.server.getEvaluations().containsValue(2));
		// 服务站呼叫本机，本机接听，服务站挂断：同样请本机评价
		station.send(3, answer);
		host.runTo(CallInActivity.class).findViewById(R.id.accept_video_button).performClick();
		host.runTo(VideoActivity.class);
		// Message 7 from the station hangs up, and this side must still get the grading screen.
		station.send(7, answer);
		// No grade is picked this time; only the number of evaluations is checked.
		host.runTo(StandardDialogActivity.class).findViewById(R.id.positiveButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// The two calls had different room ids, which CallMethods hands out as evaluate_id, so the
		// second evaluation does not reuse the first one's id.
		host.run(() -> host.server.getEvaluations().size() == 2);
	}

	/** J23：从医生列表订阅私人医生；已订阅的再订阅被拒；我的医生未付款，剩余 0 天 */
	@Test
	public void subscribeToPrivateDoctor() throws Exception {
		// Grid cell 0 is the doctor type; it opens the list of this account's doctors, which has
		// one row at first.
		click(grid, 0);
		ServiceListOfSomeTypeActivity mine = host.runTo(ServiceListOfSomeTypeActivity.class);
		ListView myDoctors = (ListView) mine.findViewById(R.id.listView);
		host.run(() -> myDoctors.getCount() == 1);
		// btn2 opens the list of all doctors, which has 2 rows.
		mine.findViewById(R.id.btn2).performClick();
		ListView all = (ListView) host.runTo(ServiceListOfAllDoctorActivity.class).findViewById(R.id.listView);
		host.run(() -> all.getCount() == 2);
		// Subscribes to the same first doctor twice. The first commit returns to the list of all
		// doctors; the second is refused with a toast and leaves the detail screen open.
		for (int i = 0; i < 2; i++) {
			// The click goes to item_view inside a row view built by the adapter, not through
			// performItemClick.
			rowView(all, 0).findViewById(R.id.item_view).performClick();
			ServicePrivateDoctorViewActivity view = host.runTo(ServicePrivateDoctorViewActivity.class);
			TextView address = (TextView) view.findViewById(R.id.item_address);
			// Waiting for the address means the detail has loaded before commit is pressed.
			host.run(() -> "12 Garden Road".equals(address.getText().toString()));
			view.findViewById(R.id.commit).performClick();
			if (i == 0) {
				host.runTo(ServiceListOfAllDoctorActivity.class);
			} else {
				host.run(() -> "You have already subscribed to this doctor".equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(view.isFinishing());
				view.onBackPressed();
			}
		}
		host.runTo(ServiceListOfAllDoctorActivity.class).onBackPressed();
		host.runTo(ServiceListOfSomeTypeActivity.class);
		// Back on this account's doctors, which now has 2 rows.
		host.run(() -> myDoctors.getCount() == 2);
		// Row 1 opens the second kind of doctor detail screen, where service_remain must read "0".
		rowView(myDoctors, 1).findViewById(R.id.item_view).performClick();
		Activity view2 = host.runTo(ServicePrivateDoctorView2Activity.class);
		host.run(() -> "0".equals(((TextView) view2.findViewById(R.id.service_remain)).getText().toString()));
	}

	/**
	 * Opens the service manager from the grid's last cell, the one after the common services, and
	 * waits for its 3 types. With 3 cells that is position 2; after a fourth common service it
	 * would be position 3.
	 */
	private ListView openManager() throws Exception {
		click(grid, grid.getCount() - 1);
		ListView list = (ListView) host.runTo(ServiceManagerActivity.class).findViewById(R.id.listView);
		host.run(() -> list.getCount() == 3);
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(AdapterView<?> list, int position) {
		return (Map<String, Object>) list.getItemAtPosition(position);
	}

	/**
	 * Builds a fresh row view from the adapter, with no view to reuse, apart from whatever the
	 * list has laid out.
	 */
	private static View rowView(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(AdapterView<?> list, int position) {
		// Uses the position as the item id too.
		list.performItemClick(rowView(list, position), position, position);
	}

	/** 行的侧滑菜单的第 index 项 */
	private static void menu(AdapterView<?> list, int position, int index) {
		((ViewGroup) ((ViewGroup) rowView(list, position)).getChildAt(1)).getChildAt(index).performClick();
	}
}
