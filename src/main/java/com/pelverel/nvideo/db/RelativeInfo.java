/*
 * Serializable value object for one relative, holding the id, qid, name, type and flags read from
 * the relative book, plus an added marker and a first letter that callers set. The static helpers
 * test flag bits without needing an instance, using the bits listed for TableRelativeBook.
 */
package com.pelverel.nvideo.db;

import java.io.Serializable;

/**
 * 亲友信息，可放入 Intent 传递
 */
public class RelativeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 电话联系人、客服、服务项：这些 qid 不是用户本人的账号，没有服务器头像 */
	private static final int SPECIAL_FLAGS = 2 | 8 | 0x20;

	private Long relativeId;
	private String relativeQid;
	private String relativeName;
	private String relativeType;
	private int flags;
	private boolean added;
	private char fLetter;

	/**
	 * flags 中是否含有 flag 的全部位
	 */
	public static boolean hasFlag(int flag, int flags) {
		// All bits of flag must be set: hasFlag(0x22, 0x20) is false, while hasFlag(0x20, 0x22) is
		// true.
		return (flags & flag) == flag;
	}

	/**
	 * 是否为特殊 qid（电话联系人、客服、服务项）；flags 为 null 时不是
	 */
	public static boolean isSpecialQid(Integer flags) {
		// Unlike hasFlag, one bit is enough here: flags 0x80 gives false and 0x82 gives true.
		return flags != null && (flags & SPECIAL_FLAGS) != 0;
	}

	public boolean hasFlag(int flag) {
		return hasFlag(flag, flags);
	}

	public Long getRelativeId() {
		return relativeId;
	}

	public void setRelativeId(Long relativeId) {
		this.relativeId = relativeId;
	}

	public String getRelativeQid() {
		return relativeQid;
	}

	public void setRelativeQid(String relativeQid) {
		this.relativeQid = relativeQid;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public void setRelativeName(String relativeName) {
		this.relativeName = relativeName;
	}

	public String getRelativeType() {
		return relativeType;
	}

	public void setRelativeType(String relativeType) {
		this.relativeType = relativeType;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isAdded() {
		return added;
	}

	public void setAdded(boolean added) {
		this.added = added;
	}

	public void setfLetter(char firstLetter) {
		this.fLetter = firstLetter;
	}
}
