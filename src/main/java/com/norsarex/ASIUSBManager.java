/*
 * Static helpers over Android's UsbManager for finding cameras and opening one for native use, and
 * initContext must run before either lookup, or they throw IllegalStateException. getDevices scans
 * the attached devices, keeps those with vendor id 963 except product 7937, and returns a flat
 * array of pairs while refilling cameraNameList. getUsbFD picks one such device by vendor id,
 * product id and a 1-based index, then opens it and returns its file descriptor. One connection is
 * shared across calls, so opening a device closes whatever was opened before.
 */
package com.norsarex;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressLint({"NewApi"})
public class ASIUSBManager {
    private static UsbDeviceConnection usbConnection;
    // Refilled by each getDevices call, one name per matching camera in scan order, but only on
    // API 21 and later; on older systems it stays empty.
    private static ArrayList<String> cameraNameList = new ArrayList();
    static Context context;
    private int deviceIndex = -1;

    public static ArrayList<String> getCameraNameList() {
        return cameraNameList;
    }

    // With two matching cameras of product ids p1 and p2 the result is {p1, 0, p2, 1}: length is
    // twice the camera count and the second slot of each pair counts up from 0 across all matching
    // products.
    public static int[] getDevices() {
        int i = 0;
        if (context == null) {
            throw new IllegalStateException("please call ASIUSBManger.initContext(Context context) first");
        }

        Iterator deviceIterator = ((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .getDeviceList().values().iterator();
        List devicePairs = new ArrayList();

        UsbDevice device;
        int vendorId;
        int productId;
        int deviceCount;
        // Cleared first so the names describe only this scan, not earlier ones.
        cameraNameList.clear();
        // pairs of (product id, index among matching cameras)
        for (deviceCount = 0; deviceIterator.hasNext();) {
            device = (UsbDevice) deviceIterator.next();
            vendorId = device.getVendorId();
            productId = device.getProductId();
            if (963 == vendorId && productId != 7937) {
                devicePairs.add(Integer.valueOf(productId));
                if (Build.VERSION.SDK_INT >= 21) {
                    cameraNameList.add(String.format(Locale.ENGLISH, "%s %s", device.getManufacturerName(), device.getProductName()));
                }
                devicePairs.add(Integer.valueOf(deviceCount));
                deviceCount = deviceCount + 1;
            }
        }

        // deviceCount is reused here as the array length, which holds two entries per camera.
        deviceCount = devicePairs.size();
        int[] devices = new int[deviceCount];

        while (i < deviceCount) {
            devices[i] = ((Integer) devicePairs.get(i)).intValue();
            i++;
        }
        return devices;
    }

    public static int getUsbFD(int vendorId, int productId, int index) {
        if (context == null) {
            throw new IllegalStateException("please call ASIUSBManger.initContext(Context context) first");
        }
        int fd = -1;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Iterator deviceIterator = usbManager.getDeviceList().values().iterator();
        // Counting starts at 1 and only devices with both the wanted vendor and product ids
        // advance it, so index 1 means the first such device.
        int index_ = 1;
        while (deviceIterator.hasNext()) {
            UsbDevice device = (UsbDevice) deviceIterator.next();
            int deviceVendorId = device.getVendorId();
            int deviceProductId = device.getProductId();

            if (vendorId != deviceVendorId || productId != deviceProductId) {
                continue;
            }

            if (index_ != index) {
                index_++;
                continue;
            }

            device.getDeviceId();

            if (usbManager.hasPermission(device)) {
                // Closing the old connection also ends its file descriptor, so a descriptor from
                // an earlier call is no longer valid after this.
                if (usbConnection != null) {
                    usbConnection.close();
                }
                usbConnection = usbManager.openDevice(device);
                if (usbConnection != null) {
                    // The descriptor belongs to usbConnection and stays valid only while that
                    // connection stays open.
                    fd = usbConnection.getFileDescriptor();
                    Log.i("zwo_usb_manager", "UsbManager openDevice successed");
                } else {
                    Log.i("zwo_usb_manager", "UsbManager openDevice failed");
                }
            } else {
                // Permission is requested asynchronously and this call still returns -1. The
                // caller must call again after the user grants it.
                // Mutable, so that the reply can carry the device and the grant (Android 12 and
                // later want the flag given).
                Intent intent = new Intent("com.android.example.USB_PERMISSION");
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            }

            // The loop stops at the indexed device whether it was opened, failed to open or still
            // needs permission.
            break;
        }
        // Stays -1 when no device matches the index, when permission is missing, or when
        // openDevice returns null.
        return fd;
    }

    // Kept in a static field for the lifetime of the class, and read by both getDevices and
    // getUsbFD.
    public static void initContext(Context ctx) {
        context = ctx;
    }
}
