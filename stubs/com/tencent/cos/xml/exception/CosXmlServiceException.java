/*
 * Stand-in for the Tencent COS SDK's CosXmlServiceException: the storage service answered with an
 * error status.
 */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(int statusCode, String errorCode, String message) {
        super(statusCode + " " + errorCode + ": " + message);
    }
}
