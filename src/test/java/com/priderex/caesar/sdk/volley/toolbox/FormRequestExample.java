/*
 * Starts a local HTTP server on a free port, builds a Volley queue on the Robolectric application
 * and queues two form posts to it: one unsigned, and one signed with a gzipped field and an extra
 * header. Both listeners append to one shared list. The test thread pumps the main looper until
 * that list holds two entries or twenty seconds pass, then shuts down the queue and the server.
 * Nothing is asserted; outcomes are only printed.
 */
package com.priderex.caesar.sdk.volley.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: sends a plain and a signed request through a Volley queue to the gateway
 * stand-in (stubs/gateway/GatewayStub.java) and prints what reaches the listeners.
 * Run it with: mvn -B -q test -Dtest=FormRequestExample
 */
@RunWith(RobolectricTestRunner.class)
public class FormRequestExample {

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back.
		HttpServer server = GatewayStub.start(0);
		String gateway = "http://127.0.0.1:" + server.getAddress().getPort();
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
		final List<String> results = new ArrayList<String>();
		// Volley delivers replies and errors on the main looper, so these lambdas run only while
		// the loop below idles it; each outcome adds exactly one entry to results.
		Response.Listener<JSONObject> listener = response -> {
			results.add("reply: " + response);
			System.out.println("reply: " + response);
		};
		Response.ErrorListener errorListener = error -> {
			results.add("error: " + error);
			System.out.println("error: " + error);
		};

		// The unsigned request sends only these fields, with no extra headers and no auth keys.
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("mobile", "13800000000");
		fields.put("name", "Zhang San");
		queue.add(new FormRequestWithJSONResult(Request.Method.POST, gateway + "/member/c1/f02",
				fields, listener, errorListener));

		Map<String, String> signedFields = new HashMap<String, String>();
		signedFields.put("mobile", "13800000000");
		signedFields.put("content", "a long text that travels gzipped");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Channel", "example");
		// The first two arguments are the app id and key used for signing; the headers map goes on
		// the HTTP request itself.
		FormRequestWithJSONResult signed = new FormRequestWithJSONResult("example-app", "example-key",
				Request.Method.POST, gateway + "/member/c1/f03", signedFields, headers, listener, errorListener);
		// With auth on, data also carries the signature, date and token keys that the test class
		// checks.
		signed.setNeedAuth(true);
		// Names the field whose value is sent gzipped and Base64-encoded inside data.
		signed.setGzipFiled("content");
		queue.add(signed);

		// Exits once both requests have answered or after twenty seconds, whichever comes first; a
		// timeout is not treated as a failure.
		for (long end = System.currentTimeMillis() + 20000; results.size() < 2
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both are stopped even when fewer than two results arrived.
		queue.stop();
		server.stop(0);
	}
}
