/*
 * Tests TcpSocketHelper against LoopbackEchoServer. Ten bytes sent must come back whole through
 * receiveFully, and connecting to a port with no listener must return null rather than throw.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpSocketHelperTest {

	@Test
	public void sendsAndReceivesTheEchoFully() throws Exception {
		try (LoopbackEchoServer server = new LoopbackEchoServer(0)) {
			TcpSocketHelper helper = new TcpSocketHelper();
			Socket socket = helper.connect("127.0.0.1", server.getPort(), 3000);
			byte[] sent = "0123456789".getBytes();
			helper.sendBytes(socket, sent);
			byte[] received = new byte[sent.length];
			assertEquals(sent.length, helper.receiveFully(socket, received, sent.length, 3000));
			assertArrayEquals(sent, received);
			helper.closeSocket(socket);
		}
	}

	@Test
	public void refusedPortGivesNoSocket() throws Exception {
		int port;
		// Binding to port 0 and closing at once gives a port that was just free and now has no
		// listener.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertNull(new TcpSocketHelper().connect("127.0.0.1", port, 3000));
	}
}
