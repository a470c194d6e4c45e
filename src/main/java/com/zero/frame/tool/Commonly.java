/*
 * Static helpers for views and text. They cover the login-state check, null and blank text
 * handling, boolean and int conversion, text read from an EditText, small HTML fragments turned
 * into Spanned text for display, and distance labels in metres or kilometres.
 */
package com.zero.frame.tool;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import cn.zero.android.common.util.PreferencesUtils;

import com.zero.frame.config.Config;

import java.text.DecimalFormat;

public class Commonly {
	public static final String HtmlGray = "#808080";// 灰色
	public static final String HtmlBlack = "#000000";// 黑色
	public final static String Kilometer = "公里";// 公里
	public final static String Meter = "米";// 米


	/**
	 * Reads the key defined in Config, not any key from Constants, so whatever sets the login
	 * state must use the same Config key.
	 */
	public static boolean isLogin(Context context){
		return PreferencesUtils.getBoolean(context, Config.PREF_KEY_LOGIN_STATE);
	}
	/**
	 * 当前的值是否为空。如果为空，则返回newStr 否则返回oldStr
	 * @param oldStr
	 * @param newStr
	 * @return
	 */
	public static String getTextByNull(String oldStr, String newStr){
		// TextUtils.isEmpty treats only null and "" as empty, so "  " is returned as it is; use
		// IsEmptyOrNullString when whitespace should count as empty.
		if(!TextUtils.isEmpty(oldStr)){
			return oldStr;
		} else {
			return newStr;
		}
	}
	
	
	/**
	 * 判断字符串是否为空或全部有空格组成
	 * 
	 * @param str
	 * @return true为空，false为非空
	 */
	public static boolean IsEmptyOrNullString(String str) {
		return (str == null || str.trim().length() == 0);
	}

	/**
	 * boolean 转换 int
	 * 
	 * @param state
	 * @return
	 */
	public static int isTrueOrFalse(boolean state) {
		if (state)
			return 1;
		else
			return 0;
	}

	/**
	 * int 转换 boolean
	 * 
	 * @param i
	 * @return
	 */
	public static boolean isTrueOrFalse(int i) {
		// Only 0 maps to false; any other value, including negatives such as -1, maps to true.
		boolean state = true;
		switch (i) {
		case 0:
			state = false;
			break;

		default:
			break;
		}
		return state;
	}

	/**
	 * 获取EditText 去除空格的内容
	 * 
	 * @param etext
	 * @return
	 */
	public static String getViewText(EditText etext) {
		// Throws a NullPointerException if etext is null; checkEditText is the null-tolerant
		// version.
		return etext.getText().toString().trim();
	}

	/**
	 * 检查空和空格
	 * 
	 * @param etext
	 * @return 如果为空和""则，返回""
	 */
	public static String checkEditText(EditText etext) {
		String textStr = "";

		// A null view, null text or whitespace-only text all leave textStr as "", so callers never
		// get null back.
		if (etext == null || etext.getText() == null
				|| etext.getText().toString().trim().equals("")) {

		} else {
			textStr = etext.getText().toString().trim();
		}
		return textStr;
	}

	/**
	 * 把string中的换行转为html换行后转换为Spanned
	 * 
	 * @param str
	 * @return str为null时返回null
	 */
	public static Spanned stringToSpan(String str) {
		if (str == null)
			return null;
		// Each "\n" becomes "<br />" before parsing, because Html.fromHtml treats plain newlines
		// as whitespace.
		return Html.fromHtml((str.replace("\n", "<br />")));
	}

	/**
	 * 把string转换为html字符串 格式为 需要显示的内容 + color 如: colorFont("您的密码已被修改",
	 * HtmlGray);
	 * 
	 * @param str
	 * @param color
	 * @return
	 */
	public static String colorFont(String str, String color) {
		StringBuffer strBuf = new StringBuffer();
		// The color is written without quotes, e.g. colorFont("hi", HtmlGray) gives <font
		// color=#808080>hi</font>.
		strBuf.append("<font color=").append(color).append(">").append(str)
				.append("</font>");
		return strBuf.toString();
	}

	/**
	 * 返回html的换行
	 * 
	 * @return
	 */
	public static String makeHtmlNewLine() {
		return "<br />";
	}

	/**
	 * 返回html的空格
	 * 
	 * @return
	 */
	public static String makeHtmlSpace(int number) {

		StringBuilder result = new StringBuilder();
		// A number of zero or less skips the loop and returns "".
		for (int i = 0; i < number; i++) {
			result.append("&nbsp;");
		}
		return result.toString();

	}
	/**
	 * 把距离（单位米）转换成友好的方式显示
	 *
	 * @param lenMeter
	 * @return
	 */
	public static String getFriendlyLength(int lenMeter)
	{
		// Above 10 km the kilometres are truncated to a whole number, e.g. 12345 gives "12公里";
		// exactly 10000 falls to the next branch and gives "10.0公里".
		if (lenMeter > 10000) // 10 km
		{
			int dis = lenMeter / 1000;
			return dis + Kilometer;
		}
		if (lenMeter > 1000)
		{
			float dis = (float) lenMeter / 1000;
			// One decimal place, e.g. 1500 gives "1.5公里"; DecimalFormat uses the default locale's
			// decimal separator.
			DecimalFormat fnum = new DecimalFormat("##0.0");
			String dstr = fnum.format(dis);
			return dstr + Kilometer;
		}

		if (lenMeter > 100)
		{
			// Integer division rounds down to a multiple of 50, e.g. 237 becomes 200米.
			int dis = lenMeter / 50 * 50;
			return dis + Meter;
		}

		// Rounds down to a multiple of 10, e.g. 57 becomes 50米; anything under 10 would show 0, so
		// it is shown as 10米 instead.
		int dis = lenMeter / 10 * 10;
		if (dis == 0)
		{
			dis = 10;
		}
		return dis + Meter;
	}
}
