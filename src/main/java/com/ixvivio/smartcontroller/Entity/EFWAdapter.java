/*
 * Feeds an AdapterView a fixed number of image buttons, one per slot, each drawing its numbered
 * drawable from ids. The slot count given to the constructor is the item count, and each item and
 * id is just its position.
 */
package com.ixvivio.smartcontroller.Entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.utils.Utils;

public class EFWAdapter extends BaseAdapter {
    private int splotNum = 0;
    private Context context;
    public static int[] ids = new int[]{
            R.drawable.efw1,
            R.drawable.efw2,
            R.drawable.efw3,
            R.drawable.efw4,
            R.drawable.efw5,
            R.drawable.efw6,
            R.drawable.efw7,
            R.drawable.efw8
    };

    public EFWAdapter(Context context, int splotNum) {
        this.splotNum = splotNum;
        this.context = context;
    }

    @Override
    public int getCount() {
        return splotNum;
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
        // A new button is built on every call and convertView is not reused; the button is made
        // non-clickable and non-focusable so it does not take clicks or focus from the containing
        // view.
        ImageButton v = new ImageButton(context);
        v.setClickable(false);
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Utils.Dp2Px(context,60), Utils.Dp2Px(context,60));
        v.setLayoutParams(params);
        // Positions run from 0 to splotNum-1 and index the eight-entry ids array, so splotNum must
        // be at most 8.
        v.setBackgroundResource(ids[position]);
        return v;
    }
}
