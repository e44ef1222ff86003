/*
 * Runs a local TCP echo server for the tests. The constructor binds, retrying while the port is
 * busy, then starts a daemon acceptor thread that hands each connection to its own echo thread.
 * accepted counts the connections taken. Closing the server socket makes accept throw, which ends
 * the acceptor.
 */
package com.landicorp.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TCP echo server on 127.0.0.1: sends back every byte it receives, one thread a connection.
 */
public class LoopbackEchoServer implements AutoCloseable {

	final ServerSocket serverSocket;
	public final AtomicInteger accepted = new AtomicInteger();

	public LoopbackEchoServer(int port) throws IOException {
		serverSocket = new ServerSocket();
		// Set before bind so that a port left in TIME_WAIT by an earlier run can be bound again.
		serverSocket.setReuseAddress(true);
		// a fixed port may be held for a moment by another run of these tests on this machine
		for (long end = System.currentTimeMillis() + 60000;;) {
			try {
				// Backlog of 50. A BindException retries every 200 ms until 60 s have passed, then
				// is rethrown.
				serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
				break;
			} catch (BindException busy) {
				if (System.currentTimeMillis() > end) {
					throw busy;
				}
				sleep(200);
			}
		}
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = serverSocket.accept();
					accepted.incrementAndGet();
					new Thread(() -> echo(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		// A daemon thread, so the acceptor alone does not keep the JVM running.
		acceptor.setDaemon(true);
		acceptor.start();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	static void echo(Socket client) {
		// Echoes in chunks of up to 4096 bytes until the client closes its side;
		// try-with-resources closes the socket either way.
		try (Socket s = client; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException closed) {
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
