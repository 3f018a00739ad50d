/*
 * Holds shared constants: a numeric token code and two string key names.
 */
package com.file.fileManage.base;

public class Constant {
	public static final int TOKEN_CODE = 900;
	public static final String WXAPPID_KEY = "wxappId";
	public static final String disableAlipay_KEY = "disableAlipay";


}
