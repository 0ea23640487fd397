/*
 * Callback that receives an ROI move as integer x and y offsets.
 */
package com.ixvivio.smartcontroller.Interface;

public interface ROIMoveListener {
    void onMove(int off_x, int off_y);
}
