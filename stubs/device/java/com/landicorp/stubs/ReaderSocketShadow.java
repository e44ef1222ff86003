package com.landicorp.stubs;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in part (Robolectric side of the mPOS card reader stand-in): the radio between a
 * BluetoothSocket and the device at its address. connect() reaches a ReaderStandIn put at that
 * address, or fails as a connect to an absent device does; the socket's pipes then carry the bytes
 * both ways. close() ends the link and the pending reads, and the radio link going down is broadcast
 * as ACTION_ACL_DISCONNECTED, as the platform does. A socket that a server socket accepts (the
 * test calls ShadowBluetoothServerSocket.deviceConnected) connects to the test, which is the peer.
 */
@Implements(BluetoothSocket.class)
public class ReaderSocketShadow extends ShadowBluetoothSocket {

	@RealObject
	private BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		BluetoothDevice device = socket.getRemoteDevice();
		ReaderStandIn reader = ReaderStandIn.at(device == null ? null : device.getAddress());
		if (reader == null && acceptedByServer()) {
			super.connect();
			return;
		}
		if (reader == null) {
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		}
		super.connect();
		reader.attach(getOutputStreamSink(), getInputStreamFeeder(), getInputStream(), this::isConnected);
	}

	/** An incoming connection (ShadowBluetoothServerSocket.deviceConnected): the test is the peer. */
	private static boolean acceptedByServer() {
		for (StackTraceElement caller : new Throwable().getStackTrace()) {
			if (caller.getClassName().equals(ShadowBluetoothServerSocket.class.getName())) {
				return true;
			}
		}
		return false;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		boolean linked = isConnected();
		super.close();
		getInputStreamFeeder().close();
		// the SDK's own threads may close a link after its test has ended: then no application is left to tell
		Application app = linked ? RuntimeEnvironment.getApplication() : null;
		if (app != null) {
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, socket.getRemoteDevice()));
		}
	}
}
