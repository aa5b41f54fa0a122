/*
 * Ignores the activity, which the Alipay SDK uses to show its payment page.
 */
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in of the Alipay SDK's PayTask (the SDK is not to be had here). No money moves: pay
 * answers "not paid" (resultStatus 6001, the user left the payment), unless a test set another
 * answer with {@link #setResultStatusForTest(String)}. Only the members the app calls exist.
 */
public class PayTask {

	private static volatile String resultStatusForTest;

	public PayTask(Activity activity) {
	}

	/**
	 * For tests only: the resultStatus that pay answers from now on; null goes back to 6001.
	 */
	public static void setResultStatusForTest(String resultStatus) {
		resultStatusForTest = resultStatus;
	}

	/**
	 * Answers in the SDK's format: resultStatus={..};memo={..};result={..}
	 */
	public String pay(String payInfo) {
		String status = resultStatusForTest == null ? "6001" : resultStatusForTest;
		return "resultStatus={" + status + "};memo={" + ("6001".equals(status) ? "not paid" : "")
				+ "};result={}";
	}
}
