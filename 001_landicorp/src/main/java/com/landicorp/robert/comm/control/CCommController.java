/*
 * Drives two-way communication over the headset audio jack. Open builds a listen HandlerThread, a
 * decode thread that records, decodes and reassembles frames with its own PackageTool, and a play
 * thread; Send splits a message into frames with mPackTool and queues each one on the play thread.
 * Results from both directions are posted as Message objects to mListenHandler, so every listener
 * callback runs on the listen thread, never on the caller's. Open must succeed before Send and the
 * Send* helpers do anything. Close stops the play and decode threads, waits up to JOIN_TIMEOUT for
 * each, then quits the listen thread.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.PlayThreadEfficient;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.Arrays;

/**
 * 音频口通讯控制器：发送时分包(PackageTool)、编码放音(PlayThread)；接收时录音、
 * 解码(SquareDecode)、组包，并把收到的各类消息回调给监听器。
 * 帧类型：'P' 通讯参数(握手)，'D' 数据，'C' 取消，'M' 过程消息，'S' 关闭。
 */
public class CCommController {
	public interface ICommControllerListener {
		/**
		 * 一条消息已放音完毕。
		 * @param type 帧类型。
		 */
		void onSend(byte type);
		void onParameter(byte[] data);
		void onData(byte[] data);
		void onCancel(byte[] data);
		void onMessage(byte[] data);
		void onShutdown(byte[] data);
		void onError(int errorCode, String message);
		void onDevicePlugged();
		void onDeviceUnplugged();
	}

	public static final byte TYPE_PARAMETER = 0x50;
	public static final byte TYPE_DATA = 0x44;
	public static final byte TYPE_CANCEL = 0x43;
	public static final byte TYPE_MESSAGE = 0x4D;
	public static final byte TYPE_SHUTDOWN = 0x53;

	/**
	 * mListenHandler 的消息：0 onSend(arg1 为帧类型)，1-5 收到的参数/数据/取消/消息/关闭(obj 为数据)，
	 * 6 onError(arg1 为错误码，obj 为说明)，7 设备插入，8 设备拔出。
	 */
	protected static final int MSG_SEND = 0;
	protected static final int MSG_ERROR = 6;
	protected static final int MSG_PLUGGED = 7;
	protected static final int MSG_UNPLUGGED = 8;
	/**
	 * The order matters: handoutFrame posts message what = index + 1, so 'P' becomes 1
	 * (onParameter) and 'S' becomes 5 (onShutdown). Reordering this array would route frames to
	 * the wrong callback.
	 */
	private static final byte[] RECEIVE_TYPES = {TYPE_PARAMETER, TYPE_DATA, TYPE_CANCEL, TYPE_MESSAGE, TYPE_SHUTDOWN};

	/** (单位：毫秒)等待线程退出的最长时间 */
	private static final int JOIN_TIMEOUT = 3000;

	protected PlayThread mPlayThread = null;
	protected DecodeThread mDecodeThread = null;
	protected Handler mListenHandler = null;
	protected HandlerThread mListenThread = null;
	protected AudioManager mAudioManager = null;
	/**
	 * Set only after init returns 0 and cleared before release, so a failed Open leaves it false.
	 */
	protected boolean mHaveOpened = false;
	protected Context mContext = null;
	/**
	 * Carries reset requests from callers to the decode thread, which drains it before each read.
	 * It is cleared in both init and release.
	 */
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	protected ICommControllerListener mListener = null;
	protected AudioCommParam mParam = null;
	protected CSetting mSetting = null;
	protected PackageTool mPackTool = null;

	private static final String LOG_FILENAME = "I-CCommController.txt";

	//================================================================
	/**
	 * 在监听线程上回调 ICommControllerListener。
	 */
	protected class ListenHandler extends Handler {
		public ListenHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Copied into a local before the null check; when there is no listener, the message is
			// dropped.
			ICommControllerListener listener = mListener;
			if (listener == null)
				return;
			switch (msg.what) {
			case MSG_SEND:
				listener.onSend((byte) msg.arg1);
				break;
			case 1:
				listener.onParameter((byte[]) msg.obj);
				break;
			case 2:
				listener.onData((byte[]) msg.obj);
				break;
			case 3:
				listener.onCancel((byte[]) msg.obj);
				break;
			case 4:
				listener.onMessage((byte[]) msg.obj);
				break;
			case 5:
				listener.onShutdown((byte[]) msg.obj);
				break;
			case MSG_ERROR:
				listener.onError(msg.arg1, (String) msg.obj);
				break;
			case MSG_PLUGGED:
				listener.onDevicePlugged();
				break;
			case MSG_UNPLUGGED:
				listener.onDeviceUnplugged();
				break;
			}
		}
	}

	/**
	 * 接收放音线程的结果：0 放完(arg1 帧类型，arg2 为 1 表示消息的末尾帧)，-1 写音频失败，-4 AudioTrack 无法启动。
	 */
	protected class RoutineHandler extends Handler {
		public RoutineHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once release has set mListenHandler to null, late results from the play thread are
			// dropped.
			if (mListenHandler == null)
				return;
			switch (msg.what) {
			case 0:
				// Only the last frame of a message (arg2 == 1, as Send passes it) produces onSend.
				// A message sent in three frames is reported once, with its frame type in arg1.
				if (msg.arg2 == 1)
					mListenHandler.obtainMessage(MSG_SEND, msg.arg1, 0).sendToTarget();
				break;
			case -1:
				mListenHandler.obtainMessage(MSG_ERROR, -1, 0, "Write audio data fail.").sendToTarget();
				break;
			case -4:
				// The play thread's -4 reaches the listener as error -6, the same code Open
				// returns when the play thread cannot start.
				mListenHandler.obtainMessage(MSG_ERROR, -6, 0, "AudioTrack can't start.").sendToTarget();
				break;
			}
		}
	}

	/**
	 * 录音解码线程：录音、解出帧、组包，收齐一条消息后交给 mListenHandler。
	 * 与 PlayThread 一样，启动后处于挂起状态，线程运行时持有自身的锁，只在 wait() 中释放。
	 */
	protected class DecodeThread extends Thread {
		private AudioRecord mAudioRecord = null;
		private short[] mBuffer = null;
		private SquareDecode mDecode = new SquareDecode();
		private PackageTool mUnpackTool = new PackageTool();
		private boolean bSuspend = true;
		private boolean bExit = false;
		private Object lockObject = new Object();

		public DecodeThread() {
			super("Robert.CCommController.DecodeThread");
		}

		/**
		 * @return AudioRecord 是否初始化成功。
		 */
		protected boolean initForAudioRecord() {
			try {
				int rate = mSetting.getRecordSampleRate();
				// getMinBufferSize returns a non-positive value when the rate or format is not
				// supported, so recording is not attempted.
				int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if (size <= 0)
					return false;
				// getMinBufferSize counts bytes, so AudioRecord receives size * 2 bytes. mBuffer
				// holds size 16-bit samples, which is that same number of bytes.
				mAudioRecord = new AudioRecord(mParam.XCP_getAudioSource(), rate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, size * 2);
				if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					mAudioRecord.release();
					return false;
				}
				mBuffer = new short[size];
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// The decoder is set up only after AudioRecord has succeeded, using the same CSetting
			// whose record rate was used above.
			mDecode.InitDecoder(mSetting);
			return true;
		}

		public void SuspendDecode() {
			synchronized (lockObject) {
				bSuspend = true;
				// This empty block can only be entered while run() is inside wait() or has left
				// its synchronized block. The call therefore returns only after the loop has
				// stopped recording and parked, or before the thread has started.
				synchronized (this) {
				}
			}
		}

		public void ResumeDecode() {
			synchronized (lockObject) {
				if (bSuspend) {
					// Taking the thread's monitor waits for run() to reach wait(). Because the
					// flag is cleared and notify is called while the monitor is held, the wakeup
					// cannot fall between run()'s check and its wait.
					synchronized (this) {
						bSuspend = false;
						notify();
					}
				}
			}
		}

		/**
		 * 丢弃未解完的波形和未收齐的帧(由解码线程在下一次解码前执行)。
		 */
		public void Reset() {
			// The decoder and the unpack tool are used only on the decode thread, so the reset is
			// queued and applied by handleNotify before the next read. arg1, arg2 and obj are not
			// used.
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.NOTIFY_RESET, -1, -1, null));
		}

		public void Stop() {
			synchronized (lockObject) {
				bSuspend = true;
				bExit = true;
				// interrupt() breaks a wait() in run(); its catch loops back to the now-true bExit
				// check. The empty block then waits until run() has left its lock, which happens
				// after the AudioRecord has been released.
				interrupt();
				synchronized (this) {
				}
			}
		}

		@Override
		public void run() {
			synchronized (this) {
				try {
					while (!bExit) {
						// Recording stops before waiting, so the microphone is not held while
						// suspended. wait() releases this thread's monitor, which SuspendDecode,
						// ResumeDecode and Stop rely on.
						if (bSuspend) {
							stopRecording();
							try {
								wait();
							} catch (InterruptedException e) {
							}
							continue;
						}
						// Recording starts on the first pass after a resume.
						if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
							mAudioRecord.startRecording();
						// Pending resets are applied before reading, so every sample read
						// afterwards goes into a freshly initialised decoder.
						handleNotify();
						int len = mAudioRecord.read(mBuffer, 0, mBuffer.length);
						// A read error is reported as -4 and suspends decoding; only ResumeDecode
						// starts it again.
						if (len < 0) {
							mListenHandler.obtainMessage(MSG_ERROR, -4, 0, "Read audio data fail.").sendToTarget();
							bSuspend = true;
							continue;
						}
						if (len == 0)
							continue;
						// Only the len samples actually read are passed on, in an array separate
						// from mBuffer, which the next read overwrites.
						short[] wave = Arrays.copyOf(mBuffer, len);
						Logger.shareInstance().writeLog("recordQueue.pcm", wave);
						mDecode.DecodeDataStream(wave);
						byte[] frame;
						// One chunk of samples can complete several frames, so frames are taken
						// until GetDecodeResult returns null.
						while ((frame = mDecode.GetDecodeResult()) != null) {
							handoutFrame(frame);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on a normal exit and after any exception, so this thread itself stops
					// and releases its AudioRecord.
					stopRecording();
					if (mAudioRecord != null)
						mAudioRecord.release();
				}
			}
		}

		private void stopRecording() {
			if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				mAudioRecord.stop();
		}

		private void handleNotify() {
			while (mHandoutNotifyQueue.getCurrentCount() > 0) {
				// The count was checked above, so this normally returns at once. If clear() has
				// emptied the queue in between, decrease gives up after 1 ms and returns null,
				// which the null check covers.
				HandoutNotify notify = mHandoutNotifyQueue.decrease(1);
				if (notify != null && notify.what == HandoutNotify.NOTIFY_RESET) {
					mDecode.InitDecoder(mSetting);
					mUnpackTool.ResetContext();
				}
			}
		}

		/**
		 * 组包；收齐一条消息后按帧类型交给监听线程。
		 */
		private void handoutFrame(byte[] frame) {
			int ret;
			try {
				ret = mUnpackTool.AddPack(frame);
			} catch (IllegalStateException e) {
				// An IllegalStateException from AddPack is treated as a bad frame with code -4.
				ret = -4;
			}
			if (ret == 0 && mUnpackTool.IsUnPack()) {
				// The message type is taken from its last collected frame. A type not found in
				// RECEIVE_TYPES completes the message but posts nothing.
				byte type = mUnpackTool.GetPackByIndex(mUnpackTool.GetPackCount() - 1).getFrameType();
				byte[] data = mUnpackTool.UnPackData();
				for (int i = 0; i < RECEIVE_TYPES.length; i++) {
					if (RECEIVE_TYPES[i] == type)
						mListenHandler.obtainMessage(i + 1, data).sendToTarget();
				}
			} else if (ret != 0 && ret != -10) {
				Logger.shareInstance().writeLog(LOG_FILENAME, "AddPack error " + ret);
				mListenHandler.obtainMessage(MSG_ERROR, ret, 0, "Bad frame received.").sendToTarget();
			}
		}
	}

	//================================================================
	/**
	 * 打开控制器：初始化放音、录音线程。已打开时先关闭。
	 * @param param 通讯参数，null 时用默认参数。
	 * @return 0 成功，-5 AudioRecord 初始化失败，-6 AudioTrack 初始化失败。
	 */
	public synchronized int Open(AudioCommParam param, Context context, ICommControllerListener listener) {
		// Closing first means a reopen releases the old threads and AudioRecord before new ones
		// are made. If init then fails, it has already released everything and mHaveOpened stays
		// false.
		Close();
		int ret = init(param, context, listener);
		if (ret == 0)
			mHaveOpened = true;
		return ret;
	}

	public synchronized void Close() {
		if (mHaveOpened) {
			mHaveOpened = false;
			release();
		}
	}

	public boolean isOpened() {
		return mHaveOpened;
	}

	protected int init(AudioCommParam param, Context context, ICommControllerListener listener) {
		// A copy is taken, so later changes to the caller's object do not affect this session.
		mParam = (param == null) ? new AudioCommParam() : param.clone();
		mContext = context;
		mListener = listener;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mHandoutNotifyQueue.clear();

		// The listen thread must be running before its Looper is used. Both ListenHandler and the
		// RoutineHandler inside CSetting use that Looper, so play results and received messages
		// are handled in order on one thread.
		mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
		mListenThread.start();
		mListenHandler = new ListenHandler(mListenThread.getLooper());
		mSetting = new CSetting(mParam, new RoutineHandler(mListenThread.getLooper()));
		mPackTool = new PackageTool(mParam.XCP_getFrameLength());

		mDecodeThread = new DecodeThread();
		// AudioRecord is checked before either worker thread starts. On -5, only the listen thread
		// exists, and release quits it.
		if (!mDecodeThread.initForAudioRecord()) {
			release();
			return -5;
		}
		// The thread starts suspended and begins recording only when ResumeDecode runs at the end
		// of init, after the play thread has started.
		mDecodeThread.start();
		mPlayThread = new PlayThreadEfficient(mSetting);
		mPlayThread.start();
		// A false result from ResumePlay gives -6; release then stops both worker threads.
		if (!mPlayThread.ResumePlay()) {
			release();
			return -6;
		}
		mDecodeThread.ResumeDecode();
		return 0;
	}

	protected void release() {
		// The play thread is stopped first, then the decode thread. Each join waits at most
		// JOIN_TIMEOUT (3 s); a thread still running after that is simply dropped.
		if (mPlayThread != null) {
			mPlayThread.Stop();
			join(mPlayThread);
			mPlayThread = null;
		}
		if (mDecodeThread != null) {
			mDecodeThread.Stop();
			join(mDecodeThread);
			mDecodeThread = null;
		}
		if (mListenThread != null) {
			// 不等待监听线程：它可能正阻塞在监听器的锁上，而调用者持有该锁。
			mListenThread.quit();
			mListenThread = null;
		}
		// By this point the decode thread has been stopped, so only late RoutineHandler messages
		// can still see this field, and they return on null.
		mListenHandler = null;
		mHandoutNotifyQueue.clear();
	}

	private void join(Thread thread) {
		try {
			thread.join(JOIN_TIMEOUT);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	//================================================================
	/**
	 * 分包、编码并排队放音。
	 * @return 0 成功，-7 未打开，-10 没有插入设备。
	 */
	public synchronized int Send(byte command, byte[] data) {
		// -7 is checked before -10 because the headset check needs mAudioManager, which init sets.
		if (!mHaveOpened)
			return -7;
		if (!mAudioManager.isWiredHeadsetOn())
			return -10;
		// Returns how many frames the message was split into. The frames are read back below by
		// index, from 0 to count - 1.
		int count = mPackTool.PackData(command, data);
		if (data == null) {
			// 不带数据的帧不占用帧号，跳过它，免得下一帧被接收方当作重复帧丢弃。
			mPackTool.SetPackNum((short) (mPackTool.GetPackNum() + 1));
		}
		// Every frame is queued with the message type, and only the last one carries 1, so onSend
		// fires once per message.
		for (int i = 0; i < count; i++) {
			CommPackage pack = mPackTool.GetPackByIndex(i);
			mPlayThread.Play(pack.getFrameBytes(), command, (i == count - 1) ? 1 : 0);
		}
		Logger.shareInstance().writeLog(LOG_FILENAME, "Send type " + command + " in " + count + " frames.");
		return 0;
	}

	public int SendData(byte[] data) {
		return Send(TYPE_DATA, data);
	}

	/**
	 * 发送通讯参数(握手)：发送波特率、接收波特率、电压、帧长，各 2 字节，高位在前。
	 */
	public int SendParameter() {
		// Checked here as well as in Send because mParam is still null before the first Open.
		if (!mHaveOpened)
			return -7;
		// With the defaults (3675, 3675, 1000, 512), the 8-byte payload is 0E 5B 0E 5B 03 E8 02
		// 00.
		short[] values = {mParam.XCP_getSendBaud(), mParam.XCP_getRecvBaud(), mParam.XCP_getVoltage(), mParam.XCP_getFrameLength()};
		byte[] data = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			data[2 * i] = (byte) (values[i] >> 8);
			data[2 * i + 1] = (byte) values[i];
		}
		return Send(TYPE_PARAMETER, data);
	}

	public int SendCancel() {
		// Sent with null data, so Send's frame-number skip applies, as it does for SendShutDown.
		return Send(TYPE_CANCEL, null);
	}

	public int SendShutDown() {
		return Send(TYPE_SHUTDOWN, null);
	}

	/**
	 * 丢弃尚未放音的数据(不加锁，供已持有控制器锁的调用者使用)。
	 */
	protected void flushForSend() {
		// Does nothing before Open or after Close, when mPlayThread is null.
		if (mPlayThread != null)
			mPlayThread.Reset();
	}

	/**
	 * 丢弃尚未放音的数据。
	 */
	public synchronized void flushSending() {
		flushForSend();
	}
}
