/*
 * ResetContext discards collected state; the decode thread calls it on reset.
 */
package com.landicorp.robert.comm.link;

/**
 * 分包/组包工具的上下文。
 */
public interface IToolPackContext {
    void ResetContext();
}
