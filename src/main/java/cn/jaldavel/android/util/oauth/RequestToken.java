/*
 * Holds a temporary request token and its secret via the TokenBase constructor.
 */
package cn.jaldavel.android.util.oauth;

/**
 * 临时凭证
 *
 */
public class RequestToken extends TokenBase {
	public RequestToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}
}
