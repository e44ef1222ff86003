package com.landicorp.bluetooth.comm.api;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.os.Message;
import com.landicorp.common.LogPrefix;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * API for operate on Bluetooth interface communication.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {


    private Lock mainLock = null;
    private boolean connected = false;


    private boolean connecting = false;

    private long ackTimeout = 1000;
    private long dataTimeout = 5000;

    private CommunicationCallBack callback = null;
    private ConditionVariable closeSignal = null;
    private CommFrame deviceParams = null;

    private Timer ackTimer = null;
    private Timer connectTimer = null;

    private long lastActivityTime = 0;
    private int commMode = -1;
    private boolean bondInProgress = false;
    private int retryCount2 = 0;
    public static final int STATE_CONNECTED2 = 2;//connect


    //command need receive ack
    public static final int ERROR_ACK_TIMEOUT = -11;//no receive ack
    public static final int ERROR_DATA_TIMEOUT = -12; //receive ack,but no data
    public static final int DEVICE_STATUS_9 = 9;//receive data is error

    private boolean downloadIdle = true;

    private enum FrameField {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO,
        FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    ;

    private List<Byte> downloadBuffer = new ArrayList<Byte>();
    private ConditionVariable downloadCondition = null;

    private byte[] receiveBuffer2 = new byte[512];

    private int downloadOffset = 0;
    private boolean downloading = false;
    private boolean downloadAborted = false;

    private enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    ;

    private DownloadState downloadState = DownloadState.DOWNLOAD_START;

    private enum ConnectState {
        NOTSTART, START, FINISHED
    }

    /**
     * Sends the 5-byte suspend request FF FF FF FF 'S' and waits up to 10 s for the reply. Returns
     * 0 only when the reply starts with 0x06 'S'. Every other outcome returns -1.
     */
    private int suspendDownload() {
        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "download suspend");
        byte[] data = new byte[20];

        data[0] = -1;
        data[1] = -1;
        data[2] = -1;
        data[3] = -1;
        data[4] = (byte) 'S';

        downloadBuffer.clear();

        for (int i = 0; i < 5; i++) {
            downloadBuffer.add(Byte.valueOf(data[i]));
        }

        // The receive buffer is zeroed before sending, so bytes left from an earlier reply cannot
        // pass the 0x06 'S' check.
        downloadOffset = 0;
        for (int i = 0; i < receiveBuffer2.length; i++) {
            receiveBuffer2[i] = 0;
        }

        downloadAborted = false;
        downloadIdle = true;
        if (exchangeData3(this.downloadBuffer, 10000L) < 0) {
            BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downloadSendData failed");
            downloadBuffer.clear();

            downloading = false;
            downloadAborted = false;
            downloadOffset = 0;
            downloadIdle = true;

            downloadState = DownloadState.DOWNLOAD_END;
            return -1;
        }

        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition block");

        // Returns after 10 s even if the condition was never opened. The result then depends only
        // on whatever downloadState holds.
        downloadCondition.block(10000L);

        // Re-arm the condition so the next wait blocks again.
        downloadCondition.close();

        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownLoadCondition close");

        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "mDownloadState=" + downloadState);

        switch (downloadState) {
            case DOWNLOAD_TIMEOUT:
                BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_TIMEOUT");

                downloadBuffer.clear();

                downloading = false;
                downloadAborted = false;
                downloadOffset = 0;
                downloadIdle = true;

                downloadState = DownloadState.DOWNLOAD_END;
                return -1;
            case DOWNLOAD_ERROR:
                BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "DOWNLOAD_ERROR");

                downloadBuffer.clear();

                downloading = false;
                downloadAborted = false;
                downloadOffset = 0;
                downloadIdle = true;

                downloadState = DownloadState.DOWNLOAD_END;
                return -1;

            case DOWNLOAD_RECEIVE:
                // This failure returns without the reset done in the other failure branches, so
                // the download fields keep their current values.
                if ((this.receiveBuffer2[0] != 6) || (this.receiveBuffer2[1] != 'S')) {
                    BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");

                    return -1;
                }
                return 0;
            default:
                BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "default--DOWNLOAD_ERROR");

                downloadBuffer.clear();

                downloading = false;
                downloadAborted = false;
                downloadOffset = 0;
                downloadIdle = true;

                downloadState = DownloadState.DOWNLOAD_END;
                return -1;
        }
    }


    /**
     * Reads a whole file in one read call. Returns a one-byte array holding 1 if the file is not
     * found, or 2 on any I/O error or a short read. An empty file yields an empty array.
     */
    private byte[] readFileBytes(String path) {
        BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "filePath=" + path);

        byte[] buffer = null;
        int numRead = 0;
        int size = -1;
        FileInputStream is;
        try {
            is = new FileInputStream(path);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad FileNotFoundException--1");
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }

        try {
            size = is.available();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLogger.warn("BluetoothCommManager", LogPrefix.get() + "downLoad IOException--1");
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        buffer = new byte[size];
        try {
            numRead = is.read(buffer);
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.read failed--IOException--");
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        // A single read must return the full size; a partial read counts as an error rather than
        // being retried.
        if (numRead != size) {
            BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "file size!=readLen,size=" + size + ",readLen="
                    + numRead);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            BluetoothLogger.error("BluetoothCommManager", LogPrefix.get() + "is.close() failed--IOException--");

            buffer = new byte[1];
            buffer[0] = 2;
            return buffer;
        }

        return buffer;
    }


    /**
     * Rebuilds a package image keeping only the sub-files whose name matches config. Layout used
     * here: a 128-byte header with the sub-file count at bytes 18-19 (little-endian) and a CRC16
     * at 16-17, then one 32-byte table entry per sub-file from offset 128, then the file data.
     * Failure is returned as a one-byte array holding 1.
     */
    private byte[] buildDownloadData(byte[] buffer, String config) {
        int result = 0;
        int readLen = 0;
        int singleFileLen = 0;

        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "config=" + config);

        byte[] cmdBuffer = buffer;

        readLen = buffer.length;

        byte[] newBuf = null;

        // Sub-file count is little-endian in bytes 18-19. Example: 0x03, 0x00 gives 3.
        int subFileNum = buffer[18] & 0xFF & 0xFF | (buffer[19] & 0xFF & 0xFF) << 8;
        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "readLen=" + readLen + ",fileNum2=" + subFileNum);


        int newBufLen = 0;

        buffer = new byte[readLen];
        newBuf = new byte[readLen];
        int totalFileLen = 0;
        int subFileHeadAddr = 0;
        String strFileName = "";
        String strcfg;
        int strSize = 0;
        System.arraycopy(cmdBuffer, 0, newBuf, newBufLen, 128);
        newBufLen += 128;
        if (config.contains("H1S1")) {
            strcfg = "H1S1";
            strSize = strcfg.length();
        } else if (config.contains("H2S2")) {
            strcfg = "H2S2";
            strSize = strcfg.length();
        } else if (config.contains("H3S3")) {
            if (config.length() < 7) {
                BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "the parameter config is illegal--config.length()<7");
                buffer = new byte[1];
                buffer[0] = 1;
                return buffer;
            }
            // Characters from index 5 on form the name to match. Example: "H3S3_AB" gives "AB",
            // padded to "AB ". Exactly 3 name bytes are read, so a suffix longer than 3 characters
            // can never match.
            strcfg = config.substring(5);
            if (strcfg.length() < 3) {
                strcfg += " ";
            }
            strSize = 3;
        } else {
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "the parameter config is illegal");
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }

        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "strcfg=" + strcfg);
        byte[] strFileBuffer = new byte[strSize];

        int bylen = 0;


        for (int i = 0; i < subFileNum; i++) {
            subFileHeadAddr = 128 + i * 32;
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "subFileHead=" + subFileHeadAddr);

            // Entry bytes 0-3 hold the sub-file's absolute address in the input, little-endian.
            bylen = cmdBuffer[(subFileHeadAddr + 3)] & 0xFF & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 2)] & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 1)] & 0xFF;
            int addr = (bylen << 8 | cmdBuffer[subFileHeadAddr] & 0xFF);
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "addr=" + addr);

            // Entry bytes 4-7 hold the sub-file's length, little-endian.
            bylen = cmdBuffer[(subFileHeadAddr + 7)] & 0xFF & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 6)] & 0xFF;
            bylen = bylen << 8 | cmdBuffer[(subFileHeadAddr + 5)] & 0xFF;
            singleFileLen = (bylen << 8 | cmdBuffer[(subFileHeadAddr + 4)] & 0xFF);
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "singleFileLen=" + singleFileLen);
            // Only a config exactly equal to "H1S1" or "H2S2" reads the name at addr+5. Any other
            // config, including one that merely contains those tokens, reads it at addr+48.
            if ((config.compareTo("H1S1") == 0) || (config.compareTo("H2S2") == 0)) {
                System.arraycopy(cmdBuffer, addr + 5, strFileBuffer, 0, strSize);
            } else {
                System.arraycopy(cmdBuffer, addr + 48, strFileBuffer, 0, strSize);
            }
            try {
                strFileName = new String(strFileBuffer, new String("UTF-8"));
                BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "strFileName="
                        + strFileName + ".");
                if (strFileName.compareTo(strcfg) == 0) {
                    // Kept entries are packed from offset 128 in match order, because newBufLen
                    // starts at 128 and advances exactly 32 per match.
                    System.arraycopy(cmdBuffer, subFileHeadAddr, newBuf, newBufLen, 32);
                    // Overwrite the entry's first 4 bytes (its address) with this file's offset in
                    // the concatenated data, little-endian. The remaining 28 bytes of the copied
                    // entry stay as they are.
                    for (int hex = 0; hex < 4; hex++) {
                        newBuf[newBufLen] = ((byte) (totalFileLen >> hex * 8 & 0xFF));
                        newBufLen++;
                    }
                    newBufLen += 28;
                    System.arraycopy(cmdBuffer, addr, buffer, totalFileLen, singleFileLen);
                    totalFileLen += singleFileLen;
                    result++;
                }
            } catch (UnsupportedEncodingException e1) {
                BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "get hardconfig UnsupportedEncodingException");
                e1.printStackTrace();
            }
        }

        // A config that matches no sub-file is reported the same way as an illegal config.
        if (result < 1) {
            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "not find bin files");
            buffer = new byte[1];
            buffer[0] = 1;
            return buffer;
        }

        newBuf[18] = ((byte) (result & 0xFF));
        newBuf[19] = ((byte) (result >> 8 & 0xFF));
        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "subFileNum=" + result + ",newFileData[18]="
                + newBuf[18] + ",newFileData[19]=" + newBuf[19]);

        System.arraycopy(buffer, 0, newBuf, newBufLen, totalFileLen);
        newBufLen += totalFileLen;
        BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "subFilesLen=" + totalFileLen);

        for (int j = 0; j < result; j++) {
            subFileHeadAddr = 128 + j * 32;

            bylen = newBuf[(subFileHeadAddr + 3)] & 0xFF & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 2)] & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 1)] & 0xFF;
            int addr = (bylen << 8 | newBuf[subFileHeadAddr] & 0xFF);

            bylen = newBuf[(subFileHeadAddr + 7)] & 0xFF & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 6)] & 0xFF;
            bylen = bylen << 8 | newBuf[(subFileHeadAddr + 5)] & 0xFF;
            int singleLen = (bylen << 8 | newBuf[(subFileHeadAddr + 4)] & 0xFF);

            // Offsets stored so far are relative to the start of the kept data. Here they are
            // rebased past the header and the shrunken table. Example: two kept files of 100 and
            // 200 bytes have relative offsets 0 and 100; the table ends at 128 + 2*32 = 192, so
            // they become 192 and 292.
            int addeNew = addr + 128 + (result * 32);

            BluetoothLogger.debug("BluetoothCommManager", LogPrefix.get() + "addr=" + addeNew + ",subfileLen=" + singleLen);

            newBuf[(subFileHeadAddr + 3)] = ((byte) (addeNew >> 24 & 0xFF));
            newBuf[(subFileHeadAddr + 2)] = ((byte) (addeNew >> 16 & 0xFF));
            newBuf[(subFileHeadAddr + 1)] = ((byte) (addeNew >> 8 & 0xFF));
            newBuf[subFileHeadAddr] = ((byte) (addeNew & 0xFF));
        }

        // The CRC covers bytes 18 to the end, so it must be computed after the count and address
        // rewrites, which fall inside that range.
        byte[] realFileBuf = new byte[newBufLen - 18];

        System.arraycopy(newBuf, 18, realFileBuf, 0, newBufLen - 18);

        Crc16Calculator crc = new Crc16Calculator();
        short crc16 = crc.crc16(realFileBuf);

        // CRC16 is stored little-endian in header bytes 16-17, just before the region it covers.
        newBuf[16] = ((byte) (crc16 & 0xFF));
        newBuf[17] = ((byte) (crc16 >> 8 & 0xFF));

        byte[] fileBuffer = new byte[newBufLen];
        System.arraycopy(newBuf, 0, fileBuffer, 0, newBufLen);

        return fileBuffer;
    }

    private class WaitAckTimeoutTask
            extends TimerTask {

        public void run() {
            checkAckTimeout();
        }

        /**
         * Runs on the Timer thread. The event is posted only if the step is still 3 or 5 when the
         * timer fires, so a step change before expiry suppresses it.
         */
        public void checkAckTimeout() {
            BluetoothCommManager.this.mainLock.lock();
            BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask--DeviceState=" + BluetoothCommManager.this.getCurrentStep());
            if ((BluetoothCommManager.this.getCurrentStep() == 3) || (BluetoothCommManager.this.getCurrentStep() == 5)) {
                if (BluetoothCommManager.eventHandler != null) {
                    BluetoothLogger.warn("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
                    Message msg = BluetoothCommManager.eventHandler.obtainMessage();
                    msg.arg1 = 5;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
            BluetoothCommManager.this.mainLock.unlock();
        }
    }

    private class WaitDataTimeoutTask
            extends TimerTask {

        public void run() {
            checkDataTimeout();
        }

        /**
         * Posts event 14 whenever a handler exists, with no step check. The check is serialized on
         * dataTimeoutMonitor and then on mainLock.
         */
        public void checkDataTimeout() {
            synchronized (dataTimeoutMonitor) {
                mainLock.lock();

                if (eventHandler != null) {
                    BluetoothLogger.warn("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                    Message msg = eventHandler.obtainMessage();

                    msg.arg1 = 14;
                    msg.obj = null;
                    msg.sendToTarget();
                }

                mainLock.unlock();
            }
        }
    }

    /**
     * Starts one request/response exchange and blocks until closeSignal is opened elsewhere.
     * Returns -2 if not connected, -3 while downloading, -1 if an exchange is already running,
     * otherwise 0 once released. The outcome itself is delivered through the callback.
     */
    @Override
    public int exchangeData(List<Byte> data, long timeOutMS, CommunicationCallBack callback) {
        this.mainLock.lock();
        BluetoothLogger.error("BluetoothCommManager", "exchange timeout:" + timeOutMS);
        if (!this.connected) {
            BluetoothLogger.error("BluetoothCommManager", "exhangeData Device is not open");
            this.mainLock.unlock();
            return -2;
        }

        if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
            this.mainLock.unlock();
            return -3;
        }

        if (this.connecting) {
            BluetoothLogger.error("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            this.mainLock.unlock();
            return -1;
        }
        // The connecting flag set below admits only one exchange at a time. It is checked above
        // under mainLock.
        this.bondInProgress = true;
        this.lastActivityTime = System.currentTimeMillis();
        this.callback = callback;

        BluetoothLogger.warn("BluetoothCommManager", "Enter Sending!");
        this.connecting = true;
        setCurrentStep(3);
        byte[] tempBuffer = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            tempBuffer[i] = ((byte) data.get(i).byteValue());
        }
        // 2000 ms plus 1000 ms per full 3072 bytes of payload. Example: 7000 bytes gives 7000/3072
        // = 2, so 4000 ms.
        ackTimeout = (1000 * (data.size() / 3072) + 2000);
        BluetoothLogger.warn("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
        // Cancel any pending ack timer so only one ack timeout can fire per exchange.
        if (this.ackTimer != null) {
            this.ackTimer.cancel();
            this.ackTimer = null;
        }
        this.ackTimer = new Timer();
        this.ackTimer.schedule(new BluetoothCommManager.WaitAckTimeoutTask(), this.ackTimeout);
        // The data timeout is never shorter than the ack timeout.
        if (timeOutMS > ackTimeout) {
            this.dataTimeout = timeOutMS;
        } else {
            this.dataTimeout = ackTimeout;
        }
        // The data timeout timer is armed only when commMode is 0 and no download is in progress.
        if ((this.commMode == 0) && (this.downloadIdle)) {
            if (this.connectTimer != null) {
                this.connectTimer.cancel();
                this.connectTimer = null;
            }
            this.connectTimer = new Timer();
            this.connectTimer.schedule(new BluetoothCommManager.WaitDataTimeoutTask(), this.dataTimeout);
        }
        this.deviceParams = new CommFrame((byte) 68, data);


        sendFrame(this.deviceParams);
        // Closed after the frame is sent and while the lock is held. The lock is then released
        // before blocking so other threads can take mainLock while this one waits. block() has no
        // timeout.
        this.closeSignal.close();
        this.mainLock.unlock();
        BluetoothLogger.warn("BluetoothCommManager", "mSendFrameBlockConditione block");
        this.closeSignal.block();
        BluetoothLogger.error("BluetoothCommManager", "mSendFrameBlockConditione block and close...");

        return 0;
    }

    @Override
    public int exchangeData(List<Byte> data, long timeOutMS) {
        this.mainLock.lock();
        BluetoothLogger.error("BluetoothCommManager", "exchange timeout:" + timeOutMS);
        if (!this.connected) {
            BluetoothLogger.error("BluetoothCommManager", "exhangeData Device is not open");
            this.mainLock.unlock();
            return -2;
        }

        if (this.downloading) {
            BluetoothLogger.error("BluetoothCommManager", "exchangeData： is downloading state,you cann't do anything ");
            this.mainLock.unlock();
            return -3;
        }

        if (this.connecting) {
            BluetoothLogger.error("BluetoothCommManager", "exchanging data,can't enter exchanging data");
            this.mainLock.unlock();
            return -1;
        }
        this.bondInProgress = true;
        this.lastActivityTime = System.currentTimeMillis();

        BluetoothLogger.warn("BluetoothCommManager", "Enter Sending!");
        this.connecting = true;
        setCurrentStep(3);
        byte[] tempBuffer = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            tempBuffer[i] = ((byte) data.get(i).byteValue());
        }
        // Same formula as the callback overload: 2000 ms plus 1000 ms per full 3072 bytes.
        ackTimeout = (1000 * (data.size() / 3072) + 2000);
        BluetoothLogger.warn("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
        if (this.ackTimer != null) {
            this.ackTimer.cancel();
            this.ackTimer = null;
        }
        this.ackTimer = new Timer();
        this.ackTimer.schedule(new BluetoothCommManager.WaitAckTimeoutTask(), this.ackTimeout);
        if (timeOutMS > ackTimeout) {
            this.dataTimeout = timeOutMS;
        } else {
            this.dataTimeout = ackTimeout;
        }
        if ((this.commMode == 0) && (this.downloadIdle)) {
            if (this.connectTimer != null) {
                this.connectTimer.cancel();
                this.connectTimer = null;
            }
            this.connectTimer = new Timer();
            this.connectTimer.schedule(new BluetoothCommManager.WaitDataTimeoutTask(), this.dataTimeout);
        }
        this.deviceParams = new CommFrame((byte) 68, data);


        sendFrame(this.deviceParams);
        this.closeSignal.close();
        this.mainLock.unlock();
        BluetoothLogger.warn("BluetoothCommManager", "mSendFrameBlockConditione block");
        this.closeSignal.block();
        BluetoothLogger.error("BluetoothCommManager", "mSendFrameBlockConditione block and close...");

        return 0;
    }


}
