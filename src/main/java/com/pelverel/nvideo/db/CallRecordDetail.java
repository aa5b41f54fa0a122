/*
 * One call kept as package-private fields that are filled inside the db package and read elsewhere
 * through getters; callRecordId links it to its CallRecord summary.
 */
package com.pelverel.nvideo.db;

/**
 * 通话明细：一次通话。state 0 未接，4 未接挂断，2、3、5 呼出，其余为呼入接通
 */
public class CallRecordDetail {
	long callRecordId;
	int state;
	long startCallTime;
	long startVideoTime;
	long endVideoTime;

	public long getCallRecordId() {
		return callRecordId;
	}

	public int getState() {
		return state;
	}

	public long getStartCallTime() {
		return startCallTime;
	}

	public long getStartVideoTime() {
		return startVideoTime;
	}

	public long getEndVideoTime() {
		return endVideoTime;
	}
}
