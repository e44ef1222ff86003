package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

public class PackageTool implements IToolPack,IToolPackContext,IToolUnPack {
    protected List<CommPackage> mPackList=new ArrayList<CommPackage>();  //****packet list.
    protected int mPackSize=256;                  //****packet size.
    protected short mPackNum=0;                  //****packet number(next packet should use).
    private static final String LOG_FILENAME = "I-PackageTool.txt";

    /**
     * Construct.
     */
    public PackageTool()
    {
    }

    /**
     * Construct, allow to set packet size.
     * @param packSize int, packet size.
     */
    public PackageTool(int packSize)
    {
        SetPackSize(packSize);
    }

    /**
     * Set packet size. Caution, do NOT set packet size when pack process is running which is unpredictable.
     * @param packSize int, packet size.
     */
    public void SetPackSize(int packSize)
    {
        mPackSize=packSize;
    }

    /**
     * Get current packet size.
     * @return int, packet size.
     */
    public int GetPackSize()
    {
        return mPackSize;
    }

    /**
     * Reset packet tool context.
     */
    @Override
    public void ResetContext()
    {
        mPackList.clear();
        mPackNum=0;
    }

    /**
     * Set next packet number.
     * @param packNum short, next packet number.
     */
    public void SetPackNum(short packNum)
    {
        mPackNum=packNum;
    }

    /**
     * Get next packet number.
     * @return short, current packet number(next packet)
     */
    public short GetPackNum()
    {
        return mPackNum;
    }

    /**
     * Calc packet list's LRC, include packet type,number and length
     * @param packages List<CommPackage>,packet list.
     * @return byte, LRC value.
     */
    protected byte CalcLRCForPacks(List<CommPackage> packages)
    {
        // An empty list gives 0. Only the low 16 bits of the total length count, so totals of
        // 70000 and 4464 give the same checksum.
        byte LRC=0;
        int totallen=0;

        if(packages.size()>0)
        {
            int frameNum=packages.get(0).getFrameNumber();
            LRC^=(byte)packages.get(0).getFrameType();
            LRC^=(byte)((frameNum>>8)&0xFF);
            LRC^=(byte)(frameNum & 0xFF);
            for(int i=0;i< packages.size();i++)
            {
                totallen+=packages.get(i).getFrameLength();
                LRC^=CommPackage.CalcLRC(packages.get(i).getFrameData(),0,packages.get(i).getFrameData().length);
            }
            LRC^=(byte)((totallen>>8)&0xFF);
            LRC^=(byte)(totallen & 0xFF);
        }
        return LRC;
    }

    /**
     * Calc packet list's LRC, include packet type,number and length
     * @param packages List<CommPackage>,packet list.
     * @param cPackage CommPackage, the last packet which is not yet in the list.
     * @return byte, LRC value.
     */
    protected byte CalcLRCForPacks(List<CommPackage> packages,CommPackage cPackage)
    {
        // By XOR's order independence this equals the list overload on the list with cPackage
        // appended, except the type byte comes from cPackage. With an empty list the frame number
        // is cPackage's own.
        byte LRC=0;
        int totallen=0;
        int frameNum=0;

        totallen+=cPackage.getFrameLength();
        frameNum=cPackage.getFrameNumber();
        LRC^=CommPackage.CalcLRC(cPackage.getFrameData(),0,cPackage.getFrameData().length);

        if(packages.size()>0)
        {
            frameNum=packages.get(0).getFrameNumber();
            for(int i=0;i< packages.size();i++)
            {
                totallen+=packages.get(i).getFrameLength();
                LRC^=CommPackage.CalcLRC(packages.get(i).getFrameData(),0,packages.get(i).getFrameData().length);
            }
        }

        LRC^=(byte)cPackage.getFrameType();
        LRC^=(byte)((frameNum>>8)&0xFF);
        LRC^=(byte)(frameNum & 0xFF);
        LRC^=(byte)((totallen>>8)&0xFF);
        LRC^=(byte)(totallen & 0xFF);


        return LRC;
    }

    /**
     * Calc LRC for single packet mode.
     * @param cPackage CommPackage.
     * @return byte, LRC.
     */
    protected byte CalcLRCForSingleFrame(CommPackage cPackage)
    {
        byte LRC=0;
        LRC^=cPackage.getFrameType();
        LRC^=(byte)((cPackage.getFrameNumber()>>8)&0xFF);
        LRC^=(byte)((cPackage.getFrameNumber())&0xFF);
        LRC^=(byte)((cPackage.getFrameLength()>>8)&0xFF);
        LRC^=(byte)((cPackage.getFrameLength())&0xFF);
        // Here the data LRC covers getFrameLength() bytes, while the multi-frame checksums use the
        // whole array length.
        LRC^=CommPackage.CalcLRC(cPackage.getFrameData(),0,cPackage.getFrameLength());
        return LRC;
    }

    /**
     * Pack data bytes. We can set packet type.
     * @param dataType byte, packet type.
     * @param data byte[], data bytes.
     * @return int, packet count, it means we packet data into 'count' pieces.
     */
    public int PackData(byte dataType,byte[] data)
    {
        // Each call replaces the earlier frames, but mPackNum keeps counting across calls.
        mPackList.clear();
        if(data!=null)
        {
            // Ceiling division. 600 bytes at size 256 give 3 frames of 256, 256 and 88, and 512
            // bytes give 2 full frames. The size must be positive. An empty array yields no frames
            // and returns 0.
            int packCount=(data.length+mPackSize-1)/mPackSize;
            int multiFrameCount=packCount-1;
            //计算最后一帧数据的长度
            int lastFrameDataLen=data.length%mPackSize;
            //如果是0，说明刚好分段，否则说明最后一帧长度小于mPackSize
            if (lastFrameDataLen==0) {
                lastFrameDataLen=mPackSize;
            }
            CommPackage multiFrame;//分帧
            byte[] frameData;//帧数据
            //组织多帧消息
            for(int i=0;i<multiFrameCount;i++){
                frameData=new byte[mPackSize];
                System.arraycopy(data,i*mPackSize,frameData,0,mPackSize);
                //生成分帧
                multiFrame=new CommPackage(frameData,dataType, mPackNum,false);
                mPackList.add(multiFrame);
                mPackNum++;
            }
            if(packCount>0){
                //组织末尾帧消息
                frameData=new byte[lastFrameDataLen];
                System.arraycopy(data,(packCount-1)*mPackSize,frameData,0,lastFrameDataLen);
                //生成结尾帧对象
                multiFrame=new CommPackage(frameData,dataType, mPackNum,true);
                mPackList.add(multiFrame);
                mPackNum++;
                //计算校验码
                byte lrc=CalcLRCForPacks(mPackList);
                // The checksum is stored only on the last frame and covers every frame just built.
                mPackList.get(mPackList.size()-1).setFrameLRC(lrc);
            }
        }
        else
        {
            //生成结尾帧对象
            CommPackage multiFrame=new CommPackage(null,dataType, mPackNum,true);
            mPackList.add(multiFrame);
        }
        return mPackList.size();
    }

    /**
     * Get current packets count.
     * @return int, current packets count.
     */
    public int GetPackCount()
    {
        return mPackList.size();
    }

    /**
     * get CommPackage by index.
     * @param index int, index.
     * @return CommPackage.
     */
    public CommPackage GetPackByIndex(int index)
    {
        if(index<mPackList.size())
        {
            return mPackList.get(index);
        }
        return null;
    }

    /**
     * Unpack data from packet list.
     * @return byte[], data bytes.
     */
    public byte[]UnPackData()
    {
        // Returns null until the last frame carries ETX 3, the same test as IsUnPack(), so a
        // partly received message is never joined.
        if(mPackList.size()>0 && mPackList.get(mPackList.size()-1).getETX()==3){
            //单帧数据直接返回，多帧需要把各帧数据域拼接起来
            byte frameType=mPackList.get(mPackList.size()-1).getFrameType();
            byte[] data;
            // For types 65 and 78 only the last frame is returned, as a copy, and only it is
            // removed; any other frames stay.
            if(65==frameType || 78==frameType ){
                data=mPackList.get(mPackList.size()-1).getFrameData();
                if(data!=null){
                    //拷贝，进行转移
                    data=data.clone();
                }
                mPackList.remove(mPackList.size()-1);
            }else{
                //计算总长度
                int totalLen=0;
                for(int i=0;i< mPackList.size();i++){
                    byte[] frameData=mPackList.get(i).getFrameData();
                    if(frameData!=null){
                        totalLen+=frameData.length;
                    }
                }
                // Frames are joined in list order, frames with null data are skipped, and the list
                // is then cleared.
                data=new byte[totalLen];
                int pos=0;
                for(int i=0;i< mPackList.size();i++){
                    byte[] frameData=mPackList.get(i).getFrameData();
                    if(frameData!=null){
                        System.arraycopy(frameData,0,data,pos,frameData.length);
                        pos+=frameData.length;
                    }
                }
                //清空消息集合
                mPackList.clear();
            }
            return data;
        }
        return null;
    }

    /**
     * Add packet to packet list.
     * @param cPackage CommPackage.
     * @return int, the status of adding packet to packet list.
     * 0: normal. minus number: something was wrong.
     */
    public int AddPack(CommPackage cPackage)
    {
        int error=cPackage.GetLastError();
        // Only package states 0 and -10 are handled; any other code is passed back unchanged.
        if(error==0 || -10==error)
        {
            // Frame numbers are 16-bit and wrap, so the difference is cast back to short. Frame
            // -32768 after mPackNum 32767 gives (short)-65535 = 1, the expected successor. On this
            // side mPackNum holds the last accepted number, not the next to send.
            int sep=(short)(cPackage.getFrameNumber()-mPackNum);
            // Type 80 starts over: the list is emptied and sep forced to 1, so the frame takes the
            // multi-frame path whatever its number and is never treated as a duplicate.
            if ( cPackage.getFrameType()==80) {
               //清空剩余的帧
                mPackList.clear();
                //增加一条，用于解析
                sep=1;
            } else if( cPackage.getFrameType()==65 || cPackage.getFrameType()==78){
                //单帧数据，直接进行校验
                byte LRC=CalcLRCForSingleFrame(cPackage);
                // Types 65 and 78 skip the number checks and do not move mPackNum. They are
                // appended even when earlier frames remain, and UnPackData then takes only this
                // last frame.
                if(LRC==cPackage.getFrameLRC())
                {
                    mPackList.add(cPackage);
                    return 0;
                }
                return -4;
            }

            if(sep==0){
                return -11;//duplicate package,just drop it.
            }else{
                if(mPackList.size()>0){
                    //断开重连模式，对于不是面重发回来的包头直接丢弃
                    int dif=(short)(cPackage.getFrameNumber()-mPackNum);
                    // Any frame other than the direct successor of the last accepted one discards
                    // the partial message, so after a gap this frame becomes the first of a new
                    // one.
                    if(dif!=1){
                        mPackList.clear();
                    }
                }
                //多帧数据
                if( cPackage.getETX()==3 && error==0)
                {
                    //利用消息列表内容计算校验码
                    byte LRC=CalcLRCForPacks(mPackList,cPackage);
                    // A failed check returns -4 without adding the frame or moving mPackNum, so
                    // the earlier frames stay for a resend of the final one.
                    if(LRC==cPackage.getFrameLRC())
                    {
                        //记录相应包列表
                        mPackNum=cPackage.getFrameNumber();
                        //加入收集列表
                        mPackList.add(cPackage);
                        return 0;
                    }
                    return -4;
                }
                else if(cPackage.getETX()==23 && error==-10)
                {
                    //package is not finish.
                    mPackNum=cPackage.getFrameNumber();
                    mPackList.add(cPackage);
                    return -10;
                }
                else
                {
                    throw new IllegalStateException("PackageTool:AddPack ETX state ["+cPackage.getETX()+"] or CommPackage state ["+error+"] is wrong.");
                }
            }
        }
        else
        {
            return error;
        }
    }

    /**
     * Add packet info to packet queue, the same as method 'AddPack(CommPackage cPackage)',just another representation.
     * @param data byte[], data bytes of packet.
     * @return the status of adding packet to packet list.
     * 0: normal. minus number: something was wrong.
     */
    public int AddPack(byte[] data)
    {
        CommPackage newPack=new CommPackage(data);
        return AddPack(newPack);
    }

    /**
     * Judge if the packet list is full. That means ETX is already been set to ETX, then it can be unpacked.
     * @return true: full. false: not full.
     */
    @Override
    public boolean IsUnPack()
    {
        if(mPackList.size()>0 && mPackList.get(mPackList.size()-1).getETX()==3)
        {
            return true;
        }
        return false;
    }
}
