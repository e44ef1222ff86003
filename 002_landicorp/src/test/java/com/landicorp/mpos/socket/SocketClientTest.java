/*
 * Tests SocketClient over real loopback sockets and HttpUtil.get against the JDK's built-in HTTP
 * server. A Recorder listener appends each callback to one list. The client reports from its own
 * threads, so each test uses MenuScreens.waitUntil to wait until that list reaches the expected
 * size. The tests then assert the order of the entries: connect, send, the echoed packet and
 * disconnect, or the single error a failure produces.
 */
package com.landicorp.mpos.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.landicorp.communication.LoopbackEchoServer;
import com.landicorp.test.MenuScreens;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

	/**
	 * Keeps callbacks in arrival order. Strings mark connect, disconnect and send, while received
	 * bytes and errors are stored as the objects themselves so the tests can compare them.
	 */
	static class Recorder implements SocketCallback {
		final List<Object> events = new ArrayList<>();
		public void onConnected() { events.add("connected"); }
		public void onDisconnected() { events.add("disconnected"); }
		public void onSend(byte[] data) { events.add("sent"); }
		public void onReceive(byte[] data) { events.add(data); }
		public void onError(SocketError error) { events.add(error); }
	}

	@Test
	public void packetSentComesBackFromTheEchoServer() throws Exception {
		// Port 0 lets the echo server take any free port, which getPort then reports.
		try (LoopbackEchoServer server = new LoopbackEchoServer(0)) {
			SocketClient client = new SocketClient("127.0.0.1", server.getPort(), 3000);
			Recorder recorder = new Recorder();
			client.setListener(recorder);
			client.start();
			// The echo must come back as a single received array equal to all five bytes sent.
			byte[] packet = {0x00, 0x03, 'a', 'b', 'c'};
			client.send(packet);
			// stop() is called before the echo is seen, yet the packet still arrives as the third
			// event. disconnected is reported only after disconnect().
			client.stop();
			MenuScreens.waitUntil(() -> recorder.events.size() == 3);
			client.disconnect();
			MenuScreens.waitUntil(() -> recorder.events.size() == 4);
			assertEquals("connected", recorder.events.get(0));
			assertEquals("sent", recorder.events.get(1));
			assertArrayEquals(packet, (byte[]) recorder.events.get(2));
			assertEquals("disconnected", recorder.events.get(3));
		}
	}

	@Test
	public void refusedPortReportsConnectFailure() throws Exception {
		int port;
		// Opening and then closing a ServerSocket on port 0 yields a port that was just free, so a
		// connection to it is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Recorder recorder = new Recorder();
		SocketClient client = new SocketClient("127.0.0.1", port, 3000);
		client.setListener(recorder);
		client.start();
		MenuScreens.waitUntil(() -> recorder.events.size() == 1);
		// A refused connection produces the error as the first event, with no connected event
		// before it.
		assertEquals(SocketCallback.SocketError.CONNECTED_FIAILED, recorder.events.get(0));
	}

	@Test
	public void peerThatHangsUpGivesAReceiveFailureNotAPacket() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try {
					server.accept().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			Recorder recorder = new Recorder();
			SocketClient client = new SocketClient("127.0.0.1", server.getLocalPort(), 3000);
			client.setListener(recorder);
			client.start();
			client.stop();
			MenuScreens.waitUntil(() -> recorder.events.size() == 2);
			assertEquals("connected", recorder.events.get(0));
			// End of stream is reported as RECEIIVE_FAILED rather than delivered as an empty
			// packet.
			assertEquals(SocketCallback.SocketError.RECEIIVE_FAILED, recorder.events.get(1));
		}
	}

	@Test
	public void httpGetReadsTheBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /hello sends a Content-Length equal to the body length, so get must return the whole
		// text.
		server.createContext("/hello", exchange -> {
			byte[] body = "hello andcomlib".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// a connection lost in the middle of the body is an error, not a shorter body
		server.createContext("/cut", exchange -> {
			// A length of 0 in sendResponseHeaders selects chunked encoding. Throwing after five
			// bytes ends the exchange before the final chunk, so the client sees a cut-off stream.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("hello".getBytes("UTF-8"));
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		try {
			assertEquals("hello andcomlib", HttpUtil.get("http://127.0.0.1:" + server.getAddress().getPort() + "/hello"));
			assertThrows(IOException.class, () -> HttpUtil.get("http://127.0.0.1:" + server.getAddress().getPort() + "/cut"));
		} finally {
			// stop(0) shuts the server down without waiting for exchanges, and the finally block
			// runs it even when an assertion fails.
			server.stop(0);
		}
	}
}
