/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/landicorp/aidl/AndComLibAidl.aidl
 */
package com.landicorp.aidl;
/**
 * Binder interface for Bluetooth control across processes. Stub receives calls and dispatches them
 * to the local implementation, and Proxy marshals the same calls into Parcels for a remote one.
 * Each method's transaction code and argument order must match on both sides.
 */
public interface AndComLibAidl extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.landicorp.aidl.AndComLibAidl
{
/**
 * Sent as the interface token of every call and checked by enforceInterface, so client and service
 * must use the same string.
 */
private static final java.lang.String DESCRIPTOR = "com.landicorp.aidl.AndComLibAidl";
/** Construct the stub at attach it to the interface. */
public Stub()
{
// Registering the descriptor lets queryLocalInterface hand this object straight to callers in the
// same process.
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.landicorp.aidl.AndComLibAidl interface,
 * generating a proxy if needed.
 */
public static com.landicorp.aidl.AndComLibAidl asInterface(android.os.IBinder obj)
{
// A null binder gives null. A binder from this process is returned as is, with no marshalling. Any
// other binder is wrapped in a Proxy.
if ((obj==null)) {
return null;
}
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.landicorp.aidl.AndComLibAidl))) {
return ((com.landicorp.aidl.AndComLibAidl)iin);
}
return new com.landicorp.aidl.AndComLibAidl.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
/**
 * Runs for each incoming call. It reads the arguments in the order Proxy wrote them, calls the
 * implementation, and writes the no-exception marker before any result. Codes not listed fall
 * through to Binder's default handling.
 */
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// The framework's descriptor query is answered without a token check, since it carries no
// arguments.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_init:
{
data.enforceInterface(DESCRIPTOR);
this.init();
reply.writeNoException();
return true;
}
case TRANSACTION_enableBluetooth:
{
data.enforceInterface(DESCRIPTOR);
boolean _arg0;
// Booleans travel as ints: any non-zero value reads as true, and results are written back as 1 or
// 0.
_arg0 = (0!=data.readInt());
boolean _result = this.enableBluetooth(_arg0);
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_enableBluetoothAndWait:
{
data.enforceInterface(DESCRIPTOR);
boolean _arg0;
_arg0 = (0!=data.readInt());
boolean _result = this.enableBluetoothAndWait(_arg0);
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_setBluetoothEnabled:
{
data.enforceInterface(DESCRIPTOR);
boolean _arg0;
_arg0 = (0!=data.readInt());
this.setBluetoothEnabled(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_setParams:
{
data.enforceInterface(DESCRIPTOR);
int _arg0;
// pos is read before param, matching the order in which Proxy.setParams writes them.
_arg0 = data.readInt();
int _arg1;
_arg1 = data.readInt();
this.setParams(_arg0, _arg1);
reply.writeNoException();
return true;
}
case TRANSACTION_connectDevice:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
// readString gives null when the caller passed a null address.
_arg0 = data.readString();
boolean _result = this.connectDevice(_arg0);
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_disconnectDevice:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
this.disconnectDevice(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_removeDevice:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
boolean _result = this.removeDevice(_arg0);
reply.writeNoException();
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_setDiscoverable:
{
data.enforceInterface(DESCRIPTOR);
boolean _arg0;
_arg0 = (0!=data.readInt());
this.setDiscoverable(_arg0);
reply.writeNoException();
return true;
}
case TRANSACTION_startScan:
{
data.enforceInterface(DESCRIPTOR);
this.startScan();
reply.writeNoException();
return true;
}
case TRANSACTION_stopScan:
{
data.enforceInterface(DESCRIPTOR);
this.stopScan();
reply.writeNoException();
return true;
}
}
return super.onTransact(code, data, reply, flags);
}
/**
 * Client side of the interface. Each call obtains two Parcels and writes the token and arguments.
 * It then blocks in transact until the remote side replies, rethrows any remote exception through
 * readException, and reads the result. Both Parcels are recycled in finally, also when the call
 * fails.
 */
private static class Proxy implements com.landicorp.aidl.AndComLibAidl
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void init() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// Flags 0 makes the call synchronous, so the reply Parcel is filled when transact returns.
mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
// Throws here if the service's method threw, before any result is read.
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public boolean enableBluetooth(boolean enable) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(((enable)?(1):(0)));
mRemote.transact(Stub.TRANSACTION_enableBluetooth, _data, _reply, 0);
_reply.readException();
// The result is read after readException, matching the order in which onTransact writes the marker
// and the value.
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
// Reached only when no exception was thrown, so _result is always assigned here.
return _result;
}
@Override public boolean enableBluetoothAndWait(boolean enable) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(((enable)?(1):(0)));
mRemote.transact(Stub.TRANSACTION_enableBluetoothAndWait, _data, _reply, 0);
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public void setBluetoothEnabled(boolean enable) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(((enable)?(1):(0)));
mRemote.transact(Stub.TRANSACTION_setBluetoothEnabled, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void setParams(int pos, int param) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// This write order decides what onTransact reads as _arg0 and _arg1.
_data.writeInt(pos);
_data.writeInt(param);
mRemote.transact(Stub.TRANSACTION_setParams, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public boolean connectDevice(java.lang.String address) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(address);
mRemote.transact(Stub.TRANSACTION_connectDevice, _data, _reply, 0);
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public void disconnectDevice(java.lang.String address) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(address);
mRemote.transact(Stub.TRANSACTION_disconnectDevice, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public boolean removeDevice(java.lang.String address) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(address);
mRemote.transact(Stub.TRANSACTION_removeDevice, _data, _reply, 0);
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public void setDiscoverable(boolean enable) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(((enable)?(1):(0)));
mRemote.transact(Stub.TRANSACTION_setDiscoverable, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void startScan() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_startScan, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
@Override public void stopScan() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_stopScan, _data, _reply, 0);
_reply.readException();
}
finally {
_reply.recycle();
_data.recycle();
}
}
}
/**
 * Codes count up from FIRST_CALL_TRANSACTION in method order. Renumbering one side alone would
 * dispatch calls to the wrong method.
 */
static final int TRANSACTION_init = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_enableBluetooth = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_enableBluetoothAndWait = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_setBluetoothEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_setParams = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_connectDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
static final int TRANSACTION_disconnectDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
static final int TRANSACTION_removeDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
static final int TRANSACTION_setDiscoverable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
static final int TRANSACTION_startScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
static final int TRANSACTION_stopScan = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
}
/**
 * Every method can throw RemoteException when a cross-process call fails in transport.
 */
public void init() throws android.os.RemoteException;
public boolean enableBluetooth(boolean enable) throws android.os.RemoteException;
public boolean enableBluetoothAndWait(boolean enable) throws android.os.RemoteException;
public void setBluetoothEnabled(boolean enable) throws android.os.RemoteException;
public void setParams(int pos, int param) throws android.os.RemoteException;
public boolean connectDevice(java.lang.String address) throws android.os.RemoteException;
public void disconnectDevice(java.lang.String address) throws android.os.RemoteException;
public boolean removeDevice(java.lang.String address) throws android.os.RemoteException;
public void setDiscoverable(boolean enable) throws android.os.RemoteException;
public void startScan() throws android.os.RemoteException;
public void stopScan() throws android.os.RemoteException;
}
