package cn.jaldavel.android.util.oauth;

/**
 * Token and secret pair; base of RequestToken and AccessToken.
 */
public class TokenBase {

	private String token;
	private String tokenSecret;

	public TokenBase(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

}
