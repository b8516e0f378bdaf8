/*
 * Unit tests for FormRequestWithJSONResult under Robolectric, which supplies Android's Base64,
 * Looper and Log on the JVM. Most tests build a request directly and inspect getParams,
 * getJSONParams, the retry policy or parseNetworkResponse without any network. The last test sends
 * a signed, gzipped request through a real Volley queue to a local GatewayStub server and checks
 * what the server echoed back. Helpers build field maps and plain or signed requests, undo the
 * gzip and Base64 encoding, and recompute a signature with getSig to compare it with the one the
 * request embedded.
 */
package com.priderex.caesar.sdk.volley.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FormRequestWithJSONResultTest {

	/**
	 * Pairs consecutive arguments as key then value, so callers pass an even number of strings.
	 */
	private static Map<String, String> fields(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * An unsigned request with no listeners, for tests that never queue it.
	 */
	private static FormRequestWithJSONResult plain(String url, Map<String, String> fields) {
		return new FormRequestWithJSONResult(Request.Method.POST, url, fields, null, null);
	}

	/**
	 * Signs with app id "app1" and key "secret"; assertSigned expects these same two values.
	 */
	private static FormRequestWithJSONResult signed(String url, Map<String, String> fields,
			Map<String, String> headers, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		FormRequestWithJSONResult request = new FormRequestWithJSONResult("app1", "secret",
				Request.Method.POST, url, fields, headers, listener, errorListener);
		request.setNeedAuth(true);
		return request;
	}

	/**
	 * Reverses StringUtil.compressForGzip: Base64 NO_WRAP decode, gunzip, then read the whole
	 * stream as UTF-8 through the \A delimiter.
	 */
	private static String gunzip(String base64) throws Exception {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** Checks that signature in data is appid + ":" + getSig over data less the signature and token keys. */
	private static void assertSigned(JSONObject data) throws Exception {
		// Copies every key in data as a string; after the removals below, the map still holds
		// x-hmac-auth-date, so the date enters the check both as the argument and as a pair.
		Map<String, String> signed = new HashMap<String, String>();
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			signed.put(key, data.getString(key));
		}
		String signature = signed.remove("x-hmac-auth-signature");
		// The token key is left out of the recomputed signature but must carry this fixed value.
		assertEquals("YOUR_TOKEN_ID", signed.remove("x-token-id"));
		assertEquals("app1:" + FormRequestWithJSONResult.getSig("secret",
				data.getString("x-hmac-auth-date"), signed), signature);
	}

	@Test
	public void formBodyCarriesFieldsAsDataAndServiceCodeByUrl() throws Exception {
		// Each path maps to its serviceCode; an unknown path such as f05 leaves serviceCode out
		// entirely, so the body has 3 keys instead of 4.
		String[][] cases = { { "/member/c1/f03", "1000001" }, { "/member/c1/f02", "1000002" },
				{ "/member/c1/f04", "1000003" }, { "/member/c1/f05", null } };
		for (String[] c : cases) {
			// applicationId is dropped from data in both spellings, leaving only name.
			FormRequestWithJSONResult request = plain("http://gw" + c[0],
					fields("name", "n", "applicationId", "a", "APPLICATIONID", "b"));
			Map<String, String> body = request.getParams();
			assertEquals("{\"name\":\"n\"}", body.get("data"));
			assertEquals("330000", body.get("source"));
			assertEquals("WSGW330000", body.get("target"));
			assertEquals(c[1], body.get("serviceCode"));
			assertEquals(c[1] == null ? 3 : 4, body.size());
			// Unsigned requests use a 5000 ms timeout; signed ones get 10000, as checked further
			// down.
			assertEquals(5000, request.getRetryPolicy().getCurrentTimeout());
			// No headers map was given, so getHeaders is empty.
			assertTrue(request.getHeaders().isEmpty());
		}
	}

	@Test
	public void replyIsReadInItsCharsetElseParseError() {
		FormRequestWithJSONResult request = plain("http://gw/member/c1/f02", fields());
		Map<String, String> latin1 = Collections.singletonMap("Content-Type", "application/json; charset=ISO-8859-1");
		// Byte 0xE9 is é in ISO-8859-1 but is not valid UTF-8 on its own, so the result proves the
		// header's charset was used.
		byte[] reply = { '{', '"', 'k', '"', ':', '"', (byte) 0xE9, '"', '}' };
		Response<JSONObject> ok = request.parseNetworkResponse(new NetworkResponse(200, reply, latin1, false));
		assertEquals("\u00e9", ok.result.optString("k"));

		// A non-JSON body and an unknown charset name each come back as a ParseError in
		// Response.error rather than being thrown.
		Response<JSONObject> notJson = request.parseNetworkResponse(
				new NetworkResponse(200, "not json".getBytes(), latin1, false));
		assertTrue(notJson.error instanceof ParseError);
		Response<JSONObject> badCharset = request.parseNetworkResponse(new NetworkResponse(200, reply,
				Collections.singletonMap("Content-Type", "application/json; charset=no-such"), false));
		assertTrue(badCharset.error instanceof ParseError);
	}

	@Test
	public void gzipCompressesTheFieldOnceUnlessItsValueOrNameIsEmpty() throws Exception {
		FormRequestWithJSONResult request = signed("http://gw", fields("content", "hello gzip", "name", "Ann"), null, null, null);
		request.setGzipFiled("content");
		// The single gunzip below proves the field was compressed once, even though getParams ran
		// twice.
		request.getParams(); // a retry builds the params again
		JSONObject data = new JSONObject(request.getParams().get("data"));
		assertEquals("hello gzip", gunzip(data.getString("content")));
		assertEquals("Ann", data.getString("name"));
		assertSigned(data);
		// No log message may include a plain field value or the token id.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("Ann") || item.msg.contains("YOUR_TOKEN_ID"));
		}
		// An empty value is sent as is, not gzipped.
		FormRequestWithJSONResult emptyValue = plain("http://gw", fields("content", "", "name", "n"));
		emptyValue.setGzipFiled("content");
		assertEquals("", new JSONObject(emptyValue.getParams().get("data")).getString("content"));
		// An empty gzip field name leaves the empty-named field uncompressed.
		FormRequestWithJSONResult emptyName = plain("http://gw", fields("", "v"));
		emptyName.setGzipFiled("");
		assertEquals("v", new JSONObject(emptyName.getParams().get("data")).getString(""));
	}

	/**
	 * The expected digests are fixed constants, so any change to pair ordering, percent-encoding
	 * or the key suffix breaks them.
	 */
	@Test
	public void getSigSignsSortedEncodedPairsWithAppkeyAmpersand() throws Exception {
		// HMAC-SHA1 keyed "key&" of "B%3Dx%26a%3D1%26b%3D2%20%2A%26x-hmac-auth-date%3D1000", as openssl gives it.
		assertEquals("HK5KqFwgjljjiqC5J0s39wKdn/Q=",
				FormRequestWithJSONResult.getSig("key", "1000", fields("b", "2 *", "a", "1", "B", "x")));
		// With null fields only the date pair is signed, so a null map is accepted.
		assertEquals("31+TVu/VXu97aiaQ31BU4oLlLew=", FormRequestWithJSONResult.getSig("key", "1000", null));
	}

	@Test
	public void jsonParamsWrapFieldsUserAgentAndAuthKeys() throws Exception {
		FormRequestWithJSONResult request = signed("http://gw/member/c1/f03",
				fields("name", "n", "applicationid", "a"), null, null, null);
		// Signed requests get a 10000 ms timeout.
		assertEquals(10000, request.getRetryPolicy().getCurrentTimeout());
		// Built twice, as a retry would; only the second result is checked.
		request.getJSONParams();
		JSONObject params = request.getJSONParams();
		assertEquals("330000", params.getString("source"));
		assertEquals("WSGW330000", params.getString("target"));
		assertEquals("1000001", params.getString("serviceCode"));
		JSONObject data = params.getJSONObject("data");
		// applicationid is absent from data yet was signed, while User-Agent was added outside the
		// signature; restoring the first and removing the second makes assertSigned pass.
		assertFalse(data.has("applicationid"));
		assertTrue(data.getString("User-Agent").startsWith("Mozilla/5.0"));
		data.remove("User-Agent");
		data.put("applicationid", "a");
		assertSigned(data);
	}

	@Test
	public void signedGzippedRequestWithHeaderRoundTripsThroughQueue() throws Exception {
		HttpServer server = GatewayStub.start(0);
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
		try {
			// An array, because a lambda may only capture effectively final locals.
			final JSONObject[] reply = new JSONObject[1];
			FormRequestWithJSONResult request = signed(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/member/c1/f03",
					fields("content", "hello gateway", "name", "n"),
					Collections.singletonMap("X-Channel", "test"),
					response -> reply[0] = response, error -> fail(error.toString()));
			request.setGzipFiled("content");
			queue.add(request);
			// Volley posts results to the main looper, which Robolectric holds paused, so the loop
			// idles it every 20 ms until the reply arrives or 20 s pass.
			for (long end = System.currentTimeMillis() + 20000; reply[0] == null
					&& System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(reply[0]);
			assertEquals("/member/c1/f03", reply[0].getString("path"));
			// The server lower-cases header names, so X-Channel is read as x-channel.
			assertEquals("test", reply[0].getJSONObject("headers").getString("x-channel"));
			JSONObject form = reply[0].getJSONObject("form");
			assertEquals("1000001", form.getString("serviceCode"));
			assertEquals("WSGW330000", form.getString("target"));
			// The server parses the data field back into an object, so its keys can be checked
			// against the signature directly.
			JSONObject data = form.getJSONObject("data");
			assertEquals("hello gateway", gunzip(data.getString("content")));
			assertSigned(data);
		} finally {
			queue.stop();
			server.stop(0);
		}
	}
}
