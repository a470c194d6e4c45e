package com.zero.frame.config;

/**
 * <p><b>类描述</b></p>
 * <p>应用全局使用变量存储类</p>
 * <b>描述详情</b><br/>
 * 存储全局常量定义信息
 *
 */
public class Config {

	/** 用户登录状态 */
	public static final String PREF_KEY_LOGIN_STATE = "PREF_KEY_LOGIN_STATE";

	/**
	 * 选择照片
	 */
	public static final int SELECT_IMAGE = 564;

}
