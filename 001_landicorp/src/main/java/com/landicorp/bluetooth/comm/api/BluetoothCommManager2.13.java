package com.landicorp.bluetooth.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.bluetooth.BluetoothDownloader;
import com.landicorp.bluetooth.LogUtil2;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

public class BluetoothCommManager2 extends CommunicationManagerBase {
    private static final String TAG = "BluetoothCommManager_noAck";
    private Lock connectLock = null;
    private boolean connected2 = false;
    private boolean closing = false;
    private boolean lrcError = false;
    private boolean aborted = false;
    /**
     * Static, so every instance posts frames to the same handler.
     */
    private static Handler callbackHandler = null;
    private BluetoothSocket socket;
    private BluetoothDownloader downloader = null;
    private DownloadCallback downloadCallback = null;
    private boolean downloading = false;
    private FrameState frameState = FrameState.STX;
    private ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    private ArrayList<Byte> sendBuffer = new ArrayList<Byte>();
    private CommPacket frameParser = null;
    private byte checksum = 0;
    /**
     * Lock for the frame parser fields; the connection fields use connectLock instead.
     */
    private Object frameLock = new Object();
    private boolean userAborted = false;
    public static final int ERROR_TIMEOUT = -3;
    public static final int ERROR_INTERNAL = -12;
    public static final int ERROR_NOT_CONNECTED = -14;
    private static short connectedMethod = -1;
    private static short defaultParamBaud = -1;
    private static short testSleepTime = -1;
    private boolean bluetoothEnabled = false;
    private BluetoothAdapter defaultAdapter = null;
    private short frameLength = 0;
    private int frameNumber = 0;
    private CalibrateParamCallback calibrateCallback = null;
    private String calibrateMessage = null;
    private double calibrateProgressDone = 0.0D;
    private double calibrateProgressTotal = 0.0D;
    private BluetoothCommParam calibrateParam = null;
    private boolean calibrating = false;
    private boolean calibrateStopped = false;

    @Override
    public void stopCalibrate() {
        // Only sets a flag. calibrateCommParameter checks it at the start of each attempt, so the
        // running attempt (sleep plus open) finishes first.
        BluetoothLogger.warn("BluetoothCommManager_noAck", "stopCalibrate()");
        this.calibrateStopped = true;
    }

    @Override
    public boolean calibrateCommParameter(final String identifiers, CalibrateParamCallback cb) {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter begin!!");
        // The callback threads read this field when they run, not when they are created.
        this.calibrateCallback = cb;

        int result = -100;
        double progressDone = 0.0D;
        double progressTotal = 0.0D;
        int i;

        if (identifiers == null) {
            if (cb != null) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--identifiers==null");
                this.calibrateMessage = "identifiers==null";
                // Captured in a final local so each callback thread reports the text of its own
                // step.
                final String message = this.calibrateMessage;
                (new Thread() {
                    public void run() {
                        BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                        BluetoothCommManager2.this.calibrateCallback.onComplete(-1, null);
                    }
                }).start();
            }

            this.calibrating = false;
            return false;
        } else if (this.calibrating) {
            if (cb != null) {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--is Calibrating now, can't calibrate again!");
                this.calibrateMessage = "is Calibrating now, can't calibrate again!";
                final String message = this.calibrateMessage;
                (new Thread() {
                    public void run() {
                        BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                        BluetoothCommManager2.this.calibrateCallback.onComplete(-2, null);
                    }
                }).start();
            }

            return false;
        } else {
            this.calibrating = true;
            this.calibrateStopped = false;

            // progressTotal = 0+1+...+12 = 78.
            for (i = 0; i <= 12; ++i) {
                progressTotal += (double) i;
            }

            for (i = 0; i <= 12; ++i) {
                if (this.calibrateStopped) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--exit beacuse stopCalibrate()");
                    if (cb != null) {
                        this.calibrateMessage = "stopCalibrate successful";
                        final String message = this.calibrateMessage;
                        (new Thread() {
                            public void run() {
                                BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                                BluetoothCommManager2.this.calibrateCallback.onComplete(-4, null);
                            }
                        }).start();
                    }

                    this.calibrating = false;
                    return false;
                }

                this.calibrateParam = new BluetoothCommParam((short) i);
                BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--try use PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber());
                // Progress is the sum of the indexes tried so far over 78. Example: after index 3
                // it is 6/78, about 7.7%; index 0 reports 0%.
                progressDone += (double) i;
                if (cb != null) {
                    if (i == 0) {
                        this.calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";
                    } else {
                        this.calibrateMessage = "try use PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " to open";
                    }

                    this.calibrateProgressDone = progressDone;
                    this.calibrateProgressTotal = progressTotal;
                    final String message = this.calibrateMessage;
                    (new Thread() {
                        public void run() {
                            BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                            BluetoothCommManager2.this.calibrateCallback.onProgress(BluetoothCommManager2.this.calibrateProgressDone * 100.0D / BluetoothCommManager2.this.calibrateProgressTotal);
                        }
                    }).start();
                }

                // Each attempt starts from a closed link so the previous attempt's socket is not
                // reused.
                this.closeResource();
                // getRemoteDevice throws IllegalArgumentException when the address is malformed.
                BluetoothDevice remoteDev = this.defaultAdapter.getRemoteDevice(identifiers);
                if (remoteDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                    try {
                        // Removing an existing bond makes every attempt pair again; failure here
                        // is only logged and the attempt still goes ahead.
                        boolean ret = BluetoothReflector.removeBond(remoteDev.getClass(), remoteDev);
                        if (!ret) {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel pair failed");
                        } else {
                            BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel pair Success");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "cancel pair Exception");
                    }
                } else {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "not paired");
                }

                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 0 means the open succeeded; any other value moves on to the next parameter
                // number.
                result = this.open(identifiers, this.calibrateParam);
                if (result == 0) {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is ok");
                    // The link is closed even on success; the caller opens again with the
                    // parameter it receives.
                    this.closeResource();
                    if (cb != null) {
                        if (i == 0) {
                            // For index 0, the reported parameter is built from the static default
                            // fields, not from parameter number 0.
                            this.calibrateParam = new BluetoothCommParam(connectedMethod, testSleepTime, defaultParamBaud);
                            this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";
                        } else {
                            this.calibrateMessage = "PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is ok";
                        }

                        final String message = this.calibrateMessage;
                        (new Thread() {
                            public void run() {
                                BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                                BluetoothCommManager2.this.calibrateCallback.onProgress(100.0D);
                                CommParameter param = new CommParameter(BluetoothCommManager2.this.calibrateParam, CommParameter.CommParamType.TYPE_BLUETOOTH);
                                BluetoothCommManager2.this.calibrateCallback.onComplete(0, param);
                            }
                        }).start();
                        this.calibrating = false;
                        return true;
                    } else {
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--cpcb=null,return directly");
                        this.calibrating = false;
                        return true;
                    }
                } else {
                    BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is failed");
                    if (cb != null) {
                        if (i == 0) {
                            this.calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
                        } else {
                            this.calibrateMessage = "PARAMETER_NUMBER_" + this.calibrateParam.getBluetoothParamNumber() + " is failed";
                        }

                        final String message = this.calibrateMessage;
                        (new Thread() {
                            public void run() {
                                BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                            }
                        }).start();
                    }
                }
            }

            BluetoothLogger.warn("BluetoothCommManager_noAck", "calibrateCommParameter--sorry...all para is failed,");
            if (cb != null) {
                this.calibrateMessage = "all PARAMETER_NUMBER failed";
                final String message = this.calibrateMessage;
                (new Thread() {
                    public void run() {
                        BluetoothCommManager2.this.calibrateCallback.onInformation(message);
                        BluetoothCommManager2.this.calibrateCallback.onComplete(-3, null);
                    }
                }).start();
            }

            this.calibrating = false;
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Reports connected2 only.
        return this.connected2;
    }

    @Override
    public void breakOpenProcess() {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "breakOpenProcess");
        // Only sets the flag; nothing is interrupted here.
        this.userAborted = true;
    }

    @Override
    public int openDevice(String identifier, CommParameter param) {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "openDevice(identifier, param) begin!");
        // param must not be null; its Bluetooth part is passed on.
        return this.open(identifier, param.getBluetoothCommParam());
    }

    @Override
    public int openDevice(String identifier, CommParameter param, CommunicationCallBack cb, CommunicationMode mode) {
        BluetoothLogger.warn("BluetoothCommManager_noAck", "openDevice(identifier,param, cb, mode) begin!");
        return this.openDevice2(identifier, param.getBluetoothCommParam(), cb, mode);
    }

    @Override
    public void downLoad(String identifier, DownloadCallback cb) {
        this.downloadCallback = cb;
        int ret;
        if (!this.connected2) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-1-: Device is not open");
            (new Thread() {
                public void run() {
                    // The field is read when the thread runs, so a later call can replace the
                    // callback first.
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-6);
                    }

                }
            }).start();
        } else if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-2-: is downloading state,you cann't download again");
            (new Thread() {
                public void run() {
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-7);
                    }

                }
            }).start();
        } else {
            this.downloading = true;
            this.downloader = new BluetoothDownloader(this.socket, identifier);
            // The return code is only logged here; cb goes to the downloader itself.
            ret = this.downloader.downloadFile(identifier, cb);
            if (ret != 0) {
                LogUtil2.error("BluetoothCommManager_noAck", "acme_download.downLoad failed,ret=" + ret);
                switch (ret) {
                    case -8:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                        break;
                    case -7:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "it is downloading currently, it can not download now.");
                        break;
                    case -5:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file transmit error");
                        break;
                    case -4:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Failed to operate the file");
                        break;
                    case -3:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file path error");
                        break;
                    case -2:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "handshark error");
                        break;
                    case -1:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unsurpported file error");
                        break;
                    default:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                }
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tmsSend successful");
            }

            // On success and on failure alike, the link is closed and the downloader released, so
            // the device must be reopened after every download.
            setFastClose(true);
            // closeResource runs before endDownload.
            this.closeResource();
            this.downloader.endDownload();
            this.downloading = false;
            this.downloader = null;
        }
    }

    @Override
    public void downLoad(String identifier, DownloadCallback cb, String config) {
        this.downloadCallback = cb;
        int ret;

        if (!this.connected2) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-1-: Device is not open");
            (new Thread() {
                public void run() {
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-6);
                    }

                }
            }).start();
        } else if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager_noAck", "downLoad-2-: is downloading state,you cann't download again");
            (new Thread() {
                public void run() {
                    if (BluetoothCommManager2.this.downloadCallback != null) {
                        BluetoothCommManager2.this.downloadCallback.onDownloadError(-7);
                    }

                }
            }).start();
        } else {
            this.downloading = true;
            this.downloader = new BluetoothDownloader(this.socket, identifier);
            ret = this.downloader.downloadWithConfig(identifier, cb, config);
            if (ret != 0) {
                LogUtil2.error("BluetoothCommManager_noAck", "acme_download.downLoad failed,ret=" + ret);
                switch (ret) {
                    case -8:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                        break;
                    case -7:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "it is downloading currently, it can not download now.");
                        break;
                    case -5:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file transmit error");
                        break;
                    case -4:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "Failed to operate the file");
                        break;
                    case -3:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "file path error");
                        break;
                    case -2:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "handshark error");
                        break;
                    case -1:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unsurpported file error");
                        break;
                    default:
                        BluetoothLogger.warn("BluetoothCommManager_noAck", "unknown error");
                }
            } else {
                BluetoothLogger.warn("BluetoothCommManager_noAck", "tmsSend successful");
            }

            // As in the other downLoad, the link is closed after every transfer.
            setFastClose(true);
            this.closeResource();
            this.downloader.endDownload();
            this.downloading = false;
            this.downloader = null;
        }
    }

    @Override
    public void newDownload(String identifier, DownloadCallback cb) {

    }

    @Override
    public void cancelDownload() {

    }

    // Feeds raw bytes into the frame parser: STX, type, number, length, data, LRC, ETX.
    public void unpackBluetoothFrame(byte[] packetData, int packetLength) throws FrameException {
        // frameLock covers frameBuffer, sendBuffer, frameState, checksum and frameParser, so two
        // reader calls cannot interleave bytes of one frame.
        synchronized (this.frameLock) {
            for (int i = 0; i < packetLength; ++i) {
                this.frameBuffer.add(Byte.valueOf(packetData[i]));
            }

            BluetoothLogger.warn(TAG, "UnPackBluetoothFrame, rawDataList.size=" + this.frameBuffer.size() + ",curUnpackState=" + this.frameState);

            // Each pass handles at most one byte, except in FRAMEDATA once all data is read, where
            // it only switches state. The loop exits when input runs out, even mid-frame.
            while (this.frameBuffer.size() != 0) {
                switch (this.frameState) {
                    case STX:
                        BluetoothLogger.warn(TAG, "STX");
                        // The start byte (2) is not part of the checksum.
                        if (this.frameBuffer.get(0) != 2) {
                            BluetoothLogger.warn(TAG, "STX is wrong!");
                            FrameException stx = new FrameException("STX is wrong!");
                            stx.setErrorCode(-1);
                            throw stx;
                        }

                        this.frameParser.setStx(this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMETYPE;
                        break;
                    case FRAMETYPE:
                        BluetoothLogger.warn(TAG, "FRAMETYPE");
                        BluetoothLogger.warn(TAG, "FRAMETYPE=" + this.frameBuffer.get(0));
                        // Only these seven frame type values are accepted; any other byte ends
                        // parsing with error -3.
                        if (this.frameBuffer.get(0) != 80 && this.frameBuffer.get(0) != 83 && this.frameBuffer.get(0) != 65
                                && this.frameBuffer.get(0) != 78 && this.frameBuffer.get(0) != 77 && this.frameBuffer.get(0) != 68
                                && this.frameBuffer.get(0) != 67) {
                            BluetoothLogger.warn(TAG, "FrameType is wrong!");
                            FrameException FrameType = new FrameException("FrameType is wrong!");
                            FrameType.setErrorCode(-3);
                            throw FrameType;
                        }

                        // The checksum is the XOR of type, both number bytes, both length bytes
                        // and every data byte. Example: type 0x50, number 0x00 0x01, length 0x00
                        // 0x01, data 0x10 gives 0x50^0x01^0x01^0x10 = 0x40.
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameParser.setFrameType(this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMENUMBER_HI;
                        break;
                    case FRAMENUMBER_HI:
                        BluetoothLogger.warn(TAG, "FRAMENUMBER_HI,FRAMENUMBER_HI=" + (this.frameBuffer.get(0) & 255));
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameNumber = 0;
                        // byteValue() is sign-extended, so the 0xff00 mask keeps only the shifted
                        // high byte. Example: 0x81 becomes 0xFFFF8100, masked to 0x8100.
                        this.frameNumber = this.frameBuffer.get(0).byteValue() << 8 & 0xff00;
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        BluetoothLogger.warn(TAG, "FRAMENUMBER_LO,FRAMENUMBER_LO=" + (this.frameBuffer.get(0) & 255));
                        // Masking with 255 stops a negative low byte from setting the upper bits.
                        // Example: high 0x01, low 0xF4 gives 500.
                        this.frameNumber |= this.frameBuffer.get(0) & 255;
                        BluetoothLogger.warn(TAG, "RcvFrameNumber=" + this.frameNumber);
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameParser.setFrameNumber(this.frameNumber);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMELENGTH_HI;
                        break;
                    case FRAMELENGTH_HI:
                        BluetoothLogger.warn(TAG, "FRAMELENGTH_HI");
                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameLength = 0;
                        // A high byte of 0x80 or more makes the short negative, so lengths of
                        // 0x8000 and above are rejected at the length check.
                        this.frameLength = (short) ((short) this.frameBuffer.get(0) << 8);
                        this.frameBuffer.remove(0);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMELENGTH_LO;
                        break;
                    case FRAMELENGTH_LO:
                        BluetoothLogger.warn(TAG, "FRAMELENGTH_LO");
                        // The low byte is masked to 0..255 before the OR. Example: high 0x01, low
                        // 0x2C gives 300.
                        this.frameLength = (short) (this.frameLength | '\uffff' & (short) (this.frameBuffer.get(0) & 255));
                        BluetoothLogger.warn(TAG, "frameLength=" + this.frameLength);
                        // A short never exceeds 32767, so in practice this rejects only the
                        // negative lengths described above, with error -2.
                        if (this.frameLength < 0 || this.frameLength > 65534) {
                            BluetoothLogger.warn(TAG, "FrameLength is wrong!");
                            FrameException fraLne = new FrameException("FrameLength is wrong!");
                            fraLne.setErrorCode(-2);
                            throw fraLne;
                        }

                        this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        this.frameParser.setDataLength(this.frameLength);
                        this.frameState = BluetoothCommManager2.FrameState.FRAMEDATA;
                        break;
                    case FRAMEDATA:
                        // sendBuffer collects the payload one byte per pass. A zero length skips
                        // straight to the LRC state without consuming anything.
                        if (this.sendBuffer.size() < this.frameParser.getDataLength()) {
                            this.checksum = (byte) (this.checksum ^ this.frameBuffer.get(0));
                            this.sendBuffer.add(this.frameBuffer.get(0));
                            this.frameBuffer.remove(0);
                        }

                        if (this.sendBuffer.size() == this.frameParser.getDataLength()) {
                            BluetoothLogger.warn(TAG, "FRAMEDATA--read all data=" + this.sendBuffer.size());
                            this.frameParser.setData(this.sendBuffer);
                            this.frameState = BluetoothCommManager2.FrameState.FRAMELRC;
                        }
                        break;
                    case FRAMELRC:
                        BluetoothLogger.warn(TAG, "FRAMELRC");
                        byte calcLRC = this.frameBuffer.get(0);
                        this.frameBuffer.remove(0);
                        BluetoothLogger.warn(TAG, " calcLRC:" + (this.checksum & 255) + " compareLRC:" + (calcLRC & 255));
                        // A mismatch throws error -4. The checksum is reset to 0 only on a match.
                        if (this.checksum != calcLRC) {
                            FrameException lrc = new FrameException("FrameLRC is wrong! calcLRC:" + (this.checksum & 255) + " compareLRC:" + (calcLRC & 255));
                            // lrcError is written under connectLock, the lock the other users of
                            // the connection state take.
                            this.connectLock.lock();
                            this.lrcError = true;
                            this.connectLock.unlock();
                            lrc.setErrorCode(-4);
                            throw lrc;
                        }

                        this.frameParser.setLrc(calcLRC);
                        this.checksum = 0;
                        this.frameState = BluetoothCommManager2.FrameState.FRAMEETX;
                        break;
                    case FRAMEETX:
                        BluetoothLogger.warn(TAG, "FRAMEETX");
                        // The end byte (3) is checked after the LRC and is not part of the
                        // checksum.
                        if (this.frameBuffer.get(0) != 3) {
                            BluetoothLogger.warn(TAG, "ETX is wrong!");
                            FrameException etx = new FrameException("ETX is wrong!");
                            etx.setErrorCode(-5);
                            throw etx;
                        }

                        this.frameParser.setEtx(this.frameBuffer.get(0));
                        this.frameBuffer.remove(0);
                        BluetoothLogger.warn(TAG, "rawDataList size=" + this.frameBuffer.size());
                        // The payload is copied because sendBuffer is cleared below and reused for
                        // the next frame.
                        ArrayList<Byte> tmpData = new ArrayList();

                        for (int i = 0; i < this.sendBuffer.size(); ++i) {
                            tmpData.add(this.sendBuffer.get(i));
                        }

                        CommFrame frame = new CommFrame(this.frameParser.getFrameType(), tmpData);
                        frame.setFrameNumber(this.frameParser.getFrameNumber());
                        this.sendBuffer.clear();
                        this.frameState = BluetoothCommManager2.FrameState.STX;
                        // A new CommPacket per frame keeps the posted frame's fields from being
                        // overwritten by the next one.
                        this.frameParser = new CommPacket();
                        // The frame-count check and the post happen under connectLock. With no
                        // callbackHandler the frame is parsed and dropped.
                        this.connectLock.lock();
                        if (callbackHandler != null) {
                            // When getFrameNum() is 2, the connect state is set to 4 and aborted
                            // is raised before the frame is posted.
                            if (this.getFrameNum() == 2) {
                                this.setConnectState(4);
                                this.aborted = true;
                            }

                            BluetoothLogger.warn(TAG, "UnPackBluetoothFrame-send data handle event");
                            Message msg = callbackHandler.obtainMessage();
                            // The handler receives arg1 0 and the CommFrame as obj.
                            msg.arg1 = 0;
                            msg.obj = frame;
                            msg.sendToTarget();
                        }

                        this.connectLock.unlock();
                        break;
                    default:
                }
            }

        }
    }

    /**
     * Constants follow the wire order of a frame; each case sets the next one.
     */
    private enum FrameState {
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

    private enum ConnectState {
        NOTSTART,
        START,
        FINISHED
    }

    /**
     * Runs on the Timer thread, not the main looper.
     */
    private class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            BluetoothLogger.error("BluetoothCommManager_noAck", "ScanTimeoutTask--run()");
            BluetoothCommManager2.this.stopDiscovery3();
        }
    }

    // Fetches the default adapter on message 1 and wakes the thread waiting on handlerLock.
    private class AdapterHandler extends Handler {
        public AdapterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            synchronized (BluetoothCommManager2.this.handlerLock) {
                if (message.what == 1) {
                    BluetoothCommManager2.this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothCommManager2.this.handlerLock.notify();
                }
            }
        }
    }
}
