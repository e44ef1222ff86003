/*
 * Runs a background thread that feeds 16-bit mono PCM to an AudioTrack in stream mode. Callers
 * queue byte payloads (encoded here behind a leading stretch of silence) or raw samples through
 * Play, and run() takes one item per pass and writes it in chunks, writing a prepared mute buffer
 * whenever the queue is empty. Playback starts suspended: the constructor builds the track,
 * start() launches the thread, ResumePlay starts output and Stop ends the loop. run() holds the
 * thread's own monitor except while waiting, and SuspendPlay, ResumePlay and Stop use that monitor
 * to wait for the thread to park. Results go back as Handler messages: what=0 for a played tagged
 * item, -1 for a failed write and -4 for a failed resume.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.landicorp.robert.comm.control.Logger;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;

/**
 * 播放线程类
 *
 */
public class PlayThread extends Thread{
    /**
     * One queued item: the samples to write plus two caller tags that come back as arg1 and arg2
     * of the result message. bCallBack is set only by the tagged Play overloads, and without it no
     * message is sent for the item.
     */
    public class PlayData{
        public PlayData(short[] data){
            this.data=data;
        }
        public int tag1=TAG_NONE;
        public int tag2=TAG_NONE;
        public boolean bCallBack=false;
        public short[] data=null;
    }
    //采样率
    protected int m_sampleRate=44100;
    //播放缓冲区大小，系数
    protected int m_playBufRate=2;
    protected int m_playBaudRate= 3675;
    protected AudioTrack audioTrack=null;
    /**
     * Minimum buffer size from getMinBufferSize. Multiplied by m_playBufRate, it sets the track
     * buffer, the size of the idle mute buffer and the largest chunk passed to one write call.
     */
    protected int playBufSize=0;
    protected boolean bExit=false;
    //线程挂起机制
    protected SyncQueue<PlayData> playQueue=new SyncQueue<PlayThread.PlayData>();
    //最小音量、最大音量，主要用于软件静音、软件开声
    protected float m_leftVolumn=AudioTrack.getMaxVolume();
    protected float m_rightVolumn=AudioTrack.getMaxVolume();
    /**
     * m_minVolumn stays at the platform minimum and is what SetSoftMute applies. m_maxVolumn is
     * replaced in the constructor by the configured volume and is what SetSoftPower applies.
     */
    protected float m_minVolumn=AudioTrack.getMinVolume();
    protected float m_maxVolumn=AudioTrack.getMaxVolume();

    //编码解码类对象
    protected Encode encode=null;
    //静音时间(s)
    private static final float MUTE_TIME=0.1f;

    //回调组件句柄
    protected Handler mRoutineHandler=null;

    public final static int TAG_NONE=-1;

    //播放静音包
    protected short[] mMuteData =null;
    //是否挂起
    protected boolean bSuspend =true;
    //锁对象
    protected Object lockObject=new Object();
    public static final String LOG_FILENAME = "I-PlayThread.txt";

    /**
     * 构造函数
     * @param param
     */
    public PlayThread(CSetting param){
        // The one configured volume sets both channels and also the maximum used by SetSoftPower.
        // The track is built here on the caller's thread, so playBufSize is known before init()
        // runs on the play thread.
        m_sampleRate=param.getPlaySampleRate();
        m_playBaudRate=param.getPlayBaudRate();
        m_playBufRate=param.getPlayBufRate();
        m_leftVolumn=param.getPlayVolume();
        m_rightVolumn=param.getPlayVolume();
        m_maxVolumn=param.getPlayVolume();

        //编码解码工具类对象
        encode=param.getEncode();
        //获取回调组件句柄
        mRoutineHandler=param.getRoutineHandler();

        initForAudioTrack();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }

    /**
     *
     * 方法描述：初始化
     */
    protected void init(){

        // init() is called from run(), so this raises the priority of the play thread. The mute
        // buffer is m_playBufRate*playBufSize samples, e.g. 2 × 4000 = 8000. A size of zero or
        // less, as when getMinBufferSize returned an error code, aborts with an exception. The
        // buffer is queued once here, so the first item played after resuming is silence.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        int muteBufSize=m_playBufRate*playBufSize;
        if(muteBufSize<=0){
            throw new IllegalArgumentException("Arguments Error: PlayThread init() EncodeMuteData throw Exception");
        }
        mMuteData =EncodeMuteData(muteBufSize);
        //播放静音信号
        Play(mMuteData);
    }

    /**
     * 多次尝试开启audioTrack机制
     * @return
     */
    protected boolean tryForStartAudioTrack()
    {
        // If the first start fails, the track is released and rebuilt before one more attempt.
        // After releaseAudioTrack has set audioTrack to null, as run() does after a failed write,
        // the first attempt fails at once and only the rebuilt track is tried.
        boolean ret=true;
        ret=startForAudioTrack();
        if(!ret)
        {
            releaseAudioTrack();
            initForAudioTrack();
            ret=startForAudioTrack();
        }
        return ret;
    }

    /**
     *
     * 方法描述：初始化AudioTrack
     * @return
     */
    protected boolean initForAudioTrack(){
        boolean ret=true;
        try{
            playBufSize=AudioTrack.getMinBufferSize(m_sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, m_playBufRate*playBufSize, AudioTrack.MODE_STREAM);
            // A track that failed to initialize stays in audioTrack. startForAudioTrack checks its
            // state again and refuses to play it.
            if(AudioTrack.STATE_INITIALIZED!=audioTrack.getState()){
                ret=false;
            }
        }catch(Exception e){
            Log.e("PlayThread", "PlayThread : initForAudioTrack exception...");
            e.printStackTrace();
            ret=false;
        }
        return ret;
    }

    /**
     *
     * 方法描述：开启AudioTrack
     * @return
     */
    protected boolean startForAudioTrack(){
        boolean ret=true;
        try{
            if(audioTrack!=null && AudioTrack.STATE_INITIALIZED==audioTrack.getState()){
                audioTrack.play();
                if(audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING)
                {
                    ret = false;
                }else{
                    // Every successful start reapplies the current soft volume, so a soft
                    // mute set earlier survives a resume.
                    if(audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn)!=AudioTrack.SUCCESS)
                        Log.e("AudioTrack", "setStereoVolume fail...");
                }
            }else{
                ret = false;
            }
        }catch(IllegalStateException e){
            Log.e("PlayThread", "audioTrack play() fail...throw exception(1)");
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     *
     * 方法描述：暂停AudioTrack
     */
    protected void stopAudioTrack(){
        try{
            // A track that is already stopped is not stopped again. Exceptions are printed and
            // swallowed, so suspending never fails here.
            if(audioTrack!=null && audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
                try{
                    audioTrack.stop();

                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     *
     * 方法描述：释放AudioTrack
     */
    protected void releaseAudioTrack(){
        try{
            if(audioTrack!=null){
                if(audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
                    audioTrack.stop();
                }
                // With audioTrack set to null, every start attempt fails until initForAudioTrack
                // builds a new track.
                audioTrack.release();
                audioTrack=null;
            }
        }catch(Exception e){
            Log.e("PlayThread", "PlayThread : releaseAudioTrack exception...");
            e.printStackTrace();
        }
    }

    /**
     *
     * 方法描述：释放资源
     */
    protected void release(){
        releaseAudioTrack();
        if(playQueue!=null){
            playQueue.clear();
        }
    }

    /**
     *
     * 方法描述：挂起播放
     * @return
     */
    public boolean SuspendPlay(){
        // This only sets the flag, and run() stops the track on its next pass. The empty
        // synchronized(this) block cannot be entered while run() holds the monitor outside wait(),
        // so the caller blocks until the play thread has finished its current item and parked, or
        // has left run().
        synchronized(lockObject)
        {
            if(!bSuspend)
            {
                bSuspend =true;
            }
            synchronized(this){
            }
        }
        return true;
    }

    /**
     *
     * 方法描述：继续播放
     * @return
     */
    public boolean ResumePlay(){
        boolean ret=true;
        // The track is started on the caller's thread while holding the thread monitor, which
        // run() releases only inside wait(). On success, notify() wakes that wait. On failure,
        // bSuspend stays true, so the thread keeps waiting, and what=-4 is posted.
        synchronized(lockObject)
        {
            if(bSuspend)
            {
                synchronized(this){
                    if(tryForStartAudioTrack())
                    {
                        bSuspend =false;
                        notify();
                    }
                    else
                    {
                        ret=false;
                        if(mRoutineHandler!=null){
                            Message msg=mRoutineHandler.obtainMessage(-4, 0, 0, null);
                            msg.sendToTarget();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     *
     * 方法描述：软件方式设置音量
     * @param leftVolumn
     * @param rightVolumn
     */
    protected void SetSoftVolumn(float leftVolumn,float rightVolumn){
        // Runs under lockObject, so it cannot interleave with SuspendPlay or ResumePlay. If
        // setStereoVolume throws, the exception is printed and the stored values are kept.
        synchronized(lockObject)
        {
            try{
                m_leftVolumn=leftVolumn;
                m_rightVolumn=rightVolumn;
                if(audioTrack!=null){
                    audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * 方法描述：软件方式静音
     */
    public void SetSoftMute(){
        SetSoftVolumn(m_minVolumn, m_minVolumn);
    }

    /**
     *
     * 方法描述：软件方式开声
     */
    public void SetSoftPower(){
        SetSoftVolumn(m_maxVolumn, m_maxVolumn);
    }

    /**
     *
     * 方法描述：播放音频数据
     * @param data
     */
    public void Play(byte[] data){
        // The payload is encoded on the caller's thread, so the queue holds samples that are ready
        // to write.
        short[] dataPulse=EncodeData(data);
        playQueue.increase(new PlayData(dataPulse));
    }

    /**
     *
     * 方法描述：播放音频数据
     * @param data
     */
    public void Play(short[] data){
        playQueue.increase(new PlayData(data));
    }

    /**
     *
     * 方法描述：播放数据
     * @param data
     * @param iTag1
     * @param iTag2
     * @throws IllegalArgumentException
     */
    public void Play(byte[] data,int iTag1,int iTag2) throws IllegalArgumentException{
        // A tagged item reports its success or failure through the handler, with iTag1 and iTag2
        // as arg1 and arg2.
        short[] dataPulse=EncodeData(data);
        PlayData playData=new PlayData(dataPulse);
        playData.tag1=iTag1;
        playData.tag2=iTag2;
        playData.bCallBack=true;
        playQueue.increase(playData);
    }
    /**
     *
     * @param data
     */
    public void Play(short[] data,int iTag1,int iTag2) throws IllegalArgumentException{
        PlayData playData=new PlayData(data);
        playData.tag1=iTag1;
        playData.tag2=iTag2;
        playData.bCallBack=true;
        playQueue.increase(playData);
    }

    /**
     *
     * 方法描述：放音耗时
     * @param data
     */
    public int PlayTime(byte[] data){
        int playTime=0;
        if(data!=null && m_sampleRate>0){
            // The duration includes the mute prefix. At 44100 Hz the prefix is 4410 samples, so a
            // payload that encodes to 39690 samples gives 44100 / 44100 × 1000 = 1000 ms. The cast
            // truncates fractions of a millisecond.
            int lengthOfEncodeData=lengthOfEncodeData(data);
            if(lengthOfEncodeData>0){
                playTime=(int)( (double)lengthOfEncodeData/m_sampleRate*1000);
            }
        }
        return playTime;
    }
    /**
     *
     * @param data
     */
    public int PlayTime(short[] data){
        int playTime=0;
        if(data!=null && m_sampleRate>0){
            playTime=(int)( (double)data.length/m_sampleRate*1000);
        }
        return playTime;
    }

    /**
     *
     * 方法描述：播放静音信号
     * @param length
     */
    public void PlayMuteStream(int length){
        // length is a sample count. The item has no tags, so no message is sent for it.
        short[] muteData=EncodeMuteData(length);
        playQueue.increase(new PlayData(muteData));
    }

    /**
     *
     * 方法描述：停止播放
     */
    public void Stop(){
        // SuspendPlay first waits for the play thread to park. bExit and interrupt() then end its
        // wait. The empty block cannot be entered while the play thread holds its monitor outside
        // wait().
        SuspendPlay();
        bExit=true;

        interrupt();
        synchronized(this)
        {

        }
    }

    /**
     * 方法描述：播放刷新---阻塞
     */
    public void Flush()
    {
            // Returns at once when suspended or stopping. Otherwise it polls every 10 ms until the
            // queue is empty. In each round, SuspendPlay blocks until the play thread has finished
            // its current item and parked, and ResumePlay restarts it. An empty queue means the
            // last item was taken, not that it has finished playing.
            if(bSuspend ||bExit)
                return;
            while (playQueue.getCurrentCount()>0)
            {
                SuspendPlay();
                ResumePlay();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * 方法描述：复位
     */
    public void Reset(){
        // Only queued items are dropped. An item that run() has already taken is still written to
        // the end.
        if(playQueue!=null){
            playQueue.clear();
        }
    }

    protected int lengthOfMuteData(){
        // 0.1 s worth of samples, e.g. 4410 at 44100 Hz.
        return (int)(m_sampleRate*MUTE_TIME);
    }
    protected int lengthOfEncodeData(byte[] data){
        return encode.LengthOfEncodeData(data)+lengthOfMuteData();
    }

    /**
     * 编码音频数据
     * @param data
     * @return
     */
    public short[]  EncodeData(byte[] data){
        // The output holds the mute prefix followed by the encoded payload. EncodeMuteStream
        // returns the index just past the prefix (4410 at 44100 Hz), and EncodeData writes from
        // there. The array is sized by lengthOfEncodeData, so it depends on
        // Encode.LengthOfEncodeData matching what EncodeData writes. Each buffer is also written
        // to the playQueue.pcm log.
        short[] muteData=new short[lengthOfEncodeData(data)];
        int iIndex=0;
        iIndex=encode.EncodeMuteStream(muteData, iIndex, lengthOfMuteData());
        encode.EncodeData(muteData, iIndex, data, data.length);
        Logger.shareInstance().writeLog("playQueue.pcm", muteData);

        return muteData;
    }

    /**
     * 编码静音数据
     * @param totalLength
     * @return
     */
    protected short[] EncodeMuteData(int totalLength){
        short[] muteData=new short[totalLength];
        encode.EncodeMuteStream(muteData, 0, totalLength);
        return muteData;
    }

    @Override
    public synchronized void start(){
        // bSuspend is forced true, so run() parks right after init() and plays nothing until
        // ResumePlay.
        bExit=false;
        bSuspend =true;
        super.start();
    }

    @Override
    public void run(){

        // run() holds this monitor for its whole life and releases it only inside wait().
        // super.run() does nothing here, because the thread is built without a Runnable.
        synchronized(this){
            super.run();

            try{
                init();

                while(true){
                    if(bSuspend){
                        stopAudioTrack();
                        // An interrupt left over from SuspendPlay does not end the wait, so no data
                        // is taken while suspended; one from Stop does, and the bExit check below
                        // ends the loop.
                        while(bSuspend && !bExit){
                            try{
                                wait();
                            }catch(InterruptedException e){

                            }
                        }
                        startForAudioTrack();
                    }
                    if(bExit){
                        break;
                    }
                    short[] playSound=null;
                    int nTag1=PlayThread.TAG_NONE;
                    int nTag2=PlayThread.TAG_NONE;
                    boolean bCanCallBack=false;
                    //判断是否要播放静音信号(是否有数据要放，如果没有数据可放才放静音)
                    PlayData playData=getPlayData();
                    if(playData!=null){
                        playSound=playData.data;
                        nTag1=playData.tag1;
                        nTag2=playData.tag2;
                        bCanCallBack=playData.bCallBack;
                        Logger.shareInstance().writeLog( LOG_FILENAME, "Play data..." );
                    }else{
                        // The base getPlayData returns null when the queue is empty, and the mute
                        // buffer is written instead. This keeps the track fed continuously while
                        // playing.
                        playSound= mMuteData;
                    }
                    if(playSound!=null && playSound.length>0){
                        int curPackageIndex=0;
                        int leftPackageCount=playSound.length;
                        int spanPackageCount=0;
                        int remainPackageCount=0;

                        //播放循环
                        while(leftPackageCount>0){
                            spanPackageCount=0;
                            remainPackageCount=leftPackageCount;
                            // Writes go in chunks of at most playBufSize*m_playBufRate samples.
                            // With 8000 per chunk, for example, a 10000-sample item takes a write
                            // of 8000 and then one of 2000. A write that returns zero or a
                            // negative error stops the item with samples left over.
                            if(remainPackageCount>playBufSize*m_playBufRate){
                                spanPackageCount=playBufSize*m_playBufRate;
                            }else{
                                spanPackageCount=remainPackageCount;
                            }
                            int written=audioTrack.write(playSound, curPackageIndex, spanPackageCount);
                            if(written>0){
                                leftPackageCount-=written;
                                curPackageIndex+=written;
                            }else{
                                break;
                            }
                        }
                        // Success is posted as what=0, with the tags and the played samples as
                        // obj. The mute filler never reports, because bCanCallBack stays false for
                        // it.
                        if(leftPackageCount<=0){
                            if(mRoutineHandler!=null && bCanCallBack){
                                Message msg=mRoutineHandler.obtainMessage(0, nTag1, nTag2, playSound);
                                msg.sendToTarget();
                            }
                        }else{
                            //不能播放，激活audioTrack
                            releaseAudioTrack();
                            // After a failed write, the track is discarded and rebuilt, and the
                            // rest of the item is dropped. For a tagged item this is reported as
                            // what=-1.
                            tryForStartAudioTrack();
                            if(mRoutineHandler!=null && bCanCallBack){
                                Message msg=mRoutineHandler.obtainMessage(-1, nTag1, nTag2, playSound);
                                msg.sendToTarget();
                            }
                        }
                    }
                }
            }catch(Exception e){
                // Any exception ends the thread. The finally block releases the track and clears
                // the queue.
                Log.e("PlayThread", "PlayThread-Exception...");
                e.printStackTrace();
            }finally{
                release();
            }
        }
    }

    /**
     *
     * 方法描述：获取数据
     * @return
     */
    protected PlayData getPlayData(){
        PlayData playData=null;
        // Never blocks: it returns null when the queue is empty, and run() then writes the mute
        // buffer.
        if(playQueue.getCurrentCount()>0){
            playData=playQueue.decrease(1);
        }
        return playData;
    }
}
