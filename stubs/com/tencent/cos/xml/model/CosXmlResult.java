/*
 * Stand-in for the Tencent COS SDK's CosXmlResult: the status of a successful answer.
 */
package com.tencent.cos.xml.model;

public abstract class CosXmlResult {
    private final int httpCode;
    private final String httpMessage;

    protected CosXmlResult(int httpCode, String httpMessage) {
        this.httpCode = httpCode;
        this.httpMessage = httpMessage;
    }

    public String printResult() {
        return httpCode + " " + httpMessage;
    }
}
