// Stand-in for the filter wheel, a USB device (vendor 0x03C3, product 0x1F01): it answers the
// status and move commands that com.ixvivio.efw.EFW sends with bulkTransfer over its two interrupt
// endpoints, one out and one in. Plugged into Robolectric's UsbManager by Host; its transfers
// arrive through ShadowWheelConnection.
package com.ixvivio.host;

import android.hardware.usb.UsbConstants;

public class SimulatedFilterWheel {
    static final int MOVE_MS_PER_SLOT = 100;
    private static SimulatedFilterWheel instance = new SimulatedFilterWheel(8);

    private final int slots;
    private int position;
    private int target;
    private long moveEnd;

    public SimulatedFilterWheel(int slots) {
        this.slots = slots;
    }

    public static SimulatedFilterWheel get() {
        return instance;
    }

    /**
     * A new wheel at slot 0, as if just plugged in.
     */
    static void reset() {
        instance = new SimulatedFilterWheel(8);
    }

    /**
     * OUT: a command. Bytes 0..2 are 3, 126, 90; byte 3 = 2 with byte 4 = 1 asks for status,
     * byte 3 = 1 with byte 4 = 2 or 3 moves to the slot in byte 5. IN: the status reply, byte 4 =
     * 1 when at rest (2 while moving), bytes 6..8 the slot (-1 while moving), byte 9 the slot count.
     */
    public synchronized int transfer(int direction, byte[] buffer, int length) {
        settle();
        if (direction == UsbConstants.USB_DIR_OUT) {
            if (length > 5 && buffer[0] == 3 && buffer[3] == 1
                    && (buffer[4] == 2 || buffer[4] == 3)) {
                int slot = buffer[5];
                if (slot < 0 || slot >= slots) {
                    return -1;
                }
                target = slot;
                moveEnd = System.currentTimeMillis() + MOVE_MS_PER_SLOT * Math.abs(slot - position);
            }
        } else if (length > 9) {
            boolean moving = target != position;
            buffer[4] = (byte) (moving ? 2 : 1);
            buffer[6] = buffer[7] = buffer[8] = (byte) (moving ? -1 : position);
            buffer[9] = (byte) slots;
        }
        return length;
    }

    private void settle() {
        if (target != position && System.currentTimeMillis() >= moveEnd) {
            position = target;
        }
    }

    public synchronized int getPosition() {
        settle();
        return position;
    }
}
