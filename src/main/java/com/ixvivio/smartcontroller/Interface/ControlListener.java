package com.ixvivio.smartcontroller.Interface;

/**
 * The callback takes no arguments, so the clicked button is not identified.
 */
public interface ControlListener {
    /**
     * when any button clicked
     */
    public void onClick();
}
