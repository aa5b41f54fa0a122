/*
 * Pulls the resultStatus and result values out of a raw payment result string; each value is null
 * for null input or a missing key.
 */
package com.pelverel.nvideo.ui.more;

/**
 * 支付结果：解析 PayTask.pay 返回的串 resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	/**
	 * 取 key={...} 中的值；result 在最后，其值可含 "}"，取到串尾的 "}"
	 */
	private static String getValue(String raw, String key) {
		if (raw == null) {
			return null;
		}
		int start = raw.indexOf(key + "={");
		if (start < 0) {
			return null;
		}
		start += key.length() + 2;
		// For resultStatus={9000};memo={};result={ok}, resultStatus starts at index 14 and ends at
		// the first "};", giving 9000. result has no "};" after it, so the last "}" ends it,
		// giving ok.
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? null : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
