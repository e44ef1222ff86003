/*
 * The decode thread calls UnPackData only after AddPack returned 0 and IsUnPack is true.
 */
package com.landicorp.robert.comm.link;

/**
 * 组包工具：收集收到的 CommPackage，收齐后拼出数据。
 */
public interface IToolUnPack {
    int AddPack(byte[] data);

    boolean IsUnPack();

    byte[] UnPackData();
}
