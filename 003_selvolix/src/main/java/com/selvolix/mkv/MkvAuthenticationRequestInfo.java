package com.selvolix.mkv;

import com.selvolix.proguard.annotation.Keep;
import com.selvolix.proguard.annotation.KeepPublicClassMemberNames;

/**
 * Container for the details that should be used when submitting an
 * authentication request.
 */
@Keep
@KeepPublicClassMemberNames
public class MkvAuthenticationRequestInfo {
	private final String targetUrl;
	private final String method;
	private final String contentType;
	private final String body;
	private final String tokenAttributeMap;
	
	/**
	 * Values are stored as given, with no validation; null is allowed for any of them, and
	 * instances never change after construction.
	 */
	public MkvAuthenticationRequestInfo(String targetURL, String method, String contentType, String body, String tokenAttributeMap) {
		super();
		this.targetUrl = targetURL;
		this.method = method;
		this.contentType = contentType;
		this.body = body;
		this.tokenAttributeMap = tokenAttributeMap;
	}
	
	/**
	 * @return	The URL that should be targeted for submitting the authentication request.
	 */
	public String getTargetURL() {
		return targetUrl;
	}
	
	/**
	 * @return	The method to use for submitting the authentication request.
	 */
	public String getMethod() {
		return method;
	}
	
	/**
	 * @return	Mime type which describes the body's contents.
	 */
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * @return	Body of the request to be submitted.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @return	The token attribute map.
	 */
	public String getTokenAttributeMap() {
		return tokenAttributeMap;
	}
}
