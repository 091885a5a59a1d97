package cn.jaldavel.android.util.oauth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

/**
 * OAuth 1.0 helpers: RFC 3986 encoding and HMAC-SHA1 signed request parameters.
 */
public final class OAuthCommonUtil {

	private static final String SIGNATURE_METHOD = "HMAC-SHA1";
	private static final String OAUTH_VERSION = "1.0";

	private static final SecureRandom random = new SecureRandom();

	private OAuthCommonUtil() {
	}

	/**
	 * Percent-encodes a value the OAuth way (UTF-8, RFC 3986: space is %20, ~ stays). Null gives
	 * an empty string.
	 */
	public static String encoded(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
					.replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the parameters of a signed request: the caller's params plus oauth_consumer_key,
	 * oauth_nonce, oauth_timestamp, oauth_signature_method, oauth_version, oauth_callback (when
	 * callbackUrl is given), oauth_token (when token is given), oauth_verifier (when verifier is
	 * given) and oauth_signature. The signature is HMAC-SHA1 over method, url (without query) and
	 * the sorted parameters (including any in the url's query), keyed with the consumer secret and
	 * the token secret.
	 */
	public static List<BasicNameValuePair> generateParameter(String url,
			String callbackUrl, HttpMethodType method, Consumer consumer,
			TokenBase token, String verifier, List<BasicNameValuePair> params) {
		List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>();
		if (params != null) {
			result.addAll(params);
		}

		result.add(new BasicNameValuePair("oauth_consumer_key", consumer.getConsumerKey()));
		result.add(new BasicNameValuePair("oauth_nonce", Long.toHexString(random.nextLong())));
		result.add(new BasicNameValuePair("oauth_timestamp",
				String.valueOf(System.currentTimeMillis() / 1000)));
		result.add(new BasicNameValuePair("oauth_signature_method", SIGNATURE_METHOD));
		result.add(new BasicNameValuePair("oauth_version", OAUTH_VERSION));
		if (callbackUrl != null) {
			result.add(new BasicNameValuePair("oauth_callback", callbackUrl));
		}
		if (token != null) {
			result.add(new BasicNameValuePair("oauth_token", token.getToken()));
		}
		if (verifier != null) {
			result.add(new BasicNameValuePair("oauth_verifier", verifier));
		}

		String tokenSecret = token == null ? null : token.getTokenSecret();
		String signature = sign(signatureBaseString(url, method, result),
				encoded(consumer.getConsumerSecret()) + "&" + encoded(tokenSecret));
		result.add(new BasicNameValuePair("oauth_signature", signature));
		return result;
	}

	/**
	 * METHOD&encoded(base url)&encoded(sorted, encoded name=value pairs joined by &).
	 */
	private static String signatureBaseString(String url, HttpMethodType method,
			List<BasicNameValuePair> params) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (BasicNameValuePair p : params) {
			pairs.add(new String[] { encoded(p.getName()), encoded(p.getValue()) });
		}

		String baseUrl = url;
		int q = url.indexOf('?');
		if (q >= 0) {
			baseUrl = url.substring(0, q);
			for (String part : url.substring(q + 1).split("&")) {
				if (part.length() == 0) {
					continue;
				}
				int e = part.indexOf('=');
				String name = e < 0 ? part : part.substring(0, e);
				String value = e < 0 ? "" : part.substring(e + 1);
				pairs.add(new String[] { encoded(decoded(name)), encoded(decoded(value)) });
			}
		}

		Collections.sort(pairs, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(pair[0]).append('=').append(pair[1]);
		}

		return method.name() + "&" + encoded(normalizeUrl(baseUrl)) + "&"
				+ encoded(normalized.toString());
	}

	/**
	 * Lower-case scheme and host, default port (80 for http, 443 for https) dropped.
	 */
	private static String normalizeUrl(String url) {
		int s = url.indexOf("://");
		if (s < 0) {
			return url;
		}
		String scheme = url.substring(0, s).toLowerCase(Locale.US);
		int p = url.indexOf('/', s + 3);
		String authority = (p < 0 ? url.substring(s + 3) : url.substring(s + 3, p))
				.toLowerCase(Locale.US);
		String path = p < 0 ? "/" : url.substring(p);
		if ((scheme.equals("http") && authority.endsWith(":80"))
				|| (scheme.equals("https") && authority.endsWith(":443"))) {
			authority = authority.substring(0, authority.lastIndexOf(':'));
		}
		return scheme + "://" + authority + path;
	}

	private static String decoded(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Base64 of HMAC-SHA1(key, text).
	 */
	private static String sign(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
