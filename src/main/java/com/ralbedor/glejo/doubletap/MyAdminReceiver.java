package com.ralbedor.glejo.doubletap;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component that lets UpdateService lock the screen; its policy is in
 * res/xml/device_admin.xml.
 */
public class MyAdminReceiver extends DeviceAdminReceiver {
}
