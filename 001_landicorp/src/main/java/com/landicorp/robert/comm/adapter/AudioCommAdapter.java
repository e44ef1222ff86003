/*
 * Searches for audio link settings under which a device exchanges data reliably, and reports the
 * first setting that passes to a listener. startAdapt starts a daemon test thread that walks
 * combinations of send volume, audio source, receive baud and voltage, stopping at the first pass,
 * an interruption or a failure to open. For each combination it opens the controller at a workable
 * sample frequency, sends a parameter frame, then sends random 512-, 256- and 128-byte frames
 * repeatedly and scores each size by its success rate. After each send the test thread blocks in
 * waitfor on mWaitLock, and the controller callbacks onParameter, onData and onError set flags and
 * call signalfor to wake it. Progress, text and the final result go through CommAdaptListenHandler
 * on its own HandlerThread, whose last message makes that thread run release().
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.setting.AudioCommParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * Of the controller callbacks, onParameter, onData and onError set wait flags under mWaitLock and
 * wake the test thread; the others only log.
 */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {

	/**
	 * Controller
	 */
    protected CCommController              mController           = null;
    
    /**
     * Context
     */
    protected Context 						mContext 			= null;
    
    /**
     * Adapter Listener
     */
    protected ICommAdapterListener<AudioCommParam> mCommAdapterListener  = null;
    
    /**
     * Thread for Test
     */
    protected CommAdaptThread              mCommAdaptThread      	= null;
    
    /**
     * Handler for Thread
     */
    protected CommAdaptListenHandler	   mCommAdaptListenHandler = null;
    
    /**
     * Thread for Callback
     */
    protected HandlerThread 			   mCommAdaptListenHandlerThread = null;
    
    /**
     * Thread synchronize
     */
    protected Object                       mTestTaskLock        = new Object();
    
    /**
     * Last Error Code
     */
    protected int                          mLastError           = 0;
    
    /**
     * Test Param
     */
    protected AudioCommParam    		   mCommParam     		= new AudioCommParam();
    
    /**
     * Test Result
     */
    protected TreeMap<Double, TestParam>   mTestParamMap        = new TreeMap<Double, TestParam>();
    
    /**
     * Test Data
     */
    protected static final short           TEST_EXCHANGE_SIZE_MAX = 512;
    protected static final short           TEST_BAUDRATE_STANDARD = 3675;
    /**
     * Frames are tried in list order, largest first; tryExchangeDataOverallTest moves to the next
     * size only when the previous one fails.
     */
    protected List<byte[]>                 mTestExchangeDataList   = new ArrayList<byte[]>();
    protected byte[]  					   mTestExchangeData 	   = new byte[TEST_EXCHANGE_SIZE_MAX]; //512
    protected byte[]                       mTestExchangeDataHalf   = new byte[TEST_EXCHANGE_SIZE_MAX/2];  //256
    protected byte[]                       mTestExchangeDataQuarter = new byte[TEST_EXCHANGE_SIZE_MAX/4]; //128

    /**
     * Test Overall List (Frequency, Voltage, Recvbaud, AudioSource, VolumeScale)
     */
    protected List<Integer>                mSampleFrequencyList = new ArrayList<Integer>();
    /**
     * With the voltage, audio source and volume lists, this sets the search space: 3 × 5 × 2 × 2 =
     * 60 combinations, each of which also tries the sample frequencies inside tryOpen.
     */
    protected List<Integer>                mRecvBaudRateList    = new ArrayList<Integer>();
    protected List<Integer>                mVoltageList         = new ArrayList<Integer>();
    protected List<Integer>                mWaveList            = new ArrayList<Integer>();
    protected List<Integer>                mAudioSourceList     = new ArrayList<Integer>();
    protected List<Float>                  mSendVolumeList      = new ArrayList<Float>();
    /**
     * Progress units: mCurrentTestProgress is the units used by combinations already finished,
     * mOneTestProgress the share of one combination and mTotalTestProgress the whole search.
     */
    protected int                          mCurrentTestProgress = 0;
    protected int                          mTotalTestProgress   = 0;
    protected int                          mOneTestProgress     = 0;
    
    /**
     * Interrupted
     */
    protected boolean                      mInterrupted         = false;

    
    /**
     * Test Param Object - Param, SuccessCount, TotalCount, SuccessRate
     *
     */
    private class TestParam implements Cloneable
    {
    	/**
    	 * Limits used by tryExchangeDataTest: no rate-based verdict before 10 tries, and at most
    	 * 20 tries per frame size.
    	 */
    	public final static int TEST_TOTAL_MIN_COUNT = 10;
    	public final static int TEST_TOTAL_MAX_COUNT = 20;
    	/**
    	 * 0.9f widened to a double is slightly under 0.9, so exactly 18 of 20 (0.9) still meets
    	 * the >= checks.
    	 */
    	public final static double TEST_SUCCESS_RATE = 0.9f;
    	/**
    	 * A frame size is dropped when its first 3 tries all fail with no success.
    	 */
    	public final static int TEST_FAILURE_CONTINUOUS_COUNT = 3;
    	public int mTestSuccessCount = 0;
    	public int mTestTotalCount = 0;
    	public double mTestSuccessRate = 0.0f;
        /**
         * Settings these counts belong to; tryExchangeDataOverallTest replaces it with a fresh
         * clone for each frame size.
         */
        public AudioCommParam mAudioCommParam = new AudioCommParam();

        @Override
        public String toString()
        {
            String str = super.toString() + " { "
                + "successCount = " + mTestSuccessCount
                + " totalCount = " + mTestTotalCount
                + " successRate = " + mTestSuccessRate;
            if (mAudioCommParam != null)
            {
                str = str + mAudioCommParam.toString();
            }
            str = str + " } ";
            return str;
        }
        
        @Override
        public TestParam clone()
        {
            try
            {
                TestParam testParam = (TestParam)super.clone();
                if (mAudioCommParam != null)
                {
                    // super.clone copies the counts, and the parameter object is cloned as well,
                    // so entries kept in mTestParamMap don't change when the test goes on editing
                    // the live object.
                    testParam.mAudioCommParam = mAudioCommParam.clone();
                }
                else
                {
                    testParam.mAudioCommParam = null;
                }
                return testParam;
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                Logger.shareInstance().writeLog(LOG_FILENAME, "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
            }
            return null;
        }
        
        /**
         * Reset
         */
        public void reset()
    	{
    		// Only the counts are cleared; mAudioCommParam is kept.
    		mTestSuccessCount = 0;
    		mTestTotalCount = 0;
    		mTestSuccessRate = 0.0f;
    	}
    }
    

	private static final String LOG_FILENAME = "W-AudioCommAdapter.txt";
	
    
    
    //**************************Test Flow Control*****************************//
    //**************************Test Flow Control*****************************//
    //**************************Test Flow Control*****************************//
    
    private boolean      mWaitFlag       = false;
    /**
     * Monitor shared by the test thread and the controller callbacks. mWaitFlag is true only while
     * a waitfor call is pending, and mParamFlag / mDataFlag record which reply arrived during that
     * wait.
     */
    private Object 		 mWaitLock 		= new Object();
    private boolean      mParamFlag      = false;
    private boolean      mDataFlag       = false;
    private static final int	    WAIT_TIMEOUT_MIN = 3000;
    /**
     * Added to the parameter-frame timeout while mIsLaunchFlag is set, that is, until the first
     * device open in a run succeeds.
     */
    private static final int        WAIT_TIMEOUT_LAUNCH = 6000;
    private boolean		mIsLaunchFlag = true;

    /**
     * Wait operation
     * @param overTimer
     * @return true if signalled, false on timeout
     */
    protected boolean waitfor(long overTimer)
    {

		// Callers already hold mWaitLock. wait() gives up every hold on the monitor, so a callback
		// on another thread can enter onParameter, onData or onError and signal while this thread
		// sleeps.
		synchronized (mWaitLock)
		{
			mWaitFlag = true;
            long mStartTimer = System.currentTimeMillis(); 
			while (mWaitFlag)
			{
				try {
					mWaitLock.wait(overTimer);
					// The elapsed time, not the cause of the wake-up, decides whether it was a
					// timeout. A wake with time left and the flag still set is treated as spurious
					// and waits again.
					long elapse = System.currentTimeMillis() - mStartTimer;
					if (elapse < overTimer)
					{
						if (mWaitFlag)
						{
							continue;
						}
						else
						{
							return true;
						}
					}
					else
					{
						// Clearing the flag means a late onParameter or onData no longer finds a
						// waiter and does not mark a reply.
						mWaitFlag = false;
						return false;
					}
				} catch (InterruptedException e) {
					// An interrupt only prints the trace; the loop keeps waiting.
					e.printStackTrace();
				}
			}
			return true;
		}    	
    }
    
    /**
     * Signal operation
     */
    protected void signalfor()
    {
		synchronized (mWaitLock) {
			// Clearing the flag before notify makes the waiter's loop end. release() also calls
			// this to cut a pending wait short.
			mWaitFlag = false;
			mWaitLock.notify();
		}
    }
    
    /**
     * Handler dispatching events to the adapter listener
     */
    protected class CommAdaptListenHandler extends Handler
    {
    	public static final int HANDLER_WHAT_PROGRESS = 0;
    	public static final int HANDLER_WHAT_INFO = 1;
    	public static final int HANDLER_WHAT_COMPLETE = 2;
    	public static final int HANDLER_WHAT_RELEASE = 3;

        public CommAdaptListenHandler(Looper looper)
        {
            super(looper);
        }
        
        /**
         * Send Message to update Progress bar
         * @param elapsed
         * @param total
         */
        public void SendMessageForProgress(int elapsed, int total)
        {
        	// arg1 is the units done and arg2 the total; handleMessage turns them into a ratio.
        	obtainMessage(HANDLER_WHAT_PROGRESS, elapsed, total).sendToTarget();
        }
        
        /**
         * Send Message to update information
         * @param info
         * @param param
         */
        public void SendMessageForInfo(String info, AudioCommParam param)
        {
        	// The text and the param travel as a two-element list in obj, which handleMessage
        	// reads back by index.
        	List<Object> object = new ArrayList<Object>(2);
        	object.add(info);
        	object.add(param);
        	obtainMessage(HANDLER_WHAT_INFO, object).sendToTarget();
        }
        
        /**
         * Send Message for complete
         * @param result
         * @param param
         */
        public void SendMessageForComplete(int result, AudioCommParam param)
        {
        	// The result code goes in arg1 and the param in obj.
        	obtainMessage(HANDLER_WHAT_COMPLETE, result, 0, param).sendToTarget();
        }
        
        /**
         * Send Message to release
         */
        public void SendMessageForRelease()
        {
        	obtainMessage(HANDLER_WHAT_RELEASE).sendToTarget();
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Locks on the adapter, the same lock registerAdapterListener and release() use, so
            // the listener can't be swapped in the middle of a dispatch.
            synchronized (AudioCommAdapter.this)
            {
            	if (mCommAdapterListener != null)
            	{
            		switch (msg.what)
            		{
            		case HANDLER_WHAT_PROGRESS:
	    	            {
	            			// Every progress message in this class passes mTotalTestProgress as
	            			// arg2, which ends in + 1 and so is never zero. Ratios above 1 are
	            			// logged and clamped.
	            			double ratio = (double)msg.arg1 / msg.arg2;
	            			if (ratio > 1.0f)
	            			{
	            				Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + ratio);
	            				ratio = 1.0f;
	            			}
	            			mCommAdapterListener.onProgress(ratio);
	            		}
	            		break;
            		case HANDLER_WHAT_INFO:
            			try
            			{
	    	            	@SuppressWarnings("unchecked")
							List<Object> list = (List<Object>)msg.obj;
	    	            	if (list != null)
	    					{
		    	            	String info = (String) list.get(0);
		    	            	AudioCommParam param = (AudioCommParam) list.get(1);
		    					mCommAdapterListener.onInformation(info, param);
	    					}
            			}
            			catch (Exception e)
            			{
            				Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
            			}
            			break;
            		case HANDLER_WHAT_COMPLETE:
            			try
            			{
	    	            	// For a failed run the test thread sends a fresh default
	    	            	// AudioCommParam rather than a tested one.
	    	            	AudioCommParam param = (AudioCommParam) msg.obj;
	    		            mCommAdapterListener.onComplete(msg.arg1, param);
            			}
            			catch (Exception e)
            			{
            				Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
            			}
            			break;
            		case HANDLER_WHAT_RELEASE:
            			// This runs release() on the handler thread itself. It quits its own
            			// looper, and it skips the join only if the current thread is the test
            			// thread. A release left from a run that has since been restarted is
            			// dropped, so it cannot stop the new run.
            			if (this == mCommAdaptListenHandler)
            			{
            				release();
            			}
            		default:
            			break;
            		}
            	}
            }
        }
    }
    
    /**
     * Thread
     *
     */
    protected class CommAdaptThread extends Thread
    {
        
        @Override
        public void run()
        {
            super.run();
            // Held for the whole search and for posting its result messages.
            synchronized (mTestTaskLock)
            {
                Date start = new Date();
                int result = -1;
                AudioCommParam param = null;
                result = overallTestTask();
                Date end = new Date();
                long elapsed = end.getTime() - start.getTime();
                // Splits the elapsed milliseconds into h:m:s.ms. For example, 3,723,004 ms gives
                // 1:2:3.4, since no field is zero-padded.
                long elapsedHour = (elapsed / 1000 / 60 / 60) % 60;
                long elapsedMinute = (elapsed / 1000 / 60) % 60;
                long elapsedSeconds = (elapsed / 1000) % 60;
                long elapsedMilliSeconds = elapsed % 1000;
                String strElapsed = "Elapse time : " + elapsedHour + ":" + elapsedMinute
                                    + ":" + elapsedSeconds + "." + elapsedMilliSeconds;
                switch (result)
                {
                case 0:
                    // A failed size never stores a rate above 17 of 20 = 0.85, only a success
                    // stores 0.9 or more, and the first success ends the search. The largest key
                    // in the sorted map is therefore that success.
                    TestParam testParam = mTestParamMap.get(mTestParamMap.lastKey());
                    param = testParam.mAudioCommParam;
                    mCommAdaptListenHandler.SendMessageForInfo(strElapsed, param);
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(result, param);
                    break;
                case -1:
                    mCommAdaptListenHandler.SendMessageForInfo(strElapsed, new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(result, new AudioCommParam());
                    break;
                // Interrupted or no device: no final progress message is sent, so the bar stays
                // where it stopped.
                case -2:
                    mCommAdaptListenHandler.SendMessageForInfo(strElapsed, new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForComplete(result, new AudioCommParam());
                    break;
                case -3:
                    mCommAdaptListenHandler.SendMessageForInfo(strElapsed, new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(result, new AudioCommParam());
                    break;
                default:
                    Logger.shareInstance().writeLog(LOG_FILENAME, "CommAdaptThread : overallTestTask return unknow code : " + result);
                    break;
                }
                // Sent last in every case, so the handler thread delivers the messages above in
                // order and then runs release(), which quits its own looper.
                mCommAdaptListenHandler.SendMessageForRelease();
            }
        }
    }
    
    

	//*************************Initialization***************************
    
    /**
     * Constructor
     * @param controller
     * @param context
     */
    public AudioCommAdapter(CCommController controller, Context context)
    {
    	// A context is required; a missing controller is replaced by CCommControllerEx.
    	mController = controller;
        mContext = context;
        if (mContext == null)
        {
        	throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
        }
        if (mController == null)
        {
        	mController = new CCommControllerEx();
        }
        
        // Builds the frames and the search lists once per adapter. The lists are appended to, so a
        // second call would add duplicate entries.
        initTestEnvironment();
    }

    /**
     * Build Data
     * @param buffer
     */
    protected void buildTransferData(byte[] buffer)
    {
    	if (buffer == null)
    	{
    		return;
    	}
    	
    	//	Random the data
        
    	Random r = new Random(System.currentTimeMillis());
        // Seeded from the clock; every byte is random before the header is written.
        r.nextBytes(buffer);
        // Buffers shorter than 6 bytes can't hold the header and stay fully random.
        if(buffer.length < 6)
        {
        	return;
        }
        
        //	Header bytes and payload length
        buffer[3]=(byte)0xFF;
        buffer[2]=(byte)0xFF;
        buffer[1]=(byte)0xFF;
        buffer[0]=(byte)0xFF;
        // Bytes 4 and 5 hold the payload length (total minus the 6 header bytes), high byte first.
        // For 512 bytes that is 506 = 0x01FA, giving 0x01 then 0xFA; for 128 bytes it is 122,
        // giving 0x00 then 0x7A.
        short sLen = (short) (buffer.length - 6);
        buffer[4] = (byte) ((sLen>>8) & 0xFF);
        buffer[5] = (byte) (sLen & 0xFF);
    }
    
    /**
     * Initialize test data and test overall array
     */
    protected void initTestEnvironment()
    {
    	//	Test Data
    	buildTransferData(mTestExchangeData);
    	buildTransferData(mTestExchangeDataHalf);
    	buildTransferData(mTestExchangeDataQuarter);
        mTestExchangeDataList.clear();
        mTestExchangeDataList.add(mTestExchangeData);
        mTestExchangeDataList.add(mTestExchangeDataHalf);
        mTestExchangeDataList.add(mTestExchangeDataQuarter);
        
        //	Test Overall List
        mSampleFrequencyList.add(44100);
        mSampleFrequencyList.add(48000);
        mSampleFrequencyList.add(22050);
        mSampleFrequencyList.add(96000);
        mSampleFrequencyList.add(50000);
        mSampleFrequencyList.add(32000);
        mSampleFrequencyList.add(47250);
        mSampleFrequencyList.add(50400);
        
        // Receive bauds are tried fastest first: 3675, then about a half and a quarter of it.
        mRecvBaudRateList.add(3675);
        mRecvBaudRateList.add(1837);
        mRecvBaudRateList.add(918);
        
        mVoltageList.add(1000);
        mVoltageList.add(3300);
        mVoltageList.add(250);
		mVoltageList.add(60);
		mVoltageList.add(15);
        
        mAudioSourceList.add(1);  //MediaRecorder.AudioSource.MIC
        mAudioSourceList.add(6);  //MediaRecorder.AudioSource.VOICE_RECOGNITION
        
        mSendVolumeList.add(1.0f);
        mSendVolumeList.add(0.2f);
        
        
        mCurrentTestProgress = 0;
        // 22 units per frame size cover the up-to-20 exchange tries plus the two open steps.
        // Example: (20 + 2) × 3 sizes = 66 per combination, and 60 × 66 + 1 = 3961 in all.
        mOneTestProgress = (TestParam.TEST_TOTAL_MAX_COUNT + 2) * mTestExchangeDataList.size();
        mTotalTestProgress = mRecvBaudRateList.size() * mVoltageList.size() * mAudioSourceList.size() * mSendVolumeList.size() * mOneTestProgress + 1;
    }
    
    
    //**************************Operation*****************************//
    //**************************Operation*****************************//
    //**************************Operation*****************************//
    
    /**
     * Register a event listener
     * Should registerListener before startAdapt
     */
    @Override
    public synchronized boolean registerAdapterListener(ICommAdapterListener<AudioCommParam> listener)
    {
    	// Refused while a test thread is alive, so the listener used by a run stays fixed for that
    	// run.
    	if ((mCommAdaptThread != null) && (mCommAdaptThread.isAlive()))
        {
			return false;
		}
    	
    	mCommAdapterListener = listener;
    	return true;
    }
    
    /**
     * Start test thread
     * If success, will call event listener by thread, not UI.
     * 
     * @return  true: success    false: failure
     */
    @Override
    public synchronized boolean startAdapt()
    {
        // A listener must be registered first, because results are only ever reported through it.
        if (mCommAdapterListener == null)
        {
            return false;
        }
        if ((mCommAdaptThread != null) && (mCommAdaptThread.isAlive()))
        {
            return false;
        }
        if ((mController == null) || (mContext == null))
        {
            return false;
        }
        
        initialize();
        
    	return true;
    }

    /**
     * Stop test thread if thread is running.
     * If interrupt or stop, will call event listener by thread, not UI.
     */
    @Override
    public synchronized void stopAdapt()
    {
    	release();
    }

    /**
     * Initialize routine
     */
    protected synchronized void initialize()
    {
    	// Clears the state of a previous run; mInterrupted must be false before the new thread
    	// first checks it.
    	mInterrupted = false;
    	mTestParamMap.clear();
    	mCurrentTestProgress = 0;
    	
    	// A fresh HandlerThread is needed for each run, because release() quits the looper of the
    	// previous one.
    	mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
    	mCommAdaptListenHandlerThread.setDaemon(true);
    	mCommAdaptListenHandlerThread.start();
    	// getLooper blocks until the new thread has prepared its looper, so the handler exists
    	// before the test thread posts to it.
    	mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());
    	
    	// Started last, once the handler it posts to is ready.
    	mCommAdaptThread = new CommAdaptThread();
    	mCommAdaptThread.setDaemon(true);
    	mCommAdaptThread.start();
    }
    
    /**
     * Release routine
     */
    protected synchronized void release()
    {
        // Raises the flag and wakes any pending waitfor so the test thread leaves its wait early.
        // tryOpen and tryExchangeDataTest then see mInterrupted and return -2.
        mInterrupted = true;
        signalfor();
        
		if (mCommAdaptThread != null) {
			// When the test thread itself runs release(), a join would wait on itself, so it is
			// skipped. The handler thread and callers of stopAdapt wait up to 20 s instead.
			long currentID = Thread.currentThread().getId();
			long threadID = mCommAdaptThread.getId();
			if ((currentID != threadID)
					&& (mCommAdaptThread.isAlive())) {
				try {
					mCommAdaptThread.join(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mCommAdaptThread = null;
		}
        // Quit after the join, and safely, so what the test thread posted last still reaches the listener.
        if (mCommAdaptListenHandlerThread != null)
        {
        	mCommAdaptListenHandlerThread.getLooper().quitSafely();
        	mCommAdaptListenHandlerThread = null;
        }
		if (mTestParamMap != null)
		{
			mTestParamMap.clear();
		}
    }

	//**************************Test Flow*****************************//
	//**************************Test Flow*****************************//
	//**************************Test Flow*****************************//
    
    /**
     * Try Open
     * @param param
     * @return 0: success -3: failure -2: interrupted
     */
    protected int tryOpen(AudioCommParam param)
    {
		// Each sample frequency is used for both play and record until the controller opens.
		for (Integer sampleFrequency : mSampleFrequencyList) {
			if (mInterrupted)
			{
				return -2;
			}
			// Integer division: a frequency is skipped unless it is at least 4 times the send
			// baud. For a send baud of 3675, 22050 / 3675 = 6, so every listed rate qualifies.
			if (sampleFrequency / param.XCP_getSendBaud() < 4)
			{
				continue;
			}
			param.XCP_setPlaySampleFrequency(sampleFrequency);
			param.XCP_setRecordSampleFrequency(sampleFrequency);
			
			// Clones are posted because the handler reads the param later on another thread while
			// this thread keeps changing it.
			mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", param.clone());
			
			int ret = mController.Open(param, mContext, this);
			if (0 == ret) {
    			mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", param.clone());
    			Logger.shareInstance().writeLog(LOG_FILENAME, "try open success." + sampleFrequency);
    			// Narrows the list to the frequency that worked, so later combinations, and later
    			// runs of this adapter, open at that frequency only. Returning at once keeps the
    			// list change from disturbing the for-each iterator.
    			mSampleFrequencyList.clear();
    			mSampleFrequencyList.add(sampleFrequency);
				return 0;
			}
		}
		// -3 makes overallTestTask end the whole search.
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", param.clone());
    	return -3;
    }
    
    /**
     * Reset the parameters
     */
    private void resetTryParam()
    {
    	mParamFlag = false;
    	mDataFlag = false;
    	mLastError = 0;
    }
    
    /**
     * Calculate the time of data transferred
     * @param baudRate
     * @param frameLen
     * @return ms
     */
    protected int calcElapseTime(int baudRate, int frameLen)
    {
    	int nbits = 11;
    	// Counts 11 bits per byte over frameLen plus 10 bytes, adds 46 bits and converts to whole
    	// ms, rounding down. At 3675 baud, 512 bytes give (522·11 + 46)·1000 / 3675 = 1574 ms and
    	// 8 bytes give 66 ms.
    	int ms = ((frameLen + 10) * nbits + 46) * 1000 / baudRate;
    	return ms;
    }
    
    /**
     * Calculate min time for exchange data
     * @param param
     * @param len
     * @return ms
     */
    protected int calcExchangeTime(AudioCommParam param, int len)
    {
    	short recvBaud = param.XCP_getRecvBaud();
    	short sendBaud = param.XCP_getSendBaud();
    	int timeSend = calcElapseTime(sendBaud, len);
    	int timeSendParam = calcElapseTime(sendBaud, 8);
    	int timeRecv = calcElapseTime(recvBaud, len);
    	int timeRecvParam = calcElapseTime(recvBaud, 8);
    	// Sums the send and receive times for the frame and for an 8-byte parameter frame, plus
    	// 3000 ms slack. With both bauds at 3675 and 512 bytes: 1574 + 66 + 1574 + 66 + 3000 =
    	// 6280 ms.
    	int minTime = timeSend + timeSendParam + timeRecv + timeRecvParam + 3000;
    	return minTime;
    }
    
    /**
     * Try to open device
     * @param param
     * @return 0: success -1: failure -2: interrupted or no device
     */
    protected int tryOpenDevice(AudioCommParam param)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice");
    	int canOpen = 0;
    	long waitTimer = 0;
    	// The timeout is sized for a 64-byte frame. With both bauds at 3675 that is 234 + 66 + 234
    	// + 66 + 3000 = 3600 ms, or 9600 ms until the first successful open.
    	int minTime = calcExchangeTime(param, 64);
		if (mIsLaunchFlag) {
    		minTime += WAIT_TIMEOUT_LAUNCH;
    	}
    	Logger.shareInstance().writeLog(LOG_FILENAME,"Calc OpenDevice Wait Timeout = " + minTime);
		// SendParameter is called while mWaitLock is held, so a reply on another thread can't run
		// onParameter until waitfor has set mWaitFlag and released the lock. Otherwise that reply
		// would find no waiter and be ignored.
		synchronized (mWaitLock) {
    		mCommAdaptListenHandler.SendMessageForInfo("Try open device.", param);
    		if (mController.isOpened())
    		{
    			if (mInterrupted)
    			{
    				Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice but Interrupted.");
    				return -2;
    			}
    			// Clears the flags and mLastError left by the previous exchange, so stale replies
    			// don't count.
    			resetTryParam();
    			
    			Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice SendParameter.");
    			int resultCode = mController.SendParameter();
    			if (0 == resultCode)
    			{
        			Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice wait result.");
        			waitTimer = minTime;
    				if (!waitfor(waitTimer))
    				{
    					Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice waitfor timeout...");
    				}
    				Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice wait result = " + mParamFlag);
    				// A timeout and an early wake by release() or onError both end with mParamFlag
    				// false and give -1.
    				if (mParamFlag)
    				{
    					canOpen = 0;
    					mCommAdaptListenHandler.SendMessageForInfo("Open device success.", param.clone());
    				}
    				else
    				{
    					canOpen = -1;
    					mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", param.clone());
    				}
    			}
    			else
    			{
    				// A -10 from the controller is turned into -2, which stops the search.
    				if (resultCode == -10)
    				{
    					Logger.shareInstance().writeLog(LOG_FILENAME, "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
    					canOpen = -2;
    				} else
    				{
						Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice SendParameter fail...");
    					canOpen = -1;
        			}
    			}
    		}
    		else
    		{
    			canOpen = -1;
    			Logger.shareInstance().writeLog(LOG_FILENAME,"tryOpenDevice is not opened...");
    		}
    	}
    	return canOpen;
    }
    
    /**
     * Try to exchange data
     * @param data
     * @param waitTimer
     * @return 0: success -3000: timeout or interrupted -7: not opened, otherwise error code
     */
    protected int tryExchangeData(byte[] data, int waitTimer)
    {
    	int ret = 0;
    	// Same pattern as tryOpenDevice: send while holding mWaitLock, then waitfor releases the
    	// lock for onData or onError.
    	synchronized (mWaitLock) {
    		if (mController.isOpened())
    		{
    			if (mInterrupted)
    			{
    				return -3000;
    			}

    			resetTryParam();
    			
    			//	Send
    			ret = mController.SendData(data);
    			// A nonzero send result is returned as it is, without waiting.
    			if (0 == ret)
    			{
    				//	Wait
    				long waitTimer2 = waitTimer;
    				if (!waitfor(waitTimer2))
    				{
    					Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeData waitfor timeout..." + waitTimer2);
    					return -3000;
    				}

    				if (mDataFlag)
        			{
    					ret = 0;
        			}
        			else
        			{
    					// Woken without data: return the code onError stored if there is one,
    					// otherwise -3000 (for instance after a wake by release()).
    					if (mLastError != 0)
    					{
    						ret = mLastError;
    					}
    					else
    					{
							ret = -3000;
    					}
        			}
    			}
			} else {
				ret = -7;
			}
		}
		return ret;
    }
    
    /**
     * Try to exchange data test
     * @param data
     * @param testParam
     * @return  0:success; -1 fail; -2 interrupted
     */
    protected int tryExchangeDataTest(byte[] data, TestParam testParam)
    {
    	// The same TestParam is reused for each frame size, so the counts must start from zero
    	// here.
    	testParam.reset();

    	//	Wait timeout based on the data length
    	int minTime = calcExchangeTime(testParam.mAudioCommParam, data.length);
    	Logger.shareInstance().writeLog(LOG_FILENAME,"Calc ExchangeData Wait Timeout = " + minTime);
    	int ret = 0;
    	int waitTimer = 0;
    	int count = 0;
    	while (true)
    	{
    		waitTimer = minTime;
    		count++;
    		ret = tryExchangeData(data, waitTimer);
    		// Progress counts tries within this frame size only, from mCurrentTestProgress + 1 up
    		// to + 20.
    		mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + count, mTotalTestProgress);
    		if (mInterrupted)
    		{
				return -2;
    		}

    		// -10 and -9 end the search the way an interruption does; any other nonzero code
    		// counts as one failed try.
    		switch (ret)
    		{
    		case 0:
    			//	Success
    			testParam.mTestSuccessCount++;
    			break;
    		case -10:
    			//	No device detected
    			return -2;
    		case -9:
    			return -2;
    		default:
    			break;
    		}
    		testParam.mTestTotalCount++;
    		testParam.mTestSuccessRate = (double)testParam.mTestSuccessCount / testParam.mTestTotalCount;
    		// theoryMax is the best rate still reachable if every remaining try up to 20 succeeds;
    		// theoryMin is the rate already fixed by the successes so far. After 10 tries with 3
    		// failures, max = (20 − 10 + 7) / 20 = 0.85 < 0.9, so the size fails at that point.
    		double theoryMaxSuccessRate = (double)(TestParam.TEST_TOTAL_MAX_COUNT - testParam.mTestTotalCount + testParam.mTestSuccessCount) / TestParam.TEST_TOTAL_MAX_COUNT;
    		double theoryMinSuccessRate = (double)testParam.mTestSuccessCount / TestParam.TEST_TOTAL_MAX_COUNT;
    		// Three tries with no success end the size before the 10-try minimum, and nothing is
    		// stored.
    		if ((0 == testParam.mTestSuccessCount) && (testParam.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT))
    		{
    			//	Early test failure
    			Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : test continue failure");
    			return -1;
    		}
    		else if (testParam.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT)
    		{
    			// theoryMin >= 0.9 needs 18 successes, so this fires at 18 of 18, 18 of 19 or 18
    			// of 20.
    			if (theoryMinSuccessRate >= TestParam.TEST_SUCCESS_RATE)
    			{
    				//	Early test success
    				Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : test success early and new param = " + testParam.toString());
    				mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
    				return 0;
    			}
    			else if (theoryMaxSuccessRate < TestParam.TEST_SUCCESS_RATE)
    			{
    				//	Early test failure
    				TestParam oldTestParam = mTestParamMap.get(testParam.mTestSuccessRate);
    				if (oldTestParam != null)
    				{
    					if (oldTestParam.mTestTotalCount < testParam.mTestTotalCount)
    					{
    						mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
    						Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : fail but higher rate param = " + testParam.toString());
    					}
					} else
					{
						mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
						Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : fail but first rate param  = " + testParam.toString());
					}
					Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : test fail and new param = " + testParam.toString());
    				return -1;
    			}
    		}
    		
    		if (testParam.mTestTotalCount >= TestParam.TEST_TOTAL_MAX_COUNT)
    		{
    			//	Reached max test count
    			mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
				if (testParam.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE)
				{
	    			Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : test max count for success and new param = " + testParam.toString());
	    			ret = 0;
	    			break;
				}
				else
				{
					ret = -1;
	    			Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataTest : test mac count for failure and new param = " + testParam.toString());
				}
    			break;
    		}
    	}
    	return ret;
    }
    
    /**
     * Try to exchange data overall test
     * @param param
     * @return result
     */
    protected int tryExchangeDataOverallTest(AudioCommParam param)
    {
    	int ret = 0;
    	// One TestParam serves all sizes; tryExchangeDataTest resets its counts and stores clones
    	// of it.
    	TestParam testParam = new TestParam();
    	for (byte[] exchangeData : mTestExchangeDataList)
		{
    		// The frame length on the shared param follows the size being tried, and testParam
    		// gets its own copy of that state.
    		param.XCP_setFrameLength((short)exchangeData.length);
    		testParam.mAudioCommParam = param.clone();
			
			mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", param.clone());
			
			ret = tryExchangeDataTest(exchangeData, testParam);
			// Moves the bar to the end of the 20-try span for this size, whatever count was
			// reached.
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + TestParam.TEST_TOTAL_MAX_COUNT, mTotalTestProgress);
			switch (ret)
			{
			case 0:
    			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + testParam.toString(), testParam.mAudioCommParam.clone());
				return ret;
			// -1 falls through to the next, smaller frame; after the last size, that -1 is
			// returned.
			case -1:
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + testParam.toString(), testParam.mAudioCommParam.clone());
				//	Continue next exchange data
				break;
			case -2:
    			mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + testParam.toString(), testParam.mAudioCommParam.clone());
				return ret;
			default:
    			Logger.shareInstance().writeLog(LOG_FILENAME,"tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + ret);
				continue;
			}
		}
		return ret;
    }
    
    /**
     * Routine for all the test tasks.
     * @return result code
     */
    protected int overallTestTask()
    {
    	int ret = -1;
    	// The extra launch wait applies to every parameter wait until a device first opens in this
    	// run.
    	mIsLaunchFlag = true;
    	for (float volume : mSendVolumeList)
    	{
    		for (int wave : mAudioSourceList)
    		{
    			for (int recvBaudrate : mRecvBaudRateList)
    			{
    				for (int voltage : mVoltageList)
    				{
			    		// Every setting goes on the single mCommParam, which tryOpen also edits
			    		// with the sample frequency.
			    		mCommParam.XCP_setSendVolume(volume);
			    		mCommParam.XCP_setAudioSource(wave);
			    		mCommParam.XCP_setRecvBaud((short)recvBaudrate);
			    		mCommParam.XCP_setVoltage((short)voltage);
			    		// The frame length goes back to 512 for the open and parameter steps;
			    		// tryExchangeDataOverallTest changes it for each size.
			    		mCommParam.XCP_setFrameLength((short)TEST_EXCHANGE_SIZE_MAX);
			    		int count = 0;
			    		
			    		ret = tryOpen(mCommParam);
    			// count adds one progress unit after tryOpen and one after tryOpenDevice.
    			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + (++count), mTotalTestProgress);
			    		if (ret == 0)
			    		{
			    			ret = tryOpenDevice(mCommParam);
    				mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + (++count), mTotalTestProgress);
			    			if (ret == 0)
			    			{
			    				mIsLaunchFlag = false;
								ret = tryExchangeDataOverallTest(mCommParam);
				    			if (ret == 0)
				    			{
				    				return ret;
            					}
			    			}
			    		}
    				// A combination that doesn't succeed advances the bar by exactly
    				// mOneTestProgress, whatever it reached inside.
    				mCurrentTestProgress += mOneTestProgress;
    				mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
			    		// -2 (interrupted or no device) and -3 (no sample frequency opened) end
			    		// the search; -1 moves on to the next combination.
			    		if (-2 == ret || -3 == ret)
			    		{
			    			return ret;
			    		}
    				}
    			}
    		}
    	}
    	// Reached only when no combination passed, and it returns the code of the last one, which
    	// is -1.
    	return ret;
    }


	//***************************** For CCommController *******************************************//


    /**
     *  Parameter Receiving
     * @param parameter
     */
    @Override
    public void onParameter(byte[] parameter)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onParameter");
		// Counts as a reply only while waitfor is pending; a frame arriving with no waiter is
		// ignored.
		synchronized (mWaitLock) {
			if (mWaitFlag)
			{
				mParamFlag = true;
				signalfor();
				Logger.shareInstance().writeLog(LOG_FILENAME,"onParameter len = " + parameter.length);
			}
        }
    }

    /**
     *  Data Receiving
     */
    @Override
    public void onData(byte[] data)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onData");
		// Same rule as onParameter, but it marks data for tryExchangeData.
		synchronized (mWaitLock) {
			if (mWaitFlag)
			{
				mDataFlag = true;
				signalfor();
				Logger.shareInstance().writeLog(LOG_FILENAME,"onData len = " + data.length);
			}
        }
    }

    /**
     * Cancel Call Back
     */
    @Override
    public void onCancel(byte[] data)
    {
    	// Logged only; it plays no part in the test flow.
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onCancel");
    }

    /**
     * Shutdown
     */
    @Override
    public void onShutdown(byte[] data)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onShutdown");
    }

    /**
     * Message
     */
    @Override
    public void onMessage(byte[] data)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onMessage");
    }

    /**
     * Error Call Back
     */
    @Override
    public void onError(int errorCode, String errorMessage)
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onError");
		// Unlike onParameter and onData, this stores the code and signals even with no wait
		// pending. resetTryParam clears a stale code before the next send.
		synchronized (mWaitLock) {
			mLastError = errorCode;
			signalfor();
			Logger.shareInstance().writeLog(LOG_FILENAME, "onError - code = " + errorCode + " " + errorMessage);
        }
    }
    
    /**
     * Device Plugged Call Back
     */
    @Override
    public void onDevicePlugged()
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onDevicePlugged");
    }

    /**
     * Device Unplugged Call Back
     */
    @Override
    public void onDeviceUnplugged()
    {
    	Logger.shareInstance().writeLog(LOG_FILENAME,"onDeviceUnplugged");
    }
    
    /**
     * Send Call Back
     */
	@Override
    public void onSend(byte type) {
		Logger.shareInstance().writeLog(LOG_FILENAME, "onSend type = " + type);
	}


}
