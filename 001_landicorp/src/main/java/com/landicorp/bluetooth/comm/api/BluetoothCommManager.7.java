/*
 * Holds the state of a Bluetooth communication manager built on CommunicationManagerBase:
 * connection flag, callback, pairing values, send and receive byte buffers, and the fields of a
 * frame in order.
 */
package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({"DefaultLocale"})
public class BluetoothCommManager
  extends CommunicationManagerBase
{
  private boolean connected = false;
  private CommunicationCallBack callback = null;
  // Static, so this flag and connectedDevice are shared by every instance instead of being kept
  // per manager.
  private static boolean connectReceiverRegistered = false;
  // Both pairing values start at -1.
  private short needPair = -1;
  private short pairResult = -1;
  private static BluetoothDevice connectedDevice = null;
  private ArrayList<Byte> receiveBuffer = new ArrayList();
  private ArrayList<Byte> sendBuffer = new ArrayList();

  // Constants follow the frame's layout, with frame number and length each split into a high byte
  // followed by a low byte.
  private enum FrameField
  {
    STX,
    FRAMETYPE,
    FRAMENUMBER_HI,
    FRAMENUMBER_LO,
    FRAMELENGTH_HI,
    FRAMELENGTH_LO,
    FRAMEDATA,
    FRAMELRC,
    FRAMEETX
  }
}
