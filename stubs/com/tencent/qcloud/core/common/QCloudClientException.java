/*
 * Stand-in for the Tencent Cloud SDK core's QCloudClientException: an error found on the client
 * side, before or without an answer from the service.
 */
package com.tencent.qcloud.core.common;

public class QCloudClientException extends Exception {
    public QCloudClientException(String message) {
        super(message);
    }

    public QCloudClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
