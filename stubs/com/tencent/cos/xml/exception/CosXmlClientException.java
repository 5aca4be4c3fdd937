/*
 * Stand-in for the Tencent COS SDK's CosXmlClientException: a request that failed on the client
 * side (credentials, local file, cancel), with its error code.
 */
package com.tencent.cos.xml.exception;

import com.tencent.qcloud.core.common.QCloudClientException;

public class CosXmlClientException extends QCloudClientException {
    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
