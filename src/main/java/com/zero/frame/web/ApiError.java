/*
 * A plain bean holding the flag and message of an error reply; UpDateManager shows getMessage() to
 * the user.
 */
package com.zero.frame.web;

/**
 * @ClassName: ApiError
 * @Description: 接口返回的错误(flag为error)
 */
public class ApiError {

	private String flag;
	private String message;

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
