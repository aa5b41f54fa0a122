/*
 * Reports phone terminal details to TerminalAbstract: SIM readiness, the count of ready cards and,
 * per card, the number, serial and subscriber id. Per-slot data comes by reflection, calling
 * TelephonyManager methods by name that take one slot int. When such a call fails, slot 0 falls
 * back to the standard single-SIM getters and slot 1 to empty strings. A SIM counts as ready if
 * either slot method reports SIM_STATE_READY or the plain getSimState() does.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.Log;
import com.pelverel.nvideo.kit.ToolKit;

import java.lang.reflect.Method;

public final class TerminalPhone extends TerminalAbstract {
	private static final String TAG = "TerminalPhone";

	private TelephonyManager telMgr;

	TerminalPhone() {
		super();
		// mContext must already be set when super() returns, or this lookup fails.
		telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public int getTerminalType() {
		return ConfigOfApplication.getTerminalType();
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean isSimCardReady() {
		return isSimCardReady(mContext);
	}

	@Override
	protected String getPhoneNumber() {
		// An empty number, so slot 0 without a working slot method also reports an empty number.
		return "";
	}

	@Override
	protected int getTerminalFeature() {
		return 0;
	}

	@Override
	protected boolean isMonitorPowerOn() {
		return true;
	}

	@Override
	protected boolean changeAudioDirection() {
		return true;
	}

	private String getSimSerialNumber() {
		String simsn = telMgr.getSimSerialNumber();
		// A null from the platform becomes "", so these info fields never hold null.
		if (simsn == null) {
			simsn = "";
		}
		return simsn;
	}

	private String getSubscriberId() {
		String imsi = telMgr.getSubscriberId();
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}

	@Override
	protected String[] getSimCardInfo(String number) {
		// Single-SIM layout: number as given, then serial, then subscriber id, the same order
		// getSimCardInfo(int) fills.
		return new String[] { number, getSimSerialNumber(), getSubscriberId() };
	}

	@Override
	protected void addSimCards() {
		// 单双卡手机的信息逐一添加信息
		boolean isSimCard0Ready = isSimCardReady(mContext, 0), isSimCard1Ready = isSimCardReady(
				mContext, 1);

		int count = 0;
		if (isSimCard0Ready) {
			count++;
		}
		if (isSimCard1Ready) {
			count++;
		}
		Log.d(TAG, "addSimCards() isSimCard0Ready=" + isSimCard0Ready
				+ ", isSimCard1Ready=" + isSimCard1Ready);
		// When neither slot method reports a ready card, for example because the methods are
		// missing, the plain SIM state decides. A ready SIM gives sim_count "1" with the
		// no-argument getSimCardInfo under index 0; otherwise sim_count is "0" and no card info is
		// added.
		if (count == 0) {
			if (isSimCardReady()) {
				mTerminalInfoMap.put("sim_count",
						String.valueOf(1));
				addSimCardInfo(0, getSimCardInfo());
			} else {
				mTerminalInfoMap.put("sim_count",
						String.valueOf(0));
			}
			return;
		}

		// 至少有一张sim卡
		mTerminalInfoMap.put("sim_count", String.valueOf(count));

		if (isSimCard0Ready) {
			addSimCardInfo(0, getSimCardInfo(0));
		}
		if (isSimCard1Ready) {
			addSimCardInfo(1, getSimCardInfo(1));
		}
	}

	public static boolean isSimCardReady(Context mContext) {
		TelephonyManager telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		boolean isSimCard0Ready = isSimCardReady(mContext, 0), isSimCard1Ready = isSimCardReady(
				mContext, 1);
		// Example: slot methods missing but getSimState() returning SIM_STATE_READY gives true.
		return isSimCard0Ready || isSimCard1Ready
				|| TelephonyManager.SIM_STATE_READY == telMgr.getSimState();
	}

	public static boolean isSimCardReady(Context mContext, int id) {
		boolean ready = false;
		try {
			// A missing or failing slot method counts as not ready instead of propagating.
			ready = getSIMStateBySlot(mContext, "getSimStateGemini", id);
		} catch (GeminiMethodNotFoundException e) {
		}
		return ready;
	}

	/**
	 * 根据sim卡槽位置取卡信息
	 */
	private String[] getSimCardInfo(int simId) {
		String[] info = new String[3];
		boolean isFirstSim = simId == 0;
		try {
			info[0] = getOperatorBySlot(mContext, "getLine1NumberGemini", simId);
			// Formatting applies only to a slot-method value. If it throws, the catch below
			// replaces the number.
			info[0] = ToolKit.formatPhoneNumber(info[0]);
		} catch (Exception e) {
			// Each field falls back separately, so one failing slot method leaves the other fields
			// alone. Only slot 0 uses the single-SIM getters.
			info[0] = isFirstSim ? getPhoneNumber() : "";
		}
		try {
			info[1] = getOperatorBySlot(mContext, "getSimSerialNumberGemini",
					simId);
		} catch (Exception e) {
			info[1] = isFirstSim ? getSimSerialNumber() : "";
		}
		try {
			info[2] = getOperatorBySlot(mContext, "getSubscriberIdGemini",
					simId);
		} catch (Exception e) {
			info[2] = isFirstSim ? getSubscriberId() : "";
		}

		return info;
	}

	/** 根据slot取信息 */
	private static String getOperatorBySlot(Context mContext,
			String predictedMethodName, int slotID)
			throws GeminiMethodNotFoundException {
		String s = "";
		try {
			Object result = invokeMethod(mContext, predictedMethodName, slotID);
			// A null result leaves the empty string.
			if (result != null) {
				s = result.toString();
				if (s == null) {
					s = "";
				}
			}
		} catch (GeminiMethodNotFoundException e) {
			throw e;
		}

		return s;
	}

	/** 根据slot取sim卡状态 */
	private static boolean getSIMStateBySlot(Context mContext,
			String predictedMethodName, int slotID)
			throws GeminiMethodNotFoundException {
		boolean ready = false;

		try {
			Object result = invokeMethod(mContext, predictedMethodName, slotID);
			if (result != null) {
				// An int result arrives boxed, so toString and parseInt recover the state number.
				int simState = Integer.parseInt(result.toString());
				if (simState == TelephonyManager.SIM_STATE_READY) {
					ready = true;
				}
			}
		} catch (GeminiMethodNotFoundException e) {
			throw e;
		}
		return ready;
	}

	private static Object invokeMethod(Context mContext,
			String predictedMethodName, int slotID)
			throws GeminiMethodNotFoundException {
		Object object = null;
		try {
			TelephonyManager telMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Loading the runtime class by name means methods declared only on a subclass of
			// TelephonyManager can still be found.
			Class<?> telephonyClass = Class.forName(telMgr.getClass().getName());

			// 按名称反射调用带一个int参数的方法
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			// getMethod matches only a public method with exactly one int parameter.
			Method getSimOperatorGemini = telephonyClass.getMethod(predictedMethodName,
					parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			object = getSimOperatorGemini.invoke(telMgr, obParameter);
		} catch (Exception e) {
			// Every failure is reported as this one exception carrying the method name: a missing
			// method, an access error, or an exception thrown by the invoked method (which arrives
			// wrapped).
			throw new GeminiMethodNotFoundException(predictedMethodName);
		}
		return object;
	}

	private static class GeminiMethodNotFoundException extends Exception {

		private static final long serialVersionUID = -3241033488141442594L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
}
