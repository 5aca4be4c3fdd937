/*
 * Stand-in for the Tencent COS SDK's HeadObjectResult: the object's headers, lower-case names.
 */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlResult;

import java.util.List;
import java.util.Map;

public class HeadObjectResult extends CosXmlResult {
    public final Map<String, List<String>> headers;

    public HeadObjectResult(Map<String, List<String>> headers) {
        super(200, "OK");
        this.headers = headers;
    }
}
