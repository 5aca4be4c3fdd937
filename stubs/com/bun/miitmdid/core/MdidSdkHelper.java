/*
 * Stand-in for the MSA device-ID SDK's MdidSdkHelper (the SDK is not served by Maven Central).
 * The SDK only answers apps holding a certificate the MSA issued for their package; this project
 * ships and makes none, so this stand-in accepts no certificate and InitSdk refuses the call the
 * way the SDK does without a valid certificate: the listener is not called and no id is given.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /**
     * True when the certificate is valid for this app; no certificate is accepted here.
     */
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    /**
     * Asks the device's ID service for the ids chosen; without an accepted certificate the answer
     * is INIT_ERROR_CERT_ERROR.
     */
    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID, boolean isGetAAID, IIdentifierListener listener) {
        return InfoCode.INIT_ERROR_CERT_ERROR;
    }
}
