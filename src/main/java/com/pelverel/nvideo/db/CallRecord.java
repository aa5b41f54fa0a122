/*
 * Summary row of the call log for one relative. The id, qid, name and flags are package-private,
 * so the db package fills them directly, while state, time and missed count are set through
 * setters to reflect the latest call. callRecordId links the summary to its CallRecordDetail rows.
 */
package com.pelverel.nvideo.db;

/**
 * 通话记录：与一个亲友的全部通话，明细见 CallRecordDetail
 */
public class CallRecord {
	/**
	 * Written only inside the db package; other code reads it through getters.
	 */
	long callRecordId;
	String relativeQid;
	String relativeName;
	int flags;
	private int state;
	private long createTime;
	private int times;

	public long getCallRecordId() {
		return callRecordId;
	}

	public String getRelativeQid() {
		return relativeQid;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public int getFlags() {
		return flags;
	}

	public int getState() {
		return state;
	}

	/** 最近一次通话的状态 */
	public void setState(int state) {
		this.state = state;
	}

	public long getCreateTime() {
		return createTime;
	}

	/** 最近一次通话的时间 */
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getTimes() {
		return times;
	}

	/** 未读未接的次数 */
	public void setTimes(int times) {
		this.times = times;
	}
}
