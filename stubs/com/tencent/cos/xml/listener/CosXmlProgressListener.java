/*
 * Stand-in for the Tencent COS SDK's CosXmlProgressListener: bytes done out of the total.
 */
package com.tencent.cos.xml.listener;

public interface CosXmlProgressListener {
    void onProgress(long progress, long max);
}
