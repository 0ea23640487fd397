/*
 * Holds a single TextView reference for a list row in this package.
 */
package com.ixvivio.smartcontroller.Adapter;

import android.widget.TextView;

class ViewHolder {
    public TextView text;
}
