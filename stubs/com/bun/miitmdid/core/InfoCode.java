/*
 * Stand-in for the MSA device-ID SDK's InfoCode (the SDK is not served by Maven Central): the
 * result codes of MdidSdkHelper.InitSdk.
 */
package com.bun.miitmdid.core;

public class InfoCode {
    /** the ids were given to the listener before InitSdk returned */
    public static final int INIT_INFO_RESULT_OK = 0;
    /** the ids will be given to the listener later */
    public static final int INIT_INFO_RESULT_DELAY = 1;
    /** no valid certificate was set by InitCert */
    public static final int INIT_ERROR_CERT_ERROR = 2;
}
