/*
 * Pairs a URL with a value. Each setter stores its argument and returns true only for non-empty
 * text; given null or empty text it returns false and leaves the field as it was.
 */
package com.amazon.identity.kcpsdk.auth;

import com.amazon.identity.kcpsdk.common.StringUtils;

public class UrlValue {
	private String url;
	private String mValue;

	public boolean setUrl(final String url) {
		if (!StringUtils.isNullOrEmpty(url)) {
			this.url = url;
			return true;
		}
		return false;
	}

	public boolean setValue(final String value) {
		if (!StringUtils.isNullOrEmpty(value)) {
			mValue = value;
			return true;
		}
		return false;
	}

	public String getUrl() {
		return url;
	}

	public String getValue() {
		return mValue;
	}
}
