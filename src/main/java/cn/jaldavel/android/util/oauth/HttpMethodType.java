/*
 * The two HTTP methods that requests are signed and sent with.
 */
package cn.jaldavel.android.util.oauth;

/**
 * 提交方式
 *
 */
public enum HttpMethodType {
	
	GET,
	POST;

}
