// Part of the host stand-in: Robolectric's USB connection with the filter wheel's side of the
// bulk transfers (SimulatedFilterWheel). Registered for every test in robolectric.properties.
package com.ixvivio.host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowWheelConnection extends ShadowUsbDeviceConnection {

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return SimulatedFilterWheel.get().transfer(endpoint.getDirection(), buffer, length);
    }
}
