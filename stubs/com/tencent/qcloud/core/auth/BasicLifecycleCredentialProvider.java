/*
 * Stand-in for the Tencent Cloud SDK core's BasicLifecycleCredentialProvider: the app supplies
 * fetchNewCredentials; the service asks getCredentials before each request.
 */
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public abstract class BasicLifecycleCredentialProvider {
    protected abstract QCloudLifecycleCredentials fetchNewCredentials() throws QCloudClientException;

    /** Fetches the credentials anew and refuses missing or expired ones. */
    public QCloudLifecycleCredentials getCredentials() throws QCloudClientException {
        QCloudLifecycleCredentials credentials = fetchNewCredentials();
        if (credentials == null || !credentials.isValid()) {
            throw new QCloudClientException("credentials are missing or expired");
        }
        return credentials;
    }
}
