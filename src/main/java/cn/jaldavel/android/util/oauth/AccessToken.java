/*
 * Holds an access token and its secret via the TokenBase constructor.
 */
package cn.jaldavel.android.util.oauth;

/**
 * accessToken
 *
 */
public class AccessToken extends TokenBase {
	public AccessToken(String token, String tokenSecret) {
		super(token, tokenSecret);
	}

}
