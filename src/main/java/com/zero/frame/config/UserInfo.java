/*
 * Keeps the signed-in user's profile in memory and mirrors it into preferences under the keys from
 * Constants. The constructor loads every field from preferences through the setters. Each setter
 * then writes its value back, so setters and preferences stay in step. setLoginInfo stores a whole
 * profile in one call after login. The password and auto-login setters do not write their own
 * values: the password is never saved, and auto-login is saved only through setLoginInfo.
 */
package com.zero.frame.config;

import android.content.Context;

import cn.zero.android.common.util.PreferencesUtils;

public class UserInfo {
    private String userId;
    private String account;
    private String password;
    private boolean isAutoLogin;
    private String userName;
    private String type;
    private String email;
    private String sex;
    private String head;
    private String birthday;
    private String regTime;
    private String invite;
    private String address;
    private String phone;
    private String qq;
    private String score;

    /**
     * Every setter writes through this context, so it must be set before any setter runs;
     * setContext swaps where later writes go.
     */
    private Context context;

    /**
     * Loading goes through the setters rather than the fields, so each value read is written
     * straight back under the same key, except for auto-login, which setAutoLogin keeps in memory
     * only.
     */
    public UserInfo(Context context) {
	// Assigned first because the setter calls that follow pass this context to PreferencesUtils.
	this.context = context;
	setAccount(PreferencesUtils.getString(context, Constants.PREF_KEY_ACCOUNT));
	// A password saved earlier is read into memory here, and then setPassword writes null under
	// its key, so the next UserInfo built will not find it.
	setPassword(PreferencesUtils.getString(context, Constants.PREF_KEY_PASSWORD));
	setUserId(PreferencesUtils.getString(context, Constants.PREF_KEY_USERID));
	setType(PreferencesUtils.getString(context, Constants.PREF_KEY_USER_TYPE));
	setAutoLogin(PreferencesUtils.getBoolean(context, Constants.PREF_KEY_AUTO_LOGIN));
	setBirthday(PreferencesUtils.getString(context, Constants.PREF_KEY_BIRTHDAY));
	setEmail(PreferencesUtils.getString(context, Constants.PREF_KEY_EMAIL));
	setRegTime(PreferencesUtils.getString(context, Constants.PREF_KEY_REGTIME));
	setSex(PreferencesUtils.getString(context, Constants.PREF_KEY_SEX));
	setUserName(PreferencesUtils.getString(context, Constants.PREF_KEY_USERNAME));
	setInvite(PreferencesUtils.getString(context, Constants.PREF_KEY_INVITE));
	setHead(PreferencesUtils.getString(context, Constants.PREF_KEY_HEAD));
	setAddress(PreferencesUtils.getString(context, Constants.PREF_KEY_ADDRESS));
	setPhone(PreferencesUtils.getString(context, Constants.PREF_KEY_PHONE));
	setQq(PreferencesUtils.getString(context, Constants.PREF_KEY_QQ));
	setScore(PreferencesUtils.getString(context, Constants.PREF_KEY_SCORE));
    }

    /**
     * Saves and sets eleven fields at once; account, password, userId, birthday and regTime are
     * left as they are and need their own setters.
     */
    public void setLoginInfo(String type, String userName, String head, String sex, String invite, String qq,
	    String email, String phone, String address, String score, boolean isAutoLogin) {
	// The only place in this class that saves the auto-login flag, because setAutoLogin changes
	// the field alone.
	PreferencesUtils.putBoolean(context, Constants.PREF_KEY_AUTO_LOGIN, isAutoLogin);
	PreferencesUtils.putString(context, Constants.PREF_KEY_USER_TYPE, type);
	PreferencesUtils.putString(context, Constants.PREF_KEY_QQ, qq);
	PreferencesUtils.putString(context, Constants.PREF_KEY_EMAIL, email);
	PreferencesUtils.putString(context, Constants.PREF_KEY_PHONE, phone);
	PreferencesUtils.putString(context, Constants.PREF_KEY_ADDRESS, address);
	PreferencesUtils.putString(context, Constants.PREF_KEY_SCORE, score);
	PreferencesUtils.putString(context, Constants.PREF_KEY_INVITE, invite);
	PreferencesUtils.putString(context, Constants.PREF_KEY_SEX, sex);
	PreferencesUtils.putString(context, Constants.PREF_KEY_USERNAME, userName);
	PreferencesUtils.putString(context, Constants.PREF_KEY_HEAD, head);
	// Fields are assigned directly here rather than through the setters, because each value was
	// already saved above; calling the setters would save it twice.
	this.type = type;
	this.isAutoLogin = isAutoLogin;
	this.email = email;
	this.score = score;
	this.qq = qq;
	this.phone = phone;
	this.address = address;
	this.invite = invite;
	this.sex = sex;
	this.userName = userName;
	this.head = head;
    }

    public Context getContext() {
	return context;
    }

    public void setContext(Context context) {
	this.context = context;
    }

    public String getInvite() {
	return invite;
    }

    public void setInvite(String invite) {
	this.invite = invite;
	PreferencesUtils.putString(context, Constants.PREF_KEY_INVITE, invite);
    }

    public String getScore() {
	return score;
    }

    public void setScore(String score) {
	this.score = score;
	PreferencesUtils.putString(context, Constants.PREF_KEY_SCORE, score);
    }

    public String getUserId() {
	return userId;
    }

    public void setUserId(String userId) {
	this.userId = userId;
	PreferencesUtils.putString(context, Constants.PREF_KEY_USERID, userId);
    }

    public String getAddress() {
	return address;
    }

    public void setAddress(String address) {
	this.address = address;
	PreferencesUtils.putString(context, Constants.PREF_KEY_ADDRESS, address);
    }

    public String getPhone() {
	return phone;
    }

    public void setPhone(String phone) {
	this.phone = phone;
	PreferencesUtils.putString(context, Constants.PREF_KEY_PHONE, phone);
    }

    public String getQq() {
	return qq;
    }

    public void setQq(String qq) {
	this.qq = qq;
	PreferencesUtils.putString(context, Constants.PREF_KEY_QQ, qq);
    }

    public String getType() {
	return type;
    }

    public void setType(String type) {
	this.type = type;
	PreferencesUtils.putString(context, Constants.PREF_KEY_USER_TYPE, type);
    }

    public boolean isAutoLogin() {
	return isAutoLogin;
    }

    /**
     * Does not touch preferences, so a change made here is lost when a new UserInfo is built
     * unless setLoginInfo is also called.
     */
    public void setAutoLogin(boolean isAutoLogin) {
	this.isAutoLogin = isAutoLogin;
    }

    public String getAccount() {
	return account;
    }

    public void setAccount(String account) {
	this.account = account;
	PreferencesUtils.putString(context, Constants.PREF_KEY_ACCOUNT, account);
    }

    public String getPassword() {
	return password;
    }

    public void setPassword(String password) {
	this.password = password;
	// Kept in memory only: a null removes any copy saved in the preferences.
	PreferencesUtils.putString(context, Constants.PREF_KEY_PASSWORD, null);
    }

    public String getUserName() {
	return userName;
    }

    public void setUserName(String userName) {
	this.userName = userName;
	PreferencesUtils.putString(context, Constants.PREF_KEY_USERNAME, userName);
    }

    public String getHead() {
	return head;
    }

    public void setHead(String head) {
	this.head = head;
	PreferencesUtils.putString(context, Constants.PREF_KEY_HEAD, head);
    }

    public String getEmail() {
	return email;
    }

    public void setEmail(String email) {
	this.email = email;
	PreferencesUtils.putString(context, Constants.PREF_KEY_EMAIL, email);
    }

    public String getSex() {
	return sex;
    }

    public void setSex(String sex) {
	this.sex = sex;
	PreferencesUtils.putString(context, Constants.PREF_KEY_SEX, sex);
    }

    public String getBirthday() {
	return birthday;
    }

    public void setBirthday(String birthday) {
	this.birthday = birthday;
	PreferencesUtils.putString(context, Constants.PREF_KEY_BIRTHDAY, birthday);
    }

    public String getRegTime() {
	return regTime;
    }

    public void setRegTime(String regTime) {
	this.regTime = regTime;
	PreferencesUtils.putString(context, Constants.PREF_KEY_REGTIME, regTime);
    }
}
