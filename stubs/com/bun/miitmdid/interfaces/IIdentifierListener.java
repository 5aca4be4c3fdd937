/*
 * Stand-in for the MSA device-ID SDK's IIdentifierListener (the SDK is not served by Maven
 * Central): told the ids once the device's ID service answers.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
