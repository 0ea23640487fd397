/*
 * Drives an EFW device found by USB vendor and product ID through Android's USB host API. getNum
 * scans the attached devices into a shared static list. An instance is built around one device:
 * requestPermission and hasPermission handle access, and open() claims its first interface and
 * picks the IN and OUT endpoints. Every exchange with the device goes through transferData, which
 * sends a fixed control transfer and then a bulk transfer on the chosen endpoint. The query
 * methods each run queryStatus, which refreshes the shared statusBuffer, and then read fixed bytes
 * of it; setPosition and sendCMD also query before they write.
 */
package com.ixvivio.efw;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EFW {
    /**
     * Request code given to PendingIntent.getBroadcast in requestPermission.
     */
    public static int EFW_REQUEST = 0x9C;
    // 用来保存搜索到满足条件的 EFW 设备
    private static List<UsbDevice> efwDeviceList = new ArrayList<UsbDevice>();
    // 系统 UsbManager
    private static UsbManager usbManager;
    /**
     * Set once by the constructor; open(), hasPermission() and requestPermission() all act on this
     * device.
     */
    private UsbDevice usbDevice;
    /**
     * Interface 0 of usbDevice after open(); null before open and after close().
     */
    private UsbInterface usbInterface;
    /**
     * Non-null only between a successful open() and close(); queryStatus checks it before each
     * transfer.
     */
    private UsbDeviceConnection usbConnection;
    // 一个 UsbInterface 具有一个收发端口组
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint readEndpoint;

    /**
     * Both start at 16 bytes and are replaced by the endpoints' max packet sizes in findEndpoints;
     * they set how many bytes each status read and command write moves.
     */
    private int readBufferSize = 0x0010;
    private int writeBufferSize = 0x0010;
    /**
     * Sizes both field buffers (64 bytes) and the reply read in sendCMD.
     */
    private int defaultBufferSize = 0x0040;

    /**
     * Holds the queryStatus command; only bytes 0 to 4 are ever written and the rest stay 0. Its
     * first 16 bytes are also the data sent by the control transfer before every OUT bulk write.
     */
    private byte[] commandBuffer = new byte[defaultBufferSize];
    /**
     * Receives the latest status reply; getPosition, getSlotNum and getState read fixed bytes of
     * it right after queryStatus. Its first 16 bytes are also filled by the control transfer
     * before every IN bulk read.
     */
    private byte[] statusBuffer = new byte[defaultBufferSize];

    /**
     * Set by a successful open() and cleared by close(); reported by isOpened().
     */
    private boolean opened;
    /**
     * Chooses byte 4 of the setPosition command: 3 when true, 2 when false; it has no other
     * effect.
     */
    private boolean direction;
    private Context context;

    public EFW(Context context, UsbDevice device) {
        // Each new instance replaces the shared UsbManager; device is the device used by every
        // later call.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.context = context;
        this.usbDevice = device;
    }

    /**
     * Returns -1 for a null endpoint or buffer, a negative control-transfer result as is, or else
     * the bulkTransfer result (bytes moved, or negative on failure). The endpoint's direction
     * picks the control transfer, which always moves 16 bytes of commandBuffer or statusBuffer
     * with a 1000 ms timeout, whatever buffer is passed; length and TIMEOUT apply only to the bulk
     * step. Endpoints are non-null only while a connection is open, so the null check also stops
     * calls made before open() or after close().
     */
    private synchronized int transferData(UsbEndpoint endpoint, byte[] buffer, int length, int TIMEOUT) {
        int i = -1;
        if (endpoint == null || buffer == null) {
            return i;
        }
        // The control step runs first; if it fails, its negative code is returned and the bulk
        // transfer is skipped.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            //Write
            i = this.usbConnection.controlTransfer(33, 9, 770, 0,
                    this.commandBuffer, 16, 1000);
            if (i < 0) {
                return i;
            }
        } else {
            //Read
            i = this.usbConnection.controlTransfer(161, 1, 257, 0,
                    this.statusBuffer, 16, 1000);
            if (i < 0) {
                return i;
            }
        }
        Log.d("EFW", "controlTransfer：" + i);

        i = this.usbConnection.bulkTransfer(endpoint, buffer, length, TIMEOUT);

        Log.d("EFW", "bulk：" + i);
        return i;
    }

    /**
     * 从 UsbInterface 中获取两个端口，分别用来写入和读取。
     */
    private void findEndpoints() {
        //Find end pointers
        UsbEndpoint endpoint;
        int i1;

        // Without an interface nothing is scanned; the endpoints stay null and every transfer
        // returns -1.
        if (this.usbInterface == null) {
            return;
        } else {
            Log.d("EFW", "getEndpointCount" + usbInterface.getEndpointCount());
        }
        // The last endpoint found in each direction wins.
        for (i1 = 0; i1 < this.usbInterface.getEndpointCount(); i1++) {
            endpoint = this.usbInterface.getEndpoint(i1);
            Log.d("EFW", "getType" + endpoint.getType());
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                this.writeEndpoint = endpoint;
                // The endpoint's packet size, not defaultBufferSize, then sets how many bytes
                // queryStatus and setPosition write and read.
                this.writeBufferSize = endpoint.getMaxPacketSize();
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                this.readEndpoint = endpoint;
                this.readBufferSize = endpoint.getMaxPacketSize();
            }
        }
    }

    /**
     * Sets usbInterface to interface 0 of the device and stops. A device with no interfaces leaves
     * it unchanged, which after the close() in open() means null, so open() returns false.
     */
    private void findInterface() {
        int i = 0;

        if (this.usbDevice == null) {
            return;
        }

        Log.d("EFW", "interfaceCounts : " + this.usbDevice.getInterfaceCount());
        Log.d("EFW", "interfaceCounts : " + this.usbDevice.toString());

        for (i = 0; i < this.usbDevice.getInterfaceCount(); i++) {
            this.usbInterface = this.usbDevice.getInterface(i);
            if (i == 0) {
                Log.d("EFW", "找到我的设备接口");
                break;
            }
            i++;
        }
    }

    /**
     * Drops references only; close() releases and closes the connection before calling this.
     */
    private void resetConnection() {
        this.usbConnection = null;
        this.usbInterface = null;
        this.readEndpoint = null;
        this.writeEndpoint = null;
    }

    /**
     * Sends a fixed 5-byte command header padded to writeBufferSize, then reads readBufferSize
     * bytes into statusBuffer. The buffer is first filled with 50 and byte 0 set to 1, so with no
     * connection the readers see 50 at index 4. A reply whose byte 4 is 6 triggers a second write
     * with bytes 3 and 4 changed to 1 and 15; commandBuffer keeps that change until the next call
     * rewrites it.
     */
    private synchronized void queryStatus() {
        this.commandBuffer[0] = 3;
        this.commandBuffer[1] = 126;
        this.commandBuffer[2] = 90;//5A
        this.commandBuffer[3] = 2;
        this.commandBuffer[4] = 1;
        if (this.usbConnection != null) {
            transferData(this.writeEndpoint, this.commandBuffer, this.writeBufferSize, 1000);
        }
        Arrays.fill(this.statusBuffer, (byte)50);
        this.statusBuffer[0] = 1;
        if (this.usbConnection != null) {
            transferData(this.readEndpoint, this.statusBuffer, this.readBufferSize, 500);
        }
        Log.d("EFW", "inbuf[4] = " + this.statusBuffer[4]);
        if (this.statusBuffer[4] == 6) {
            this.commandBuffer[3] = 1;
            this.commandBuffer[4] = 15;

            if (this.usbConnection != null) {
                transferData(this.writeEndpoint, this.commandBuffer, this.writeBufferSize, 1000);
            }
        }
    }

    /**
     * Returns the shared list object itself, which every getNum call clears and refills.
     */
    public static List<UsbDevice> getEfwDeviceList() { return efwDeviceList; }

    /**
     * Works without an instance: the shared UsbManager is fetched here if no constructor has set
     * it. Each call empties and rebuilds the shared list, so a list obtained earlier changes too;
     * the order follows the HashMap from getDeviceList and is not fixed. Returns 0 when no device
     * matches.
     */
    public static int getNum(Context context) {
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }

        efwDeviceList.clear();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (!deviceList.isEmpty()) {
            for (final UsbDevice usbDevice: deviceList.values()) {
                // EFW 设备的 VendorId 和 ProductId
                if (usbDevice.getVendorId() == 0x03c3 && usbDevice.getProductId() == 0x1f01) {
                    efwDeviceList.add(usbDevice);
                }
            }
        }
        return efwDeviceList.size();
    }

    private int getReadBufferSize() {
        return this.readBufferSize;
    }

    private int getWriteBufferSize() {
        return this.writeBufferSize;
    }

    /**
     * Works when nothing is open: without a connection it only clears the fields. The interface is
     * released before the connection is closed.
     */
    public synchronized void close() {
        if (this.usbConnection != null) {
            this.usbConnection.releaseInterface(this.usbInterface);
            this.usbConnection.close();
        }
        resetConnection();
        this.opened = false;
    }

    public synchronized boolean getDirection() {
        return this.direction;
    }

    public UsbDevice getMyUsbDevice() { return this.usbDevice; }

    /**
     * Waits 200 ms, queries, and returns byte 8 only when byte 4 is 1 and bytes 6, 7 and 8 agree;
     * e.g. bytes 6..8 = 3,3,3 give 3, while 3,3,2 give -1. The byte is read signed, so results lie
     * in -128..127, and -1 also stands for any failed check. An interrupt during the wait is
     * logged and the query still runs.
     */
    public synchronized int getPosition() {
        int i;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        queryStatus();
        if ((this.statusBuffer[4] == 1) && (this.statusBuffer[7] == this.statusBuffer[8])
                && (this.statusBuffer[7] == this.statusBuffer[6])) {
            i = this.statusBuffer[8];
        }else {
            i = -1;
        }
        return i;
    }

    /**
     * Runs a fresh status query through getSlotNum; name keeps its default, and a failed query
     * stores -1 as the slot count.
     */
    public EFWProperty getProperty() {
        EFWProperty efwProperty = new EFWProperty();
        efwProperty.setSlotNum(getSlotNum());
        return efwProperty;
    }

    /**
     * Returns -1 when byte 4 of the reply is 0, otherwise byte 9 read as a signed byte.
     */
    public synchronized int getSlotNum() {
        int i;
        queryStatus();
        if (this.statusBuffer[4] == 0) {
            i = -1;
        }else {
            i = this.statusBuffer[9];
        }
        return i;
    }

    /**
     * Returns byte 4 of a fresh status reply as is; getPosition treats 1, getSlotNum treats 0 and
     * queryStatus treats 6 specially.
     */
    public int getState() {
        int i;
        queryStatus();

        if (this.statusBuffer == null) {
            i = -1;
        }else {
            i = this.statusBuffer[4];
        }
        return i;
    }

    public String get_EFW_SDK_Ver() {
        return "1101";
    }

    /**
     * 检查是否拥有该设备的权限
     * @return 有权限时返回 true
     */
    public boolean hasPermission() {
        // Uses the UsbManager stored by the latest constructor or getNum call.
        return usbManager.hasPermission(usbDevice);
    }

    public synchronized boolean isOpened() {
        return this.opened;
    }

    /**
     * 打开设备并声明接口，成功后查找收发端口
     */
    public synchronized boolean open() {
        // Always uses interface 0. force = true lets Android detach a kernel driver holding it. If
        // the claim fails, the connection is closed and opened stays false. A connection that is
        // already open is closed first.
        boolean flag = false;

        close();

        findInterface();
        UsbDeviceConnection connection;
        if (this.usbInterface != null) {
            connection = usbManager.openDevice(this.usbDevice);
            if (connection != null) {
                if (connection.claimInterface(this.usbInterface, true)) {
                    this.usbConnection = connection;
                    // Endpoints and buffer sizes are set only after the claim succeeds, so a
                    // failed open leaves the endpoints null and transfers return -1.
                    findEndpoints();
                    flag = true;
                    this.opened = true;
                } else {
                    connection.close();
                }
            }
        }
        return flag;

    }

    /**
     * 请求设备权限
     */
    public void requestPermission() {
        // A broadcast receiver registered for this exact action gets the permission result.
        Intent intent = new Intent("com.android.example.USB_PERMISSION");
        // Request code EFW_REQUEST and this action identify the permission result broadcast.
        // Mutable, so that the reply can carry the device and the grant (Android 12 and later
        // want the flag given).
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, EFW_REQUEST, intent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        usbManager.requestPermission(usbDevice, mPermissionIntent);
    }

    /**
     * Runs a status query first. When readReply is set, the reply read asks for defaultBufferSize
     * (64) bytes into reply.
     */
    public synchronized void sendCMD(byte[] buffer, int length, boolean readReply, byte[] reply) {
        // The query leaves its command in commandBuffer, and that is what the control transfer
        // before the bulk write sends; buffer itself goes only in the bulk step.
        queryStatus();

        transferData(this.writeEndpoint, buffer, length, 1000);

        if (readReply) {
            transferData(this.readEndpoint, reply, this.defaultBufferSize, 500);
        }
    }

    public void setDirection(boolean direction) {
        this.direction = direction;
    }

    /**
     * Queries status first, then writes a fresh writeBufferSize-byte command whose byte 5 is
     * position cut to its low 8 bits (e.g. 257 sends 1). The transfer result is ignored and 0 is
     * always returned.
     */
    public synchronized int setPosition(int position) {
        Log.d("EFW", "EFWSetPosition：" + position);
        queryStatus();

        // This local array shadows the field, so the field still holds the queryStatus command,
        // and that is what the control transfer sends.
        byte[] commandBuffer = new byte[this.writeBufferSize];
        commandBuffer[0] = 3;
        commandBuffer[1] = 126;
        commandBuffer[2] = 90;
        commandBuffer[3] = 1;
        if (this.direction) {
            commandBuffer[4] = 3;
        }else {
            commandBuffer[4] = 2;
        }
        commandBuffer[5] = (byte) position;

        transferData(this.writeEndpoint, commandBuffer, this.writeBufferSize, 100);

        return 0;
    }
}
