/*
 * Stand-in for the Tencent Cloud SDK core's SessionQCloudCredentials: temporary keys with their
 * session token.
 */
package com.tencent.qcloud.core.auth;

public class SessionQCloudCredentials extends QCloudLifecycleCredentials {
    private final String sessionToken;

    public SessionQCloudCredentials(String secretId, String secretKey, String sessionToken, long startTime, long expiredTime) {
        super(secretId, secretKey, expiredTime);
        this.sessionToken = sessionToken;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && sessionToken != null && !sessionToken.isEmpty();
    }
}
