/*
 * Supplies numbered rows for a list used as a number picker. The text, item and id of each row are
 * all its position, so no data array is kept.
 */
package com.ixvivio.smartcontroller.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvivio.smartcontroller.R;

/**
 * Rows 0 to count - 1 of a number wheel; row i shows i, so a list's first visible position is
 * the chosen number.
 */
public class LimitAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the number of rows, so the largest number shown is count - 1. A count of 0 gives an
     * empty list.
     */
    private int count;
    private int rowHeight;

    public LimitAdapter(Context context, int count, int rowHeight) {
        this.context = context;
        this.count = count;
        this.rowHeight = rowHeight;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.limit_item, parent, false);
            // The inflated params are replaced with fixed-height AbsListView params. Every row is
            // then exactly rowHeight pixels, whatever the layout file says.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            holder = new ViewHolder();
            // The root of limit_item must be a TextView or this cast fails.
            holder.text = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The text is set on every call because recycled rows still show their old number.
        holder.text.setText(String.valueOf(position));
        return convertView;
    }
}
