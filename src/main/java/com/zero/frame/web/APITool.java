/*
 * Checks a request's method name and listener, then sends an HTTP POST or GET on a new background
 * thread to a URL joined from the URL head, the module, "/" and the method. The raw reply is
 * logged and checked for a JSON object whose "flag" is "error". It then goes to the listener's
 * onError or onComplete, and any exception from sending or handling goes to onException. All
 * listener callbacks therefore run on that worker thread, not on the caller's.
 */
package com.zero.frame.web;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: APITool
 * @Description: 网络管理工具
 *
 */
@SuppressLint("HandlerLeak")
public class APITool {

	/**
	 * Logcat tag under which every raw response body is printed.
	 */
	private final String LOG_TAG = "API";

    /**
     * ------------------------------------------------------------------------
     * 提供给外部的过程
     * ------------------------------------------------------------------------
     * postApi /getApi
     */
    public void postApi(final Parameters params, final ApiListener listener) {
    	
        // These checks run on the calling thread before any thread starts, so a bad request throws
        // straight to the caller instead of reaching the listener.
        if (params.getMethod() == null || params.getMethod().length() <= 0) {
            throw new IllegalArgumentException("方法名不能为null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("监听器不能为null");
        }

        // Each call starts its own thread, and the listener is called from it.
        new Thread(new Runnable() {
            public void run() {
            	invokePostApi(params, listener);
            }
        }).start();
    }

    public void getApi(final Parameters params, final ApiListener listener) {
    	
        if (params.getMethod() == null || params.getMethod().length() <= 0) {
            throw new IllegalArgumentException("方法名不能为null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("监听器不能为null");
        }

        new Thread(new Runnable() {
            public void run() {
            	invokeGetApi(params, listener);
            }
        }).start();
    }
    
    /**
     * ------------------------------------------------------------------------
     * 核心过程
     * ------------------------------------------------------------------------
     * Post api请求
     * Get api请求
     */
    private void invokePostApi(Parameters params, ApiListener listener) {
        // The URL is plain concatenation: head "H", module "m" and method "f" give "Hm/f". The try
        // also covers handleApiResponse, so an exception thrown inside onComplete or onError ends
        // up in onException.
        try {
            // 发送API请求
        	String response = WebUtils.doPost(params.getUrlHead() + params.getModule() + "/" + params.getMethod(), params.getParams(), params.getAttachments());

            Log.d(LOG_TAG, response);
            handleApiResponse(params.getMethod(), response, listener);

        } catch (Exception e) {
            e.printStackTrace();
            listener.onException(e);
        }
    }
    /**
     * Same flow as the POST path, but no attachments are sent.
     */
    private void invokeGetApi(Parameters params, ApiListener listener) {
        try {
            // 发送API请求
        	String response = WebUtils.doGet(params.getUrlHead() + params.getModule() + "/" + params.getMethod(), params.getParams());
        	
            Log.d(LOG_TAG, response);
            handleApiResponse(params.getMethod(), response, listener);

        } catch (Exception e) {
            e.printStackTrace();
            listener.onException(e);
        }
    }

    /**
     * ------------------------------------------------------------------------
     * API后续处理: 线程
     * ------------------------------------------------------------------------
     */
    private void handleApiResponse(String flag, String response, ApiListener listener) throws JSONException {
        // A non-null error means the server flagged the reply as a failure.
        ApiError error = parseError(response);
        if (error != null) {
            listener.onError(error);
        } else {
        	// The method name is passed as the first argument so one listener can tell which
        	// request finished.
        	listener.onComplete(flag, response);
        }
    }

    /**
     * ------------------------------------------------------------------------
     * 错误处理和解析
     * ------------------------------------------------------------------------
     * parseError /
     */
    private ApiError parseError(String response) {
        ApiError error = null;
        // only a response that is not a JSON array can carry an error flag
    	if (!response.startsWith("[") || !response.endsWith("]")) {
    		JSONObject jsonObject;
    		try {
    			// A body that does not parse as a JSON object, such as plain text, yields no error
    			// and is treated as success.
    			jsonObject = new JSONObject(response);
    		} catch (JSONException e) {
    			return error;
    		}
    		
    		// optString gives "" for a missing key, so a reply without "flag" never counts as an
    		// error.
    		String flag = jsonObject.optString("flag");
    		if (flag != null && flag.equals("error")) {
    			error = null;
    			if (!TextUtils.isEmpty(flag)) {
    				// For {"flag":"error","message":"x"} this builds an error with flag "error"
    				// and message "x". For {"flag":"ok"} it stays null and onComplete runs.
    				error = new ApiError();
    				error.setFlag(flag);
    				error.setMessage(jsonObject.optString("message"));
    			}
    		}
    	}
        return error;
    }
}
