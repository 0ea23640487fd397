/*
 * Holds a title that starts as an empty string and two auto flags; it exposes no accessors.
 */
package com.ixvivio.smartcontroller.DataBinding;

public class AdjustController {
    private String title = "";
    private boolean showAuto;
    private boolean isAuto;
}
