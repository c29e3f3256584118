/*
 * Runs HttpJob on its own thread against a loopback HttpServer and reads the one Message it posts
 * to a main-looper handler. The server records each request as method, raw query and body, and
 * answers with the text the test sets. Replies take the form ret=..,size=..,data=..; the job turns
 * them into HTTP_SUCCESS or HTTP_ERROR with the fields the tests check. It also checks KBase64
 * against java.util.Base64 through the alphabet in Shared.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import util.http.HttpJob;
import util.http.KBase64;
import util.http.Shared;

/** HttpJob against a loopback server, and the encoding of what it posts. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobTest {

	private HttpServer server;
	/**
	 * Volatile because the server thread reads reply and writes lastQuery while the test thread
	 * does the reverse.
	 */
	private volatile String reply;
	private volatile String lastQuery;
	private String sent = "hello";

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free loopback port, read back through local().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs one job and returns the one message it posts, with its what in "what". */
	private Bundle run(String address, String type, String serverReply) throws Exception {
		reply = serverReply;
		Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the Looper recycles the original once
				// handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		};
		HttpJob job = new HttpJob(42, address, "/api", sent, type, handler);
		// join() waits for the request to finish, and the idle then delivers the posted message.
		// The job echoes the url and the code 42 into the Bundle.
		job.start();
		job.join();
		ShadowLooper.idleMainLooper();
		Bundle b = got[0].getData();
		assertEquals("/api", b.getString("url"));
		assertEquals(42, b.getInt("code"));
		b.putInt("what", got[0].what);
		return b;
	}

	private String local() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void getAndPostSucceedWithTheServersData() throws Exception {
		// GET sends size and data in the query with an empty body. POST sends nothing in the query
		// (null) and puts tag=1&size=5&data=hello in the body.
		Bundle get = run(local(), "get", "ret=1,size=5,data=world");
		assertEquals(HttpJob.HTTP_SUCCESS, get.getInt("what"));
		assertEquals("world", get.getString("result"));
		assertEquals("GET size=5&data=hello ", lastQuery);

		Bundle post = run(local(), "post", "ret=1,size=5,data=world");
		assertEquals(HttpJob.HTTP_SUCCESS, post.getInt("what"));
		assertEquals("POST null tag=1&size=5&data=hello", lastQuery);

		// Data that holds '&' and '=' reaches the server as data.
		sent = "a&b=c";
		assertEquals(HttpJob.HTTP_SUCCESS, run(local(), "get", "ret=1,size=5,data=a&b=c").getInt("what"));
		assertEquals("GET size=5&data=a%26b%3Dc ", lastQuery);
	}

	@Test
	public void badRepliesAndNetworkFailuresAreErrors() throws Exception {
		// Each row holds a reply, the expected error and the expected msg. A size of 9 against the
		// five-character "world" gives "size error", a missing ret gives "no_ret", both with the
		// whole reply as msg, and ret=0 gives "ret" with the data "nope" as msg.
		String[][] cases = {
				{"ret=1,size=9,data=world", "size error", "ret=1,size=9,data=world"},
				{"res=1,size=5,data=world", "no_ret", "res=1,size=5,data=world"},
				{"ret=0,size=4,data=nope", "ret", "nope"}};
		for (String[] c : cases) {
			Bundle b = run(local(), "post", c[0]);
			assertEquals(HttpJob.HTTP_ERROR, b.getInt("what"));
			assertEquals(c[1], b.getString("error"));
			assertEquals(c[2], b.getString("msg"));
		}
		int port = server.getAddress().getPort();
		// With the server stopped, the connection fails and the job reports "Network Error".
		server.stop(0);
		Bundle down = run("http://127.0.0.1:" + port, "post", "");
		assertEquals(HttpJob.HTTP_ERROR, down.getInt("what"));
		assertEquals("Network Error", down.getString("error"));
	}

	@Test
	public void kbase64IsBase64OverTheSharedAlphabet() {
		String standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// The samples cover all padding cases: 11 and 7 UTF-8 bytes ("bürger") leave one and two
		// pads, 6 bytes none, and 2 bytes one.
		for (String text : new String[] {"{\"uid\":\"7\"}", "burger", "bürger", "ok"}) {
			StringBuilder expected = new StringBuilder();
			for (char c : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).toCharArray()) {
				// Each standard Base64 character is swapped for the character at the same index in
				// Shared.chars, and '=' is kept.
				expected.append(c == '=' ? '=' : Shared.chars.charAt(standard.indexOf(c)));
			}
			assertEquals(expected.toString(), KBase64.encode(text));
		}
	}
}
