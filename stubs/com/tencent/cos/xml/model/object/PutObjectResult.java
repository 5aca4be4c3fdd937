/*
 * Stand-in for the Tencent COS SDK's PutObjectResult: the stored object's ETag (quoted, as the
 * service sends it) and its URL.
 */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlResult;

public class PutObjectResult extends CosXmlResult {
    public final String eTag;
    public final String accessUrl;

    public PutObjectResult(String eTag, String accessUrl) {
        super(200, "OK");
        this.eTag = eTag;
        this.accessUrl = accessUrl;
    }
}
