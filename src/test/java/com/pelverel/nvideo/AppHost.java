package com.pelverel.nvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.RelativeBookManager;
import com.pelverel.nvideo.phone.R;
import com.pelverel.nvideo.service.NVideoServicePhone;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.AutoUpdateManager;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.more.AccountInfoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import nvideo.server.NVideoServer;

/**
 * 宿主的部分（测试与启动命令共用）：启动服务器替身，创建后台服务并把它的 binder 交给绑定者，
 * 启动启动界面，之后像系统一样启动界面请求的界面、把结果交回，并运行主线程的消息循环。
 */
public final class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final NVideoServer server;
	public final NVideoServicePhone service;
	/** 交给别的应用的 Intent（拨号、安装……），按启动的顺序 */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** 从底到顶：存在着的界面 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	public AppHost() throws Exception {
		resetProcess();
		boolean release = app.getResources().getBoolean(R.bool.release);
		server = new NVideoServer(app.getResources().getInteger(
				release ? R.integer.tcpServerPort : R.integer.tcpServerPortTest));
		service = Robolectric.buildService(NVideoServicePhone.class).create().get();
		ComponentName name = new ComponentName(app, NVideoServicePhone.class);
		IBinder binder = service.onBind(new Intent(app, NVideoServicePhone.class));
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		shadowOf(Looper.getMainLooper()).idle();
		// 应用创建时已经绑定过：把 binder 交给那时的绑定者
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(name, binder);
		}
	}

	/**
	 * 同一 JVM 中前面的测试留下的进程状态（分发者还绑定着前一个服务……）：像新进程一样清掉单例
	 */
	private static void resetProcess() throws Exception {
		StartupActivity.exit();
		AppRunningInfo.reset();
		for (Class<?> cls : new Class<?>[] { ServerMessageDispatcher.class, StartupActivity.class,
				AutoUpdateManager.class, DBHelper.class, RelativeBookManager.class }) {
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
					field.setAccessible(true);
					if (field.get(null) instanceof DBHelper) {
						((DBHelper) field.get(null)).close();
					}
					field.set(null, null);
				}
			}
		}
	}

	/** 从启动界面启动应用 */
	public AppHost launch() {
		stack.add(Robolectric.buildActivity(StartupActivity.class).setup());
		return this;
	}

	/**
	 * 新安装时启动应用，在激活界面用号码和服务器替身记下的验证码激活；刚激活时主菜单打开的
	 * 帐号信息界面按返回键关闭，运行到主菜单
	 */
	public MenuMain activate(final String phone) throws Exception {
		launch();
		if (!runUntilForeground(ActivateActivity.class, 20000)) {
			throw new AssertionError("no activation screen, in front: " + foreground());
		}
		Activity activity = foreground();
		((EditText) activity.findViewById(R.id.phone_number_edittext)).setText(phone);
		activity.findViewById(R.id.get_activate_code_button).performClick();
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.getVerifyCode(phone) != null;
			}
		}, 10000);
		((EditText) activity.findViewById(R.id.activate_code_edittext)).setText(server.getVerifyCode(phone));
		((CheckBox) activity.findViewById(R.id.agree_checkbox)).setChecked(true);
		activity.findViewById(R.id.ok_button).performClick();
		if (runUntilForeground(AccountInfoActivity.class, 20000)) {
			foreground().onBackPressed();
		}
		if (!runUntilForeground(MenuMain.class, 20000)) {
			throw new AssertionError("no main menu, in front: " + foreground());
		}
		return (MenuMain) foreground();
	}

	/** 最上面的界面 */
	public Activity foreground() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * 运行应用直到条件成立（最多 timeoutMs 毫秒，按应用的时钟计：机器忙时引导页的定时器也走完），
	 * 返回条件是否成立
	 */
	public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		for (long clock = 0; ; clock += 50) {
			step();
			if (condition.call()) {
				return true;
			}
			if (clock >= timeoutMs) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** 运行到最上面的界面是给定的类 */
	public boolean runUntilForeground(final Class<? extends Activity> cls, long timeoutMs) throws Exception {
		return runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cls.isInstance(foreground());
			}
		}, timeoutMs);
	}

	/** 运行到条件成立，10 秒内不成立则测试失败 */
	public void run(Callable<Boolean> condition) throws Exception {
		if (!runUntil(condition, 10000)) {
			throw new AssertionError("in front: " + foreground());
		}
	}

	/** 运行到给定的界面在最前面，10 秒内没有则测试失败 */
	public <T extends Activity> T runTo(Class<T> cls) throws Exception {
		if (!runUntilForeground(cls, 10000)) {
			throw new AssertionError("in front: " + foreground());
		}
		return cls.cast(foreground());
	}

	/** 应用运行着，等对方终端收到给定消息号的消息 */
	public ServerMessage next(final PeerClient client, final int method) throws Exception {
		FutureTask<ServerMessage> task = new FutureTask<ServerMessage>(new Callable<ServerMessage>() {
			public ServerMessage call() throws Exception {
				return client.next(method);
			}
		});
		new Thread(task).start();
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return task.isDone();
			}
		}, 10000);
		return task.get();
	}

	private void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// 界面请求启动的界面
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				outside.add(intent);
				continue;
			}
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity top = foreground();
			if (top != null && !top.isFinishing()) {
				stack.get(stack.size() - 1).pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, parcelled(intent));
			stack.add(controller.setup());
		}
		// 结束了的界面：销毁，把结果交给启动它的界面，恢复下面的界面
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (!controller.get().isFinishing()) {
				continue;
			}
			stack.remove(i);
			ShadowActivity shadow = shadowOf(controller.get());
			controller.pause().stop().destroy();
			if (i > 0) {
				Activity below = stack.get(i - 1).get();
				ShadowActivity.IntentForResult request = shadowOf(below).getNextStartedActivityForResult();
				if (request != null && request.intent.getComponent() != null && request.intent.getComponent()
						.getClassName().equals(controller.get().getClass().getName())) {
					shadowOf(below).receiveResult(request.intent, shadow.getResultCode(), parcelled(shadow.getResultIntent()));
				}
				if (i - 1 == stack.size() - 1 && !below.isFinishing()) {
					stack.get(i - 1).resume();
				}
			}
		}
	}

	/** 系统经 Parcel 交出 Intent：每个界面拿到自己的一份 extra */
	private static Intent parcelled(Intent intent) {
		if (intent == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(AppHost.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	public void close() throws Exception {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause().stop().destroy();
		}
		stack.clear();
		service.onDestroy();
		server.close();
	}
}
