/*
 * Drives a card-reader head attached through the headset jack. A singleton wraps a
 * CCommController, turns its asynchronous listener events into a small state machine, and forwards
 * results to the caller's CommunicationCallBack on a dedicated HandlerThread. Public operations
 * are synchronized on the instance and then on mWaitLock. Controller events, timer tasks and
 * waitfor/signalfor take only mWaitLock, which guards mCommState, mOpenFlag, the buffered lists
 * and the timer. openDevice must succeed before exchangeData or cancelExchange, which return at
 * once and report outcomes later through callbacks or an exchange timer, while openDevice and
 * closeDevice block in waitfor until onParameter, onShutdown or onError signals them. Calibration
 * is delegated to an AudioCommAdapter whose listener events go straight to a
 * CalibrateParamCallback.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.bluetooth.comm.api.DownloadCallback;
import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.ICommDebug;
import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: AudioJackManager
 * @Description: 通过耳机口与刷卡头通讯的 Manager 类。
 */
public class AudioJackManager extends CommunicationManagerBase
        implements CommAdapter.ICommAdapterListener<AudioCommParam>,
        CCommController.ICommControllerListener {
    private static final String libVersion = "2.2.20.0928";
    /**
     * (单位：毫秒) 同一对象以及ROBERT算法收发数据中调wait&notify操作的最大允许等待时间。
     */
    private static final int WAIT_TIMEOUT = 12000;

    /**
     * (单位：毫秒)等待线程退出的最大时间。
     */
    private static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;

    /**
     * (单位：毫秒)Cancel 请求等待刷卡头返回的超时时间。
     */
    private static final long CANCEL_TIMEOUT = 8000;


    /**
     * Always read and written under mWaitLock. The usual path is CLOSED to OPENING (handshake
     * sent) to IDLE, then SENDING to RECVING and back to IDLE for each exchange. CANCELING follows
     * cancelExchange, CLOSING holds while closeDevice waits, and closeResource forces CLOSED from
     * any state.
     */
    private enum CommunicationState {
        STATE_CLOSED,  // 关闭状态
        STATE_OPENING, // 打开过程中
        STATE_IDLE,    // 空闲状态
        STATE_SENDING, // 正在发送中
        STATE_RECVING, // 正在接收中
        STATE_CANCELING, // 取消交互过程中
        STATE_CLOSING, // 关闭过程中
    }

    /**
     * 单例模式保存类的实例化对象。
     */
    private static AudioJackManager mManagerInstance = null;

    /**
     * 用于创建 CCommController 对象传递 Context 引用。
     */
    private Context mContext = null;
    /**
     * 用于执行读取设备返回的数据类。
     */
    private CCommController mCommController = null;

    /**
     * 用于回调数据的接口。
     */
    private CommunicationCallBack mCallBack = null;

    /**
     * 用于控制线程暂停和唤醒。false 为唤醒，ture为暂停。
     */
    private boolean mWaitFlag = false;
    /**
     * 用于锁住对象中的 wait 和 notify 操作。
     */
    private Object mWaitLock = new Object();

    /**
     * 描述设备是否开启。true = 开启，false = 关闭
     */
    private boolean mOpenFlag = false;

    /**
     * 等待与刷卡头数据交互时的超时Timer
     */
    private Timer mExchangeTimer = null;

    /**
     * 协助处理耳机口通讯参数用的Call。
     */
    private AudioCommAdapter mAudioCommAdapter = null;
    /**
     * 校准通讯参数的回调接口类。
     */
    private CalibrateParamCallback mCalibrateCallback = null;

    /**
     * 用临时保存在交互过程中收到回馈的消息。
     */
    private List<byte[]> mMessageList = new ArrayList<byte[]>();

    /**
     * 用于临时保存在交互过程中收到回馈的数据。
     */
    private List<byte[]> mDataList = new ArrayList<byte[]>();

    /**
     * 刷卡头的通讯模式
     */
    private CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;

    /**
     * 通讯状态
     */
    private CommunicationState mCommState = CommunicationState.STATE_CLOSED;

    /**
     * CallBack 回调用的 Handler
     */
    private CallBackHandler mCallBackHandler = null;
    /**
     * 回调用的线程
     */
    private HandlerThread mCallBackThread = null;

    // /////////////////////////////////////////exception
    public static final int ERROR_AUDIOJACK_SUCCESS = 0; // 成功

    /**
     * 初始化 AudioTrack 错误
     */
    public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL = -1;

    /**
     * 初始化 AudioRecord 错误
     */
    public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL = -2;

    /**
     * 发送通讯参数失败
     */
    public static final int ERROR_AUDIOJACK_SHAKE_FAIL = -3;

    //----ERROR in calling Method

    /**
     * 通讯进行中，不允许再接收数据和再发送其它请求
     */
    public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE = -1;

    /**
     * 还没打开刷卡头
     */
    public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN = -2;

    /**
     * 耳机没有连接到手机上
     */
    public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED = -4;

    /**
     * 当前无需发送中断指令
     */
    public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED = -1;

    /**
     * 上一个方法调用的中断指令还未完成，如错误回调没有收到，再进来的 Cancel 都是这个值。
     */
    public static final int ERROR_AUDIOJACK_BE_CANCELING = -3;


    //----ERROR in calling Callback
    /**
     * 算法解析音频波形失败
     */
    public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL = 3;

    /**
     * 内存不足，请尝试减少发送数据包的大小
     */
    public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH = 4;

    /**
     * 刷卡头没有回复或刷卡头内部没有应答该请求
     */
    public static final int ERROR_AUDIOJACK_TIMEOUT = 5;

    /**
     * 发送的数据不符合刷卡头自定的字符规范
     */
    public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR = 6;

    /**
     * 刷卡头与PC(手机)双方采用内部规定的通讯协议时，返回了无法解析的数据帧
     */
    public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR = 7;

    /**
     * 未知错误，一般是由算法库、底层库内部引起的
     */
    public static final int ERROR_AUDIOJACK_UNKNOW_ERROR = 8;

    /**
     * 发送数据出错
     */
    public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR = 9;

    /**
     * 读取数据出错
     */
    public static final int ERROR_AUDIOJACK_READ_DATA_ERROR = 10;

    /**
     * 收发数据状态异常
     */
    public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR = 11;

    //----Cancel OK or no
    public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS = 12;
    /**
     * CANCEL_SUCCESS and CANCEL_FAIL reach the caller only through onError: the first from
     * onCancel, the second from the cancel timer when no reply arrives within CANCEL_TIMEOUT.
     * Method-return codes and callback codes reuse numbers, so a value must be read according to
     * where it came from.
     */
    public static final int ERROR_AUDIOJACK_CANCEL_FAIL = 13;

    //---- No Device Detect
    /**
     * 没有检测到连接的耳机，通讯出错
     */
    public static final int ERROR_AUDIOJACK_NODEVICEDETECT = 14;

    /**
     * AudioManager 返回的 AUDIOFOCUS_LOSS 错误，当用户或其它应用强制获取了 AudioManager 焦点时触发。
     */
    public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS = 15;

    // /////////////////////////////////////////Cancel ok or no
    /**
     * Cancel 成功。对应的回调错误码为 {@link #ERROR_AUDIOJACK_CANCEL_SUCCESS}
     */
    public static final String STR_CANCEL_SUCCESS = "Cancel exchange success.";
    /**
     * Cancel 失败。对应的回调错误码为 {@link #ERROR_AUDIOJACK_CANCEL_FAIL}
     */
    public static final String STR_CANCEL_FAILURE = "Cancel exchange failure.";

    /**
     * Every Logger.writeLog call in this class writes under this log name.
     */
    private static final String LOG_FILENAME = "I-AudioJackManger.txt";


    /**
     * AudioJackManager 中所有的 CallBack 回调都通过 CallBackHandler 执行 send to Target 出来的。
     */
    protected class CallBackHandler extends Handler {
        /**
         * The what codes choose which CommunicationCallBack method handleMessage invokes, and they
         * are only used on messages this handler posts to itself.
         */
        public static final int CALLBACK_ON_SENDOK = 1;     // onSendOK
        public static final int CALLBACK_ON_PROGRESS = 2;   // onProgress
        public static final int CALLBACK_ON_RECEIVE = 3;    // onReceive
        public static final int CALLBACK_ON_TIMEOUT = 4;    // onTimeout
        public static final int CALLBACK_ON_ERROR = 5;      // onError

        /**
         * Holds the callback captured at posting time plus its payload, so a queued message still
         * reaches the callback that was current when it was posted, even if mCallBack is replaced
         * before delivery.
         */
        public class CallBackParams {
            public CommunicationCallBack cb = null;
            public byte[] data = null;
            public int code = 0;        // Error code
            public String details = null;

            public CallBackParams(CommunicationCallBack cb) {
                this.cb = cb;
            }

        }

        /**
         * Built in openDevice on the callback HandlerThread's Looper, so every
         * CommunicationCallBack call posted here runs on that one thread in posting order, not on
         * the controller or timer threads.
         */
        public CallBackHandler(Looper looper) {
            super(looper);
        }

        public void PostMessageForSendOK(CommunicationCallBack cb) {
            CallBackParams obj = new CallBackParams(cb);
            this.obtainMessage(CALLBACK_ON_SENDOK, obj).sendToTarget();
        }

        public void PostMessageForProgress(byte[] Progress, CommunicationCallBack cb) {
            CallBackParams obj = new CallBackParams(cb);
            obj.data = Progress;

            this.obtainMessage(CALLBACK_ON_PROGRESS, obj).sendToTarget();
        }

        public void PostMessageForReceive(byte[] Receive, CommunicationCallBack cb) {
            CallBackParams obj = new CallBackParams(cb);
            obj.data = Receive;

            this.obtainMessage(CALLBACK_ON_RECEIVE, obj).sendToTarget();
        }

        /**
         * Carries both real errors and the cancel outcome codes, which share the onError path.
         */
        public void PostMessageForError(int code, String details, CommunicationCallBack cb) {
            CallBackParams obj = new CallBackParams(cb);
            obj.code = code;
            obj.details = details;

            this.obtainMessage(CALLBACK_ON_ERROR, obj).sendToTarget();
        }

        public void PostMessageForTimeout(CommunicationCallBack cb) {
            CallBackParams obj = new CallBackParams(cb);
            this.obtainMessage(CALLBACK_ON_TIMEOUT, obj).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            CallBackParams objMsg = (CallBackParams) msg.obj;
            // Messages with no params or no callback are dropped, for example every result of a
            // session opened with a null CommunicationCallBack.
            if (objMsg == null) {
                return;
            } else if (objMsg.cb == null) {
                return;
            }

            // An unknown what value falls through without calling anything.
            switch (msg.what) {
                case CALLBACK_ON_SENDOK:
                    objMsg.cb.onSendOK();
                    break;
                case CALLBACK_ON_PROGRESS:
                    objMsg.cb.onProgress(objMsg.data);
                    break;
                case CALLBACK_ON_RECEIVE:
                    objMsg.cb.onReceive(objMsg.data);
                    break;
                case CALLBACK_ON_TIMEOUT:
                    objMsg.cb.onTimeout();
                    break;
                case CALLBACK_ON_ERROR:
                    objMsg.cb.onError(objMsg.code, objMsg.details);
                    break;
            }
        }

    }


    /**
     * 获取当前 AudioJackManager 库的版本号。
     *
     * @return
     */
    public static String getLibVersion() {
        return libVersion;
    }


    /**
     * @param context
     */
    private AudioJackManager(Context context) {
        // The adapter shares this same controller and reports calibration events back through this
        // object's ICommAdapterListener methods.
        mContext = context;
        mCommController = new CCommControllerEx();
        mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);
        mAudioCommAdapter.registerAdapterListener(this);
    }

    /**
     * 返回一个 AudioJackManager 实例单例对象。
     * @param context
     * @return
     */
    public static synchronized AudioJackManager getInstance(Context context) {
        // The first successful call fixes the Context. Later calls return the existing instance
        // and ignore their argument, and a null Context before any instance exists yields null.
        if (mManagerInstance != null) {
            return mManagerInstance;
        }

        if (context != null) {
            mManagerInstance = new AudioJackManager(context);
            return mManagerInstance;
        }
        return null;
    }

    /**
     * 获一个 AudioJackManager 类的实例单例对象。
     * @return 如果已经调用了 getInstance(Context context) 方法，则会返回对应的对象。否则一直为 null。
     */
    public static synchronized AudioJackManager getInstance() {
        // Never creates the instance: it returns null until getInstance(Context) has succeeded.
        if (mManagerInstance != null) {
            return mManagerInstance;
        }
        return null;
    }


    /**
     * (non-Javadoc)
     *
     * @param value
     * @see CCommController.ICommControllerListener#onSend(byte)
     */
    @Override
    public void onSend(byte value) {
        synchronized (mWaitLock) {
            if (!mOpenFlag) {    // 如果已经没有打开的话，不需要再处理接收数据
                return;
            }
            // Only the value 0x44 is acted on, and any other value has no effect.
            if (value == 0x44) {
                // In master-slave mode this is accepted only while SENDING; in duplex mode it is
                // accepted in any state except CLOSING or CLOSED. The state moves to RECVING
                // before anything that arrived early is replayed.
                if ((CommunicationState.STATE_SENDING == mCommState) ||
                        (((CommunicationMode.MODE_DUPLEX == mCommMode))
                                &&
                                ((CommunicationState.STATE_CLOSING != mCommState) &&
                                        (CommunicationState.STATE_CLOSED != mCommState)))) {
                    mCommState = CommunicationState.STATE_RECVING;
                    //回调onSendOK、onProgress、onReceive
                    if (mCallBack != null) {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onSendOK");
                        if (mCallBackHandler != null) {
                            mCallBackHandler.PostMessageForSendOK(mCallBack);
                        }

                        // Messages that came in while SENDING are replayed as onProgress in
                        // arrival order, after onSendOK. Because every post goes to the same
                        // handler queue, the caller sees them in exactly that order.
                        if (mMessageList.size() > 0) {
                            Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onProgress = " +
                                    mMessageList.size());
                            if (mCallBackHandler != null) {
                                for (int i = 0; i < mMessageList.size(); i++) {
                                    mCallBackHandler.PostMessageForProgress(mMessageList.get(i), mCallBack);
                                }
                            }
                            mMessageList.clear();
                        }

                        // If data beat this confirmation, the exchange is complete: the timer
                        // stops and the state returns to IDLE, so the timeout task cannot fire
                        // onTimeout afterwards. onData keeps at most one entry, so the list holds
                        // zero or one item here.
                        if (mDataList.size() > 0) {
                            cancelExchangeTimer();
                            mCommState = CommunicationState.STATE_IDLE;
                            Logger.shareInstance().writeLog(LOG_FILENAME, "onSend : onReceive = " +
                                    mDataList.size());
                            // 只回调最后一个数据包
                            if (mCallBackHandler != null) {
                                mCallBackHandler.PostMessageForReceive(mDataList.get(mDataList.size() - 1),
                                        mCallBack);
                            }
                            mDataList.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param data
     * @see CCommController.ICommControllerListener#onParameter(byte[])
     */
    @Override
    public void onParameter(byte[] data) {
        synchronized (mWaitLock) {
            // Completes the open handshake only while openDevice is blocked in waitfor with the
            // state OPENING. A reply that arrives after waitfor timed out finds mWaitFlag cleared
            // and is ignored, leaving openDevice to fail.
            if (mWaitFlag && CommunicationState.STATE_OPENING == mCommState) {
                cancelExchangeTimer();  // 取消超时计时
                mOpenFlag = true;
                Logger.shareInstance().writeLog(LOG_FILENAME, "onParameter : open success");
                signalfor();    // 通知Open函数中的waitfor
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param data
     * @see CCommController.ICommControllerListener#onData(byte[])
     */
    @Override
    public void onData(byte[] data) {
        synchronized (mWaitLock) {
            if (!mOpenFlag) {    // 如果已经没有打开的话，不需要再处理接收数据
                return;
            }

            // Master-slave mode accepts data only after onSend has moved the state to RECVING,
            // while duplex mode accepts it in any open state. Either way the exchange ends here:
            // the timer stops and the state becomes IDLE.
            if ((CommunicationState.STATE_RECVING == mCommState) ||
                    ((CommunicationMode.MODE_DUPLEX == mCommMode) &&
                            (CommunicationState.STATE_CLOSING != mCommState) &&
                            (CommunicationState.STATE_CLOSED != mCommState))) {
                cancelExchangeTimer();
                mCommState = CommunicationState.STATE_IDLE;

                if (mCallBack != null) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onData : onReceive = " + data.length);
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForReceive(data, mCallBack);
                    }
                }
            } else if (CommunicationState.STATE_SENDING == mCommState) {
                // Data that arrives before the send confirmation is parked. Clearing first keeps
                // only the newest packet; for example, packets A then B leave just B for onSend to
                // deliver.
                mDataList.clear();
                mDataList.add(data);

                Logger.shareInstance().writeLog(LOG_FILENAME,
                        "onData : sending but recv data,then add to dataList");
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param data
     * @see CCommController.ICommControllerListener#onCancel(byte[])
     */
    @Override
    public void onCancel(byte[] data) {
        synchronized (mWaitLock) {
            if (!mOpenFlag) {    // 如果已经没有打开的话，不需要再处理接收数据
                return;
            }

            // Answers a cancel request: in master-slave mode only while CANCELING, in duplex mode
            // whenever open. Stopping the cancel timer here keeps CANCEL_FAIL from also being
            // posted.
            if ((CommunicationState.STATE_CANCELING == mCommState) ||
                    ((CommunicationMode.MODE_DUPLEX == mCommMode) &&
                            (CommunicationState.STATE_CLOSING != mCommState) &&
                            (CommunicationState.STATE_CLOSED != mCommState))) {
                cancelExchangeTimer();
                mCommState = CommunicationState.STATE_IDLE;

                if (mCallBack != null) {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "onCancel : onError cancel success.");
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_SUCCESS, STR_CANCEL_SUCCESS, mCallBack);
                    }
                }

            }
        }
    }


    @Override
    public void onShutdown(byte[] data) {
        synchronized (mWaitLock) {
            // Mirrors onParameter for closeDevice and acts only while closeDevice waits with the
            // state CLOSING. closeResource later sets CLOSED again regardless.
            if (mWaitFlag && CommunicationState.STATE_CLOSING == mCommState) {
                cancelExchangeTimer();
                mCommState = CommunicationState.STATE_CLOSED;
                Logger.shareInstance().writeLog(LOG_FILENAME, "onShutdown : close success");
                signalfor();    // 通知closeDevice函数中的waitfor
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param data
     * @see CCommController.ICommControllerListener#onMessage(byte[])
     */
    @Override
    public void onMessage(byte[] data) {
        synchronized (mWaitLock) {
            if (!mOpenFlag) {    // 如果已经没有打开的话，不需要再处理接收数据
                return;
            }

            // Progress messages pass straight through while receiving (or at any open time in
            // duplex mode). They do not end the exchange, so the timeout timer keeps running.
            if ((CommunicationState.STATE_RECVING == mCommState) ||
                    ((CommunicationMode.MODE_DUPLEX == mCommMode) &&
                            (CommunicationState.STATE_CLOSING != mCommState) &&
                            (CommunicationState.STATE_CLOSED != mCommState))) {
                if (mCallBack != null) {
                    if (mCallBackHandler != null) {
                        mCallBackHandler.PostMessageForProgress(data, mCallBack);
                    }
                }
            } else if (CommunicationState.STATE_SENDING == mCommState) {
                // While SENDING they queue until onSend replays them; exchangeData clears the
                // queue before each new request.
                mMessageList.add(data);

                Logger.shareInstance().writeLog(LOG_FILENAME,
                        "onData : sending but recv message,then add to messageList = "
                                + mMessageList.size());
            }
        }
    }

    @Override
    public void onError(int errorCode, String details) {
        synchronized (mWaitLock) {
            // 将 CCommController 的错误码转换为 AudioJackManager 的回调错误码
            int retcode = ERROR_AUDIOJACK_UNKNOW_ERROR;
            // Controller codes are translated to callback codes; any code not listed becomes
            // UNKNOW_ERROR, and -1 and -3 both map to WRITE_DATA_ERROR.
            switch (errorCode) {
                case -11:
                    // 该错误码不回调，也不唤醒 waitfor
                    return;
                case -10:
                    retcode = ERROR_AUDIOJACK_NODEVICEDETECT;
                    break;
                case -9:
                    retcode = ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
                    break;
                case -6:
                    retcode = ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
                    break;
                case -5:
                    retcode = ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
                    break;
                case -4:
                    retcode = ERROR_AUDIOJACK_READ_DATA_ERROR;
                    break;
                case -3:
                    retcode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
                    break;
                case -2:
                    retcode = ERROR_AUDIOJACK_TIMEOUT;
                    break;
                case -1:
                    retcode = ERROR_AUDIOJACK_WRITE_DATA_ERROR;
                    break;
                default:
                    break;
            }

            // Errors are forwarded only when the device is open. During the handshake mOpenFlag is
            // still false, so an error there only wakes openDevice, which then fails with
            // SHAKE_FAIL.
            if (mOpenFlag) {
                if (ERROR_AUDIOJACK_NODEVICEDETECT == retcode) {
                    mOpenFlag = false;  // 无刷卡头；连同刷卡头的 Open 标记也反设成未打开。
                }

                // An exchange in SENDING or RECVING ends with this error. CANCELING counts only in
                // master-slave mode, and duplex mode forwards the error in any open state. In
                // master-slave IDLE or CLOSING the error is not forwarded.
                if ((CommunicationState.STATE_RECVING == mCommState) ||
                        (CommunicationState.STATE_SENDING == mCommState) ||
                        ((CommunicationState.STATE_CANCELING == mCommState) && (CommunicationMode.MODE_MASTERSLAVE == mCommMode)) ||
                        ((CommunicationMode.MODE_DUPLEX == mCommMode) &&
                                (CommunicationState.STATE_CLOSING != mCommState) &&
                                (CommunicationState.STATE_CLOSED != mCommState))) {
                    cancelExchangeTimer();
                    mCommState = CommunicationState.STATE_IDLE;
                    if (mCallBack != null) {
                        Logger.shareInstance().writeLog(LOG_FILENAME, "onError : onError [" + retcode + "] " + details);
                        if (mCallBackHandler != null) {
                            mCallBackHandler.PostMessageForError(retcode, details, mCallBack);
                        }
                    }
                }
            }

            // This wake-up happens for every mapped error, whatever the state; only -11 skips it,
            // by returning early.
            signalfor();    // 唤醒正在 waitfor 的线程
        }
    }

    /**
     * Plug events are not acted on. Headset presence is polled through isWiredHeadsetOn instead,
     * in open, exchange, cancel, close and isConnected.
     */
    @Override
    public void onDevicePlugged() {

    }

    @Override
    public void onDeviceUnplugged() {

    }

    /**
     * 私有方法：阻塞线程一段时间 (已控制 spurious wakeup problem )。
     *
     * @param timeout 超时时间
     * @return 正常返回 true，超时返回 false。
     */
    protected boolean waitfor(long timeout) {
        // Callers already hold mWaitLock (the lock is reentrant). wait releases it, which is what
        // lets onParameter, onShutdown and onError enter and call signalfor while openDevice or
        // closeDevice blocks inside its own synchronized block.
        synchronized (mWaitLock) {
            // Set before waiting and cleared only by signalfor or a timeout. The loop exits only
            // once it sees the flag cleared or the time used up, so a spurious wakeup just waits
            // again.
            mWaitFlag = true;

            boolean retflag = true;
            long startTime = System.currentTimeMillis();
            long nowTime = startTime;
            while (true) {
                try {
                    mWaitLock.wait(timeout);

                    nowTime = System.currentTimeMillis();
                    // Elapsed time is measured from the first wait. For example, with a timeout of
                    // 12000 and a spurious wake at 3000 ms with the flag still set, wait is called
                    // again with the full 12000, and the first wake at or past 12000 ms elapsed
                    // returns false.
                    if (nowTime - startTime < timeout) {
                        if (!mWaitFlag) {
                            break;
                        }
                    } else {
                        // The flag is cleared on timeout too, so a late onParameter or onShutdown
                        // that tests mWaitFlag does nothing.
                        retflag = false;
                        mWaitFlag = false;
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait unless the flag was already cleared;
                    // otherwise the loop keeps waiting.
                    e.printStackTrace();
                    if (!mWaitFlag) {
                        break;
                    }
                }
            }
            return retflag;
        }
    }

    /**
     * 用于 waitfor 方法中 wait 的收发数据的唤醒通知。
     */
    protected void signalfor() {
        synchronized (mWaitLock) {
            // notify wakes a single waiter. Only one of openDevice or closeDevice can be waiting,
            // because both are synchronized on this. With no waiter, the call just clears the
            // flag.
            mWaitFlag = false;
            mWaitLock.notify();
        }
    }

    /**
     * 装载交互命令超时计时
     *
     * @param task  封装有等待超时逻辑的 TimerTask 执行对象。
     * @param delay 超时时间，正数。
     */
    protected void launchExchangeTimer(TimerTask task, long delay) {
        synchronized (mWaitLock) {
            // A null task or a delay of zero or less schedules nothing and leaves any running
            // timer untouched. For example, exchangeData with waitTime 0 has no timeout at all.
            if ((null != task) && (delay > 0)) {
                if (mExchangeTimer != null) {
                    // A cancelled java.util.Timer cannot accept new tasks, so each request gets a
                    // fresh daemon Timer. Cancelling the old one first leaves at most one timeout
                    // task pending.
                    mExchangeTimer.cancel();
                }
                mExchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);
                mExchangeTimer.schedule(task, delay);
            }
        }
    }

    /**
     * 取消交互命令超时计时
     */
    protected void cancelExchangeTimer() {
        synchronized (mWaitLock) {
            // Nulling the field makes the next launch create a new Timer; the call does nothing
            // when no timer is running.
            if (mExchangeTimer != null) {
                mExchangeTimer.cancel();
                mExchangeTimer = null;
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param deviceAddress
     * @param commParam
     * @param handler
     * @param commMode
     * @return
     * @see {@link CommunicationManagerBase#openDevice(String, CommParameter, CommunicationCallBack, CommunicationMode)}
     */
    @Override
    public synchronized int openDevice(String deviceAddress,
                                       CommParameter commParam,
                                       CommunicationCallBack handler,
                                       CommunicationMode commMode) {
        // Any previous session, its callback thread and its timer are released first, so reopening
        // while open starts again from CLOSED.
        closeResource();    // 先关闭已占用的资源

        // Checked before the controller is touched; with no wired headset reported, no attempt is
        // made.
        if (!isWiredHeadsetOn()) {
            return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
        }

        AudioCommParam audioCommParam = null;

        // A null commParam passes a null AudioCommParam to the controller's Open.
        if (null != commParam) {
            audioCommParam = commParam.getAudioCommParam();

        }
        int nRet = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
        //打开刷卡头，最多尝试三次。
        int nTryCount = 3;
        int nIndex = 0;
        // Up to three Open attempts. Only the AudioTrack (-6) and AudioRecord (-5) failures are
        // retried, after releasing resources; any other non-zero code returns at once. For
        // example, -5 then 0 succeeds on the second try, while -5 three times returns
        // INIT_AUDIORECORD_FAIL.
        while (nIndex++ < nTryCount) {
            int nretcontroller = mCommController.Open(audioCommParam, mContext, this);
            if (nretcontroller != 0) {
                switch (nretcontroller) {
                    case -6:
                        nRet = ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
                        closeResource();
                        break;
                    case -5:
                        nRet = ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
                        closeResource();
                        break;
                    default:
                        nRet = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                        closeResource();
                        return nRet;
                }
            } else {
                nRet = ERROR_AUDIOJACK_SUCCESS;
                break;
            }
        }
        if (nRet != ERROR_AUDIOJACK_SUCCESS) {
            return nRet;
        }

        // The handshake runs under mWaitLock. A controller event arriving right after
        // SendParameter blocks until waitfor releases the lock, and by then the state is OPENING
        // and mWaitFlag is set.
        synchronized (mWaitLock) {
            mCallBack = handler; // 保存回调的对象
            mCommMode = commMode;

            cancelExchangeTimer();
            // mOpenFlag stays false until onParameter sets it, which also makes every data,
            // message and cancel event ignored during the handshake.
            mOpenFlag = false;
            // 创建回调线程
            mCallBackThread = new HandlerThread(
                    "Robert.AudioJackManager.CallBackThread");
            mCallBackThread.start();
            // 指定回调线程
            mCallBackHandler = new CallBackHandler(mCallBackThread.getLooper());

            // Any non-zero result from the handshake send releases everything and returns
            // SHAKE_FAIL without waiting.
            nRet = mCommController.SendParameter();
            if (nRet != 0) {    // 发送握手协议失败并 Close
                closeResource();
                nRet = ERROR_AUDIOJACK_SHAKE_FAIL;
                return nRet;
            }

            mCommState = CommunicationState.STATE_OPENING;
            // Blocks for up to WAIT_TIMEOUT. The boolean result is only logged, since success is
            // judged by mOpenFlag, which an onError wake-up leaves false.
            if (!waitfor(WAIT_TIMEOUT)) {
                Logger.shareInstance().writeLog(LOG_FILENAME,
                        "openDevice waitfor timeout...");
            }
            if (mOpenFlag) {    // 成功打开
                mCommState = CommunicationState.STATE_IDLE;
                nRet = ERROR_AUDIOJACK_SUCCESS;
            } else {    // 打开失败，Close设备
                nRet = ERROR_AUDIOJACK_SHAKE_FAIL;
                closeResource();
            }
        }
        return nRet;
    }

    /**
     * (non-Javadoc)
     *
     * @param senddata
     * @param waitTime
     * @param handler
     * @return
     * @see {@link CommunicationManagerBase#exchangeData(List, long, CommunicationCallBack)}
     */
    @Override
    public synchronized int exchangeData(List<Byte> senddata, long waitTime,
                                         CommunicationCallBack handler) {
        synchronized (mWaitLock) {
            // Precondition: both the controller and the completed handshake report open, and the
            // headset is re-checked on every call.
            if (!mCommController.isOpened() || !mOpenFlag) {
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }

            if (!isWiredHeadsetOn()) {
                return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
            }

            // In master-slave mode a new request is refused until the previous one ends in IDLE.
            // Duplex mode allows overlapping requests and replaces the callback each time.
            if (((CommunicationState.STATE_IDLE == mCommState)) ||
                    (CommunicationMode.MODE_DUPLEX == mCommMode)) {
                // 先清空队列！
                mCallBack = handler; // 可以更新回调对象
                cancelExchangeTimer();
                // Leftovers from an earlier exchange are dropped, so onSend cannot replay them for
                // this request.
                mDataList.clear();
                mMessageList.clear();

                // A non-zero send result is returned as DEVICE_NOT_OPEN, with the state unchanged.
                if (mCommController.SendData(
                        StringUtil.ByteList2byteArray(senddata)) == 0) {// 发送数据
                    mCommState = CommunicationState.STATE_SENDING;

                    // Fires after waitTime ms on the timer thread and acts only in master-slave
                    // mode while the state is still SENDING or RECVING; replies that end the
                    // exchange cancel it first. In duplex mode it fires with no effect.
                    launchExchangeTimer(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (mWaitLock) {
                                if (((CommunicationState.STATE_RECVING == mCommState) ||
                                        (CommunicationState.STATE_SENDING == mCommState))
                                        && (CommunicationMode.MODE_MASTERSLAVE == mCommMode)) {
                                    mCommController.flushSending();
                                    mCommState = CommunicationState.STATE_IDLE;

                                    if ((mCallBack != null) &&
                                            (mCallBackHandler != null)) {
                                        // An unanswered exchange is reported through onTimeout,
                                        // not onError.
                                        mCallBackHandler.PostMessageForTimeout(mCallBack);
                                    }
                                }
                            }
                        }
                    }, waitTime);

                    // 0 only means the request was sent. The reply, progress, error or timeout
                    // arrives later through the callback.
                    return 0;
                } else {
                    Logger.shareInstance().writeLog(LOG_FILENAME, "SendData Fail...");
                    return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                }
            }

            return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
        }
    }

    /**
     * 给刷卡头发送取消指令。
     * (non-Javadoc)
     *
     * @return 刷卡头打开时并且手机上允许发送时，成功返回 {@link AudioJackManager#ERROR_AUDIOJACK_SUCCESS}，否则返回
     * 一个错误。
     */
    @Override
    public synchronized int cancelExchange() {
        synchronized (mWaitLock) {
            if (!mCommController.isOpened() || !mOpenFlag) {
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }

            if (!isWiredHeadsetOn()) {
                return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
            }

            // In master-slave mode a second cancel while one is pending is refused, while duplex
            // mode lets it be sent again.
            if ((CommunicationMode.MODE_DUPLEX != mCommMode) &&
                    (CommunicationState.STATE_CANCELING == mCommState)) {    // 已经发送了中断指令但还未有回调。
                return ERROR_AUDIOJACK_BE_CANCELING;
            }

            // Stopping the exchange timer first keeps a pending onTimeout for the interrupted
            // request from racing the cancel result.
            cancelExchangeTimer();
            if (mCommController.SendCancel() == 0) {
                mCommState = CommunicationState.STATE_CANCELING;

                // If onCancel does not arrive within CANCEL_TIMEOUT (8000 ms), master-slave mode
                // reports CANCEL_FAIL through onError and returns to IDLE. In duplex mode the task
                // does nothing.
                launchExchangeTimer(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (mWaitLock) {
                            if ((CommunicationMode.MODE_DUPLEX != mCommMode) &&
                                    (CommunicationState.STATE_CANCELING == mCommState)) {
                                mCommController.flushSending();
                                mCommState = CommunicationState.STATE_IDLE;
                                if ((mCallBack != null) &&
                                        (mCallBackHandler != null)) {
                                    mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_FAIL,
                                            STR_CANCEL_FAILURE, mCallBack);
                                }
                            }
                        }
                    }
                }, CANCEL_TIMEOUT);

                return 0;
            } else {
                Logger.shareInstance().writeLog(LOG_FILENAME, "SendCancel Fail...");
                return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }


        }
    }

    /**
     * 关闭设备的连接，会向刷卡头发送关闭通信指令
     */
    @Override
    public synchronized void closeDevice() {
        synchronized (mWaitLock) {
            // Shutdown is sent only when the handshake had completed and a headset is present;
            // otherwise resources are released without talking to the device.
            if (mCommController.isOpened() && mOpenFlag) {
                cancelExchangeTimer();

                if (isWiredHeadsetOn()) {
                    mCommState = CommunicationState.STATE_CLOSING;
                    // Waits up to WAIT_TIMEOUT for onShutdown. A timeout or an onError wake-up
                    // still carries on to closeResource.
                    if (mCommController.SendShutDown() == 0) {
                        if (!waitfor(WAIT_TIMEOUT)) {
                            Logger.shareInstance().writeLog(LOG_FILENAME, "closeDevice waitfor timeout...");
                        }
                    }
                }
            }

            closeResource();    // Close Commcontroller
        }
    }

    /**
     * 释放所有占有的系统资源，以便其它应用或JAVA GC可用。
     */
    @Override
    public synchronized void closeResource() {
        // The controller and timer are stopped before mWaitLock is taken. The instance lock is
        // held throughout, so no other public operation runs meanwhile.
        mCommController.Close();
        cancelExchangeTimer();
        synchronized (mWaitLock) {
            mOpenFlag = false;
            mCommState = CommunicationState.STATE_CLOSED;

            // Finish Thread
            if (mCallBackThread != null) {
                // HandlerThread.quit discards callback messages not yet delivered, so callbacks
                // queued just before closing may never reach the caller.
                mCallBackThread.quit();

                // Wait One Thread Exists when quit has been called.
                if (mCallBackThread.getId() != Thread.currentThread().getId()) {
                    try {
                        mCallBackThread.join(SLEEP_TIME_JOIN_THREADEXIT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // With the handler nulled, every later post site skips posting, since each one
                // checks mCallBackHandler for null.
                mCallBackThread = null;
                mCallBackHandler = null;
            }
        }
    }

    public synchronized void closeAudioResource() {
        this.closeResource();
    }

    @Override
    public synchronized int openDevice(String deviceAddress,
                                       CommunicationCallBack handler,
                                       CommunicationMode commMode) {
        // Passes a null CommParameter through to the four-argument openDevice.
        return this.openDevice(deviceAddress, null, handler, commMode);
    }

    @Override
    public synchronized int exchangeData(List<Byte> senddata, long waitTime) {
        // Reuses whichever callback the last open or exchange stored.
        return this.exchangeData(senddata, waitTime, this.mCallBack);
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        // This channel has no bonded-device list, so the call always throws.
        throw new UnsupportedOperationException();
    }

    public synchronized ICommDebug getDebugCtrl() {
        return Logger.shareInstance();
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {

        return DeviceCommunicationChannel.AUDIOJACK;
    }

    /**
     * (non-Javadoc)
     *
     * @param deviceAddress
     * @param callback
     * @return
     * @see {@link CommunicationManagerBase#calibrateCommParameter(String, CalibrateParamCallback)}
     */
    @Override
    public synchronized boolean calibrateCommParameter(String deviceAddress,
                                                       CalibrateParamCallback callback) {
        // A null callback is rejected without starting the adapter.
        if (callback == null) {
            return false;
        }

        this.mCalibrateCallback = callback;
        // Returns whatever startAdapt reports. Progress, information and completion then arrive
        // through the ICommAdapterListener methods below, on whichever thread the adapter calls
        // them.
        return mAudioCommAdapter.startAdapt();
    }

    /**
     * (non-Javadoc)
     *
     * @see {@link CommunicationManagerBase#stopCalibrate()}
     */
    @Override
    public void stopCalibrate() {
        // Not synchronized on this: the adapter's listener holds the adapter while it calls back
        // into this manager, so holding this while stopping the adapter could deadlock.
        mAudioCommAdapter.stopAdapt();
    }

    /**
     * (non-Javadoc)
     *
     * @param deviceAddress
     * @return
     * @see {@link CommunicationManagerBase#openDevice(String)}
     */
    @Override
    public synchronized int openDevice(String deviceAddress) {
        return this.openDevice(deviceAddress, (CommParameter) null);
    }

    /**
     * (non-Javadoc)
     *
     * @param progress
     * @see {@link CommAdapter.ICommAdapterListener#onProgress(double)}
     */
    @Override
    public void onProgress(double progress) {
        // Calibration events are forwarded directly, not through CallBackHandler, and under the
        // instance lock, so they wait behind any open or close that is blocked in waitfor for up
        // to 12000 ms.
        synchronized (this) {
            if (mCalibrateCallback != null) {
                mCalibrateCallback.onProgress(progress);
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param str
     * @param audioCommParam
     * @see {@link CommAdapter.ICommAdapterListener#onInformation(String, AudioCommParam)}
     */
    @Override
    public void onInformation(String str, AudioCommParam audioCommParam) {
        synchronized (this) {
            if (mCalibrateCallback != null) {
                // Only the text is forwarded; the AudioCommParam is passed on only at completion.
                mCalibrateCallback.onInformation(str);
            }
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param errorCode
     * @param audioCommParam
     * @see {@link CommAdapter.ICommAdapterListener#onComplete(int, AudioCommParam)}
     */
    @Override
    public void onComplete(int errorCode, AudioCommParam audioCommParam) {
        synchronized (this) {
            if (mCalibrateCallback != null) {
                // Wraps the adapted parameters as an audio-jack CommParameter, which
                // openDevice(String, CommParameter) can take to open with them.
                mCalibrateCallback.onComplete(errorCode,
                        new CommParameter(audioCommParam,
                                CommParameter.CommParamType.TYPE_AUDIOJACK));
            }
        }
    }

    /**
     * 音频口不使用配对码，直接按 {@link #openDevice(String, CommunicationCallBack)} 打开。
     */
    @Override
    public int openDeviceWithSetpin(String deviceAddress, String pinCode,
                                    CommunicationCallBack handler) {
        // The pin is ignored, and this opens in duplex mode via openDevice(String,
        // CommunicationCallBack).
        return this.openDevice(deviceAddress, handler);
    }

    @Override
    public int openDevice(String deviceAddress, CommParameter commParam) {
        // Opens with no callback and in master-slave mode, so results are only visible through
        // return codes and isConnected until exchangeData supplies a callback.
        return this.openDevice(deviceAddress, commParam, null,
                CommunicationMode.MODE_MASTERSLAVE);
    }

    @Override
    public int openDevice(String deviceAddress, CommunicationCallBack handler) {
        // With a callback but no explicit mode, the mode defaults to duplex.
        return this.openDevice(deviceAddress, null, handler,
                CommunicationMode.MODE_DUPLEX);
    }

    /**
     * 不支持的方法
     */
    @Override
    public void downLoad(String fileString, DownloadCallback handler) {
        throw new UnsupportedOperationException();
    }

    /**
     * (non-Javadoc)
     *
     * @return
     * @see {@link CommunicationManagerBase#isConnected()}
     */
    @Override
    public synchronized boolean isConnected() {
        synchronized (mWaitLock) {
            // Reports connected only when the controller and the completed handshake both report
            // open and a headset is currently plugged in.
            if (!mCommController.isOpened() || !mOpenFlag) {
                return false;
            }

            return isWiredHeadsetOn();
        }
    }

    protected boolean isWiredHeadsetOn() {
        if (this.mContext != null) {
            // Queried fresh from AudioManager on each call; a null context yields false.
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            return am.isWiredHeadsetOn();
        }

        return false;
    }

    @Override
    public int openDeviceWithSetpin(String deviceAddress, String pinCode,
                                    CommunicationCallBack handler,
                                    CommunicationMode commMode) {
        // The pin is ignored and the given mode is passed on.
        return this.openDevice(deviceAddress, handler, commMode);
    }

    @Override
    public void breakOpenProcess() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelDownload() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void newDownload(String name, DownloadCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void downLoad(String address, DownloadCallback callback,
                         String channelString) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCommunicationMode() {

        // Maps the mode to an int: 1 for duplex, 0 otherwise.
        if (mCommMode == CommunicationMode.MODE_DUPLEX)
            return 1;
        return 0;
    }

}
