/*
 * Calls Bluetooth device and adapter methods by name through reflection: bonding, PIN, passkey and
 * pairing confirmation, RFCOMM socket creation by service UUID or channel, and scan mode. Each
 * helper takes the Class to search and the object to invoke on, so btClass must have the named
 * method; the helpers using getDeclaredMethod need it declared directly on btClass. The bond,
 * cancel, socket and scan-mode helpers propagate reflection exceptions, while setPinCode,
 * setPasskey, confirmPairing and setOutOfBandData log and swallow them and return true. pairDevice
 * chains adapter setup, an address check, and PIN and bond calls into one pairing attempt.
 */
package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothReflector {

	/**
	 * Logging tag for every message from this class; all of these messages go through
	 * BluetoothLogger and are dropped when it is disabled.
	 */
	private static final String TAG = "ClsUtils";

	/**
	 * 通过反射调用createBond与设备配对
	 */
	public static boolean createBond(Class<?> btClass,
			BluetoothDevice btDevice) throws Exception {

		// getMethod finds public methods only, including inherited ones, and a missing method
		// throws NoSuchMethodException to the caller. An exception thrown by createBond itself
		// arrives wrapped in InvocationTargetException.
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);

		return returnValue.booleanValue();
	}

	/**
	 * 通过反射调用removeBond与设备解除配对
	 */
	public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice)
			throws Exception {

		Method removeBondMethod = btClass.getMethod("removeBond");
		// Same lookup and exception behaviour as createBond; the result is removeBond's own
		// boolean.
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public static boolean setPinCode(
			Class<? extends BluetoothDevice> btClass,
			BluetoothDevice btDevice, String str) throws Exception {
		try {

			// getDeclaredMethod searches only the methods declared on btClass itself, not
			// inherited ones. No setAccessible call is made, so a non-public setPin fails with
			// IllegalAccessException, which the last catch absorbs.
			Method setPinMethod = btClass.getDeclaredMethod("setPin",
					byte[].class);

			// The PIN string becomes bytes in the platform default charset; a null str throws
			// NullPointerException, which is also caught below.
			Boolean returnValue = (Boolean) setPinMethod.invoke(btDevice,
					new Object[] { str.getBytes() });
			BluetoothLogger.error(TAG, "setPin returnValue=" + returnValue);
		} catch (SecurityException e) {

			BluetoothLogger.error(TAG, "setPin--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			BluetoothLogger.error(TAG, "setPin--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {

			BluetoothLogger.error(TAG, "setPin--Exception");
			e.printStackTrace();
		}
		// Reached after success and after every caught exception alike, so true only means the
		// method returned; the logged returnValue is the real outcome.
		return true;
	}

	public static boolean setPasskey(
			Class<? extends BluetoothDevice> btClass,
			BluetoothDevice btDevice, String passKey) throws Exception {

		try {
			Method setPasskeyMethod = btClass.getDeclaredMethod("setPasskey",
					int.class);

			// new Integer parses passKey as a decimal int. Text such as "12a" throws
			// NumberFormatException, a subclass of IllegalArgumentException, so the second catch
			// logs it.
			Boolean returnValue = (Boolean) setPasskeyMethod.invoke(btDevice,
					new Integer(passKey));
			BluetoothLogger
					.error(TAG, "setPasskey returnValue=" + returnValue);
		} catch (SecurityException e) {

			BluetoothLogger.error(TAG, "setPasskey--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			BluetoothLogger.error(TAG, "setPasskey--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {

			BluetoothLogger.error(TAG, "setPasskey--Exception");
			e.printStackTrace();
		}

		return true;
	}

	public static boolean confirmPairing(
			Class<? extends BluetoothDevice> btClass,
			BluetoothDevice btDevice, boolean isConfrim ) throws Exception {

		try {
			// Looks up setPairingConfirmation(boolean) declared on btClass and boxes isConfrim for
			// invoke; the result is only logged, because the method returns true in every case.
			Method setPairingConfirmationMethod = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
			Boolean returnValue = (Boolean) setPairingConfirmationMethod
					.invoke(btDevice, new Boolean(isConfrim));
			BluetoothLogger.error(TAG, "setPairingConfirmation=" + returnValue);
		} catch (SecurityException e) {

			BluetoothLogger.error(TAG,
					"setPairingConfirmation--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			BluetoothLogger.error(TAG,
					"setPairingConfirmation--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {

			BluetoothLogger.error(TAG, "setPairingConfirmation--Exception");
			e.printStackTrace();
		}
		return true;
	}

	public static boolean setOutOfBandData(
			Class<? extends BluetoothDevice> btClass,
			BluetoothDevice btDevice, String remoteAddr) throws Exception {
		try {

			// Resolves a no-argument setRemoteOutOfBandData declared on btClass and invokes it on
			// btDevice; as in the other setters, failures are logged and true is returned.
			Method setRemoteOutOfBandDataMethod = btClass
					.getDeclaredMethod("setRemoteOutOfBandData");

			Boolean returnValue = (Boolean) setRemoteOutOfBandDataMethod
					.invoke(btDevice);
			BluetoothLogger
					.error(TAG, "setRemoteOutOfBandData+" + returnValue);

		} catch (SecurityException e) {

			BluetoothLogger.error(TAG, "setRemoteOutOfBandData--SecurityException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			BluetoothLogger.error(TAG, "setRemoteOutOfBandData--IllegalArgumentException");
			e.printStackTrace();
		} catch (Exception e) {

			BluetoothLogger.error(TAG, "setRemoteOutOfBandData--Exception");
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * 调用隐藏方法cancelPairingUserInput()
	 */
	public static boolean cancelPairingInput(Class<?> btClass,
			BluetoothDevice device) throws Exception {

		// Unlike the setters above, this uses getMethod and lets every reflection exception reach
		// the caller.
		Method cancelPairingUserInputMethod = btClass
				.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) cancelPairingUserInputMethod
				.invoke(device);
		return returnValue.booleanValue();
	}

	/**
	 * 调用隐藏方法cancelBondProcess()
	 */
	public static boolean cancelBonding(Class<?> btClass, BluetoothDevice device)
			throws Exception {

		// Same pattern: public lookup, exceptions propagate, and the returned boolean is that of
		// cancelBondProcess.
		Method cancelBondMethod = btClass.getMethod("cancelBondProcess");
		Boolean returnValue = (Boolean) cancelBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	/**
	 * 打印反射类的公共方法和字段
	 */
	public static void logMembers(Class<?> btClass) {
		try {
			// getMethods and getFields list public members including inherited ones, so the output
			// covers the whole class hierarchy. Each member is logged at error level, and methods
			// are logged with their array index.
			Method[] methods = btClass.getMethods();

			for (int i = 0; i < methods.length; i++) {

				Method method = methods[i];
				BluetoothLogger.error(TAG, "method name=" + method.getName()
						+ ";and the i is:" + i);
			}

			Field[] fields = btClass.getFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				BluetoothLogger.error(TAG, "Field name=" + field.getName());
			}

		} catch (SecurityException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 *  与设备配对
	 */
	public static boolean pairDevice(String strAddr, String strPsw) {
		// Stays false unless one of the two bonding branches completes without an exception.
		boolean result = false;
		// Precondition: the device has a Bluetooth adapter, since getDefaultAdapter returns null
		// when it has none.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		bluetoothAdapter.cancelDiscovery();

		if (!bluetoothAdapter.isEnabled()) {
			// enable() only requests that the adapter turn on and returns at once. This method
			// does not wait, so the following calls may run while the adapter is still off.
			bluetoothAdapter.enable();
		}
		
		// An invalid address is logged and the method returns false, since getRemoteDevice would
		// throw IllegalArgumentException for it.
		if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) {
			BluetoothLogger.warn(TAG, "devAdd un effient!");
			return false;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice( strAddr);
		
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				BluetoothLogger.error(TAG, "NOT BOND_BONDED");
				// The PIN is set both before and after createBond. result becomes true once these
				// calls return and createBond reports that bonding started, not when bonding
				// completes, because createBond is asynchronous.
				BluetoothReflector.setPinCode(device.getClass(), device, strPsw); // 设置PIN码
				// A false from createBond returns at once and skips the second PIN call.
				if (!BluetoothReflector.createBond(device.getClass(), device)) {
					BluetoothLogger.warn(TAG, "createBond failed!");
					return false;
				}
				BluetoothReflector.setPinCode(device.getClass(), device, strPsw); // 设置PIN码
				result = true;
			} catch (Exception e) {
				// Only createBond can throw here, because setPinCode absorbs its own exceptions;
				// result then stays false.
				BluetoothLogger.warn(TAG, "setPiN failed!");
				e.printStackTrace();
			}
		} else {
			// Already bonded: createBond, setPinCode and createBond run in that order with their
			// results ignored, so result becomes true whenever none of them throws.
			BluetoothLogger.error(TAG, "HAS BOND_BONDED");
			try {
				BluetoothReflector.createBond(device.getClass(), device);
				BluetoothReflector.setPinCode(device.getClass(), device, strPsw); // 设置PIN码
				BluetoothReflector.createBond(device.getClass(), device);
				result = true;
			} catch (Exception e) {
				BluetoothLogger.warn(TAG, "setPiN failed!");
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 调用createInsecureRfcommSocketToServiceRecord(UUID)
	 */
	public static BluetoothSocket createInsecureSocket( Class<?> btClass, BluetoothDevice device, UUID uuid)
			throws IOException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException,
			IllegalAccessException {
		BluetoothLogger.warn(TAG, "ClsUtils" + "--createInsecureRfcommSocketToServiceRecord...");

		// Resolves the public createInsecureRfcommSocketToServiceRecord(UUID) by name and invokes
		// it. An IOException from that call arrives wrapped in InvocationTargetException, as with
		// every exception raised inside Method.invoke.
		Method creInsecureMethod = btClass.getMethod("createInsecureRfcommSocketToServiceRecord",
						new Class[] { UUID.class });

		// The returned socket is not yet connected; the caller must connect and close it.
		BluetoothSocket returnValue = (BluetoothSocket) creInsecureMethod.invoke(device, uuid);
		
		BluetoothLogger.warn(TAG, "ClsUtils" + "--createInsecureRfcommSocketToServiceRecord" + " returnValue:" + returnValue);
		return returnValue;
	}

	/**
	 * 调用createRfcommSocketToServiceRecord(UUID)
	 */
	public static BluetoothSocket createSecureSocket(Class<?> btClass,
			BluetoothDevice device, UUID uuid) throws IOException,
			NoSuchMethodException, IllegalArgumentException,
			InvocationTargetException, IllegalAccessException {
		
		BluetoothLogger.warn(TAG, "ClsUtils" + "--createRfcommSocketToServiceRecord...");

		// Same pattern as createInsecureSocket, but for the secure
		// createRfcommSocketToServiceRecord(UUID).
		Method creSecureMethod = btClass
				.getMethod("createRfcommSocketToServiceRecord", new Class[] { UUID.class });

		BluetoothSocket returnValue = (BluetoothSocket) creSecureMethod.invoke(device, uuid);

		BluetoothLogger.warn(TAG, "ClsUtils" + "--createRfcommSocketToServiceRecord" + " returnValue:" + returnValue);
		return returnValue;
	}

	/**
	 * 调用隐藏方法createInsecureRfcommSocket(int)
	 */
	public static BluetoothSocket createInsecureSocketByChannel(Class<?> btClass,
			BluetoothDevice device, int channel) throws IOException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		BluetoothLogger.warn(TAG, "ClsUtils" + "--createInsecureRfcommSocket...");

		// The int channel is autoboxed for invoke; this method neither range-checks it nor
		// connects the returned socket.
		Method creInsecureMethod = btClass.getMethod("createInsecureRfcommSocket", new Class[] { int.class });

		BluetoothSocket returnValue = (BluetoothSocket) creInsecureMethod.invoke(device, channel);

		BluetoothLogger.warn(TAG, "createInsecureRfcommSocket" + " returnValue:" + returnValue);
		return returnValue;
	}

	/**
	 * 调用隐藏方法createRfcommSocket(int)
	 */
	public static BluetoothSocket createSocketByChannel(Class<?> btClass,
			BluetoothDevice device, int channel) throws IOException,
			NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		BluetoothLogger.warn(TAG, "ClsUtils" + "--createRfcommSocket...");

		// Resolves createRfcommSocket(int) through getMethod, so only a public method with that
		// exact int parameter matches.
		Method creInsecureMethod = btClass.getMethod("createRfcommSocket", new Class[] { int.class });

		BluetoothSocket returnValue = (BluetoothSocket) creInsecureMethod.invoke(device, channel);

		BluetoothLogger.warn(TAG, "createRfcommSocket" + " returnValue:" + returnValue);
		return returnValue;
	}

	/**
	 * Hide method: setScanMode(int,int)
	 * 
	 * @param scanMode
	 *            : SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE, SCAN_MODE_CONNECTABLE_DISCOVERABLE
	 */
	public static boolean setScanModeWithDuration(
			Class<?> btClass, BluetoothAdapter btAdapter, int scanMode, int duration)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {

		// btClass must be BluetoothAdapter's class, or one declaring a public setScanMode(int,
		// int), and btAdapter an instance of it; scanMode and duration are passed through
		// unchecked.
		Method setScanModeMethod = btClass.getMethod("setScanMode",
				new Class[] { int.class, int.class });
		Boolean returnValue = (Boolean) setScanModeMethod.invoke(btAdapter,
				scanMode, duration);
		BluetoothLogger.error(TAG, "setScanModeMethod returnValue="
				+ returnValue);
		return returnValue.booleanValue();
	}

	/**
	 * Hide method: setScanMode(int)
	 * 
	 * @param scanMode
	 *            : SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE,
	 *            SCAN_MODE_CONNECTABLE_DISCOVERABLE
	 */
	public static boolean setScanMode(
			Class<?> btClass, BluetoothAdapter btAdapter, int scanMode)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {

		// The single-argument overload is looked up separately and has the same exception and
		// result behaviour as setScanModeWithDuration.
		Method setScanModeMethod = btClass.getMethod("setScanMode",
				new Class[] { int.class });
		
		Boolean returnValue = (Boolean) setScanModeMethod.invoke(btAdapter, scanMode);
		BluetoothLogger.error(TAG, "setScanModeMethod returnValue="
				+ returnValue);
		return returnValue.booleanValue();
	}

	/**
	 * Hide method: getScanMode()
	 * 
	 * @return 
	 *         SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE, SCAN_MODE_CONNECTABLE_DISCOVERABLE
	 */
	public static int getScanMode(Class<?> btClass, BluetoothAdapter btAdapter)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		
		Method getScanModeMethod = btClass.getMethod("getScanMode", new Class[] {});
		
		// The scan-mode constant comes back boxed as an Integer and is unboxed for the caller.
		Integer returnValue = (Integer) getScanModeMethod.invoke(btAdapter);
		BluetoothLogger.error(TAG, "getScanModeMethod returnValue=" + returnValue);
		return returnValue.intValue();
	}
}
