/*
 * Holds an org.json JSONObject next to the mapped fields. The setter stores the reference it is
 * given and the getter returns it unchanged, null until set.
 */
package com.cynerix.core.nw.entity;

import org.json.JSONObject;

/**
 *	改类就是为了处理 对象类中设置原生json字段
 */
public class BaseEntity{
	/**原生配置字段*/
	private JSONObject originalJSONObject;
	
	public JSONObject getOriginalJSONObject() {
		return originalJSONObject;
	}

	public void setOriginalJSONObject(JSONObject originalJSONObject) {
		this.originalJSONObject = originalJSONObject;
	}

}
