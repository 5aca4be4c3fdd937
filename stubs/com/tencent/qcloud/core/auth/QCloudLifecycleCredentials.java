/*
 * Stand-in for the Tencent Cloud SDK core's QCloudLifecycleCredentials: a secret id and key that
 * hold until an expiry time (seconds since the epoch).
 */
package com.tencent.qcloud.core.auth;

public abstract class QCloudLifecycleCredentials {
    protected final String secretId;
    protected final String secretKey;
    protected final long expiredTime;

    protected QCloudLifecycleCredentials(String secretId, String secretKey, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.expiredTime = expiredTime;
    }

    /** False when the id or key is missing or the expiry time has passed. */
    public boolean isValid() {
        return secretId != null && !secretId.isEmpty() && secretKey != null && !secretKey.isEmpty()
                && System.currentTimeMillis() / 1000 < expiredTime;
    }
}
