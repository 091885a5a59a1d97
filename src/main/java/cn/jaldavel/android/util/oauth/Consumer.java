package cn.jaldavel.android.util.oauth;

/**
 * OAuth consumer credentials (key and secret) of the app.
 */
public class Consumer {

	private String consumerKey;
	private String consumerSecret;

	public Consumer(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

}
