/*
 * Collects what one API call needs: module, method and URL head as plain strings, plus ordered
 * maps of text fields and file attachments. Both maps are LinkedHashMaps, so entries keep the
 * order they were added in. Adding a key twice keeps its first position but takes the last value.
 * The getters return the live maps, not copies.
 */
package com.zero.frame.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @ClassName: Parameters
 * @Description: 一次API请求的模块、方法、地址头、参数和附件
 */
public class Parameters {

	private String module;
	private String method;
	private String urlHead;
	private Map<String, String> params = new LinkedHashMap<String, String>();
	/**
	 * A non-empty attachment map is what makes WebUtils.doPost send multipart when it is passed
	 * there.
	 */
	private Map<String, FileItem> attachments = new LinkedHashMap<String, FileItem>();

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrlHead() {
		return urlHead;
	}

	public void setUrlHead(String urlHead) {
		this.urlHead = urlHead;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void addAttachment(String key, FileItem fileItem) {
		attachments.put(key, fileItem);
	}

	public Map<String, FileItem> getAttachments() {
		return attachments;
	}
}
