/*
 * PackData returns the frame count; GetPackByIndex then reads frames 0 to count - 1.
 */
package com.landicorp.robert.comm.link;

/**
 * 分包工具：把数据按包大小切成若干 CommPackage。
 */
public interface IToolPack {
    int PackData(byte dataType, byte[] data);

    int GetPackCount();

    CommPackage GetPackByIndex(int index);
}
