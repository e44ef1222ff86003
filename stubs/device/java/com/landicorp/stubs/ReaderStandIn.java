package com.landicorp.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the mPOS card reader, a Bluetooth device the SDK talks to. It cannot be had here, so
 * this plain stand-in sits at a Bluetooth address, is found by discovery, bonds (with or without a
 * PIN), accepts the SDK's RFCOMM socket, speaks the channel's link protocol (a LinkCodec) and hands
 * every request payload to a CommandHandler, keeping what it is sent.
 *
 * API (tests and runs, inside Robolectric):
 *   ReaderStandIn r = ReaderStandIn.put("00:11:22:33:44:55", "M35-1234");  a reader at that address
 *   r.pin("1234")                  bonding asks for this PIN (default null: bonds without one)
 *   r.handler(h)                   request payload -> answer payload (default CommandHandler.ECHO)
 *   r.codec(AckFrameCodec::new)    the link protocol, one codec per connection (default: the
 *                                  BLUETOOTH channel's framed link with ACKs, AckFrameCodec)
 *   r.requests()                   every request payload it got, in order
 *   r.received()                   every byte the SDK wrote to it (e.g. printer data)
 *   r.connected()                  whether a socket is joined to it now
 *   r.dropLink()                   the link goes down: the socket stops and ACL_DISCONNECTED is sent
 *   ReaderStandIn.at(address), ReaderStandIn.all(), ReaderStandIn.clear() (call it after each test)
 *
 * The Robolectric side, registered in robolectric.properties: ReaderSocketShadow joins every
 * BluetoothSocket the SDK connects (also those made by reflection in BluetoothReflector) to the
 * reader at its address, ReaderDeviceShadow makes those sockets and does the bonding,
 * ReaderAdapterShadow reports the readers to a discovery; while a reader is put, WallClock lets
 * SystemClock run as on a phone, so the SDK's timed waits end.
 */
public class ReaderStandIn {

	private static final Map<String, ReaderStandIn> readers = new ConcurrentHashMap<>();

	private final String address;
	private final String name;
	private volatile String pin;
	private volatile CommandHandler handler = CommandHandler.ECHO;
	private volatile Supplier<LinkCodec> codecs = AckFrameCodec::new;
	private final List<byte[]> requests = new ArrayList<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile Link link;

	private ReaderStandIn(String address, String name) {
		this.address = address;
		this.name = name;
	}

	/** Puts a discoverable, bondable reader at the address (replacing one that was there). */
	public static ReaderStandIn put(String address, String name) {
		ReaderStandIn reader = new ReaderStandIn(address.toUpperCase(), name);
		readers.put(reader.address, reader);
		WallClock.start(true);
		ReaderDeviceShadow device = Shadow.extract(reader.device());
		device.setName(name);
		device.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		return reader;
	}

	public static ReaderStandIn at(String address) {
		return address == null ? null : readers.get(address.toUpperCase());
	}

	public static Collection<ReaderStandIn> all() {
		return readers.values();
	}

	public static void clear() {
		for (ReaderStandIn reader : readers.values()) {
			Link l = reader.link;
			if (l != null) {
				l.open = false;
			}
		}
		readers.clear();
		WallClock.start(false);
	}

	public String address() {
		return address;
	}

	public String name() {
		return name;
	}

	public ReaderStandIn pin(String pin) {
		this.pin = pin;
		return this;
	}

	public String pin() {
		return pin;
	}

	public ReaderStandIn handler(CommandHandler handler) {
		this.handler = handler;
		return this;
	}

	public ReaderStandIn codec(Supplier<LinkCodec> codecs) {
		this.codecs = codecs;
		return this;
	}

	public List<byte[]> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public boolean connected() {
		return link != null;
	}

	/** The device object the platform hands out for this reader's address. */
	public BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	/** Called by a codec with one whole request; returns the answer to send, or null. */
	public byte[] answer(byte[] request) {
		synchronized (requests) {
			requests.add(request);
		}
		return handler.answer(request);
	}

	/** The link goes down as a dropped radio link does: no more bytes, and ACL_DISCONNECTED. */
	public void dropLink() {
		Link l = link;
		if (l != null) {
			l.open = false;
			try {
				l.toSdk.close();
			} catch (IOException e) {
				// already closed
			}
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
	}

	/**
	 * Joins a connected socket's pipes to this reader (sdkIn: the pipe end the SDK reads); the link
	 * runs until open says false.
	 */
	void attach(InputStream fromSdk, OutputStream toSdk, InputStream sdkIn, BooleanSupplier socketOpen) {
		Link l = new Link(fromSdk, toSdk, sdkIn, socketOpen);
		link = l;
		l.start();
	}

	/** One connection: polls what the SDK wrote and lets the codec answer, on this one thread. */
	private class Link extends Thread {
		final InputStream fromSdk;
		final OutputStream toSdk;
		final InputStream sdkIn;
		final BooleanSupplier socketOpen;
		volatile boolean open = true;
		/**
		 * The bytes on their way to the SDK. Java's pipe refuses a write once the thread that last
		 * read it has ended ("Read end dead"), but a radio keeps them until the SDK reads again,
		 * from whichever thread. So bytes go in pieces that fit the SDK's pipe (1024 bytes), each
		 * whole or not at all, and a refused piece is tried again while the link is up.
		 */
		final OutputStream radio = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					int n = Math.min(len, 1024 - sdkIn.available());
					if (n > 0) {
						try {
							toSdk.write(b, off, n);
							off += n;
							len -= n;
							continue;
						} catch (IOException e) {
							if (!up()) {
								throw e;
							}
						}
					} else if (!up()) {
						throw new IOException("Pipe closed");
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
			}

			@Override
			public void flush() throws IOException {
				toSdk.flush();
			}
		};

		Link(InputStream fromSdk, OutputStream toSdk, InputStream sdkIn, BooleanSupplier socketOpen) {
			super("reader " + address);
			setDaemon(true);
			this.fromSdk = fromSdk;
			this.toSdk = toSdk;
			this.sdkIn = sdkIn;
			this.socketOpen = socketOpen;
		}

		/** Neither side has ended the link. */
		boolean up() {
			return open && socketOpen.getAsBoolean();
		}

		@Override
		public void run() {
			LinkCodec codec = codecs.get();
			try {
				while (up()) {
					int n = fromSdk.available();
					if (n == 0) {
						Thread.sleep(5);
						continue;
					}
					byte[] data = new byte[n];
					n = fromSdk.read(data);
					synchronized (fromSdk) {
						fromSdk.notifyAll(); // a pipe writer waiting for room (frames over 1 KB) goes on now
					}
					synchronized (received) {
						received.write(data, 0, n);
					}
					codec.received(data, n, ReaderStandIn.this, radio);
				}
			} catch (IOException | InterruptedException e) {
				// the link is gone
			} finally {
				if (link == this) {
					link = null;
				}
			}
		}
	}
}
