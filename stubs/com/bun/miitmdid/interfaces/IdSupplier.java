/*
 * Stand-in for the MSA device-ID SDK's IdSupplier (the SDK is not served by Maven Central): the
 * ids the device's ID service gives.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
