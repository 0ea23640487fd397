package com.ixvivio.smartcontroller.Interface;

/**
 * No frame is passed; the call only signals that one arrived.
 */
public interface GetFrameListener {
    /**
     * callback when a frame got from camera
     */
    public void onGetFrame();
}
