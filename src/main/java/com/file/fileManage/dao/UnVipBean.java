/*
 * LitePal record that tracks, per user ID, whether a non-member has compressed or uncompressed and
 * how many archive previews were made. The count is checked against the shared PREVIEW_LIMIT_COUNT
 * of 5.
 */
package com.file.fileManage.dao;

import org.litepal.crud.LitePalSupport;

public class UnVipBean extends LitePalSupport {

	/**
	 * 未开通会员预览次数限制
	 */
	public static int PREVIEW_LIMIT_COUNT = 5;

	/**
	 * Field changes persist only once the record is saved through LitePalSupport.
	 */
	private String userID;
	//是否压缩过
	private boolean hasCompress;
	//是否解压过
	private boolean hasUnCompress;
	//预览压缩包的次数
	private int previewCount;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public boolean isHasCompress() {
		return hasCompress;
	}

	public void setHasCompress(boolean hasCompress) {
		this.hasCompress = hasCompress;
	}

	public boolean isHasUnCompress() {
		return hasUnCompress;
	}

	public void setHasUnCompress(boolean hasUnCompress) {
		this.hasUnCompress = hasUnCompress;
	}

	public int getPreviewCount() {
		return previewCount;
	}

	public void setPreviewCount(int previewCount) {
		this.previewCount = previewCount;
	}
}
