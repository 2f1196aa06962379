/*
 * Hook that receives the registration ID and a Context and returns a boolean.
 */
package com.norvinex.appbooster.jar.push;

import android.content.Context;

/**
 * Called in the background with the GCM registration ID before the device is
 * registered on the server; return true to proceed.
 */
public interface af_PushDeviceRegistration {

	boolean onRegisterDevice(Context context, String registrationId);
}
