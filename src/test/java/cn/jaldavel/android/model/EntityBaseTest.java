/*
 * Tests of EntityBase.callback, which turns an HTTP response Bundle into the Bundle a model hands
 * its caller. response builds the input and read captures the output. The cases cover a
 * well-formed JSON envelope, an envelope missing a key, a non-JSON body, a transport failure, a
 * null response, and an empty or null body.
 */
package cn.jaldavel.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The response envelope every model reads through EntityBase.callback. */
@RunWith(RobolectricTestRunner.class)
public class EntityBaseTest {

	/** A response as the HTTP layer hands it over: transport outcome, body, status. */
	private static Bundle response(boolean delivered, String body, int errorcode) {
		Bundle b = new Bundle();
		b.putBoolean("issuccess", delivered);
		// A null body stays null rather than becoming empty bytes, so the two "no result" cases
		// differ only here.
		b.putByteArray("data", body == null ? null : body.getBytes(StandardCharsets.UTF_8));
		b.putInt("errorcode", errorcode);
		return b;
	}

	private static Bundle read(Bundle response) {
		// A one-slot array lets the lambda store the result; read returns null unless callback
		// answers before it returns.
		Bundle[] out = new Bundle[1];
		new EntityBase().callback(response, obj -> out[0] = (Bundle) obj);
		return out[0];
	}

	@Test
	public void theJsonEnvelopeDecidesSuccessDataAndErrorcode() {
		Bundle ok = read(response(true, "{\"issuccess\":true,\"errorcode\":0,\"data\":{\"pid\":\"1\"}}", 200));
		assertTrue(ok.getBoolean("issuccess"));
		// An object under data comes back as its JSON text.
		assertEquals("{\"pid\":\"1\"}", ok.getString("data"));
		Bundle failed = read(response(true, "{\"issuccess\":false,\"errorcode\":30000,\"data\":\"系统升级中\"}", 200));
		assertFalse(failed.getBoolean("issuccess"));
		assertEquals(30000, failed.getInt("errorcode"));
		assertEquals("系统升级中", failed.getString("data"));
	}

	@Test
	public void anEnvelopeMissingAKeyOrNotJsonIsAFailureWithoutErrorcode() {
		Bundle noCode = read(response(true, "{\"issuccess\":true,\"data\":\"\"}", 200));
		assertFalse(noCode.getBoolean("issuccess"));
		// The failure text names the missing errorcode key, and getInt with default -1 shows that
		// no errorcode was stored.
		assertTrue(noCode.getString("data").contains("errorcode"));
		assertEquals(-1, noCode.getInt("errorcode", -1));
		Bundle text = read(response(true, "oauth_token=a&oauth_token_secret=b", 200));
		assertFalse(text.getBoolean("issuccess"));
		assertEquals(-1, text.getInt("errorcode", -1));
	}

	@Test
	public void transportFailuresKeepTheirTextAndStatus() {
		// When issuccess is false at the transport level, the body becomes data and the HTTP
		// status becomes errorcode.
		Bundle rejected = read(response(false, "错误的请求", 400));
		assertFalse(rejected.getBoolean("issuccess"));
		assertEquals("错误的请求", rejected.getString("data"));
		assertEquals(400, rejected.getInt("errorcode"));
		assertEquals("请求无响应", read(null).getString("data"));
		assertEquals("请求无返回结果", read(response(true, "", 200)).getString("data"));
		assertEquals("请求无返回结果", read(response(true, null, 200)).getString("data"));
	}
}
