/*
 * Shows a short message in a popup window over a root view, optionally with an action button, and
 * dismisses it after a delay. The two shorter make overloads both forward to the full one: one
 * passes no action and no rotation, the other computes the position from Utils size helpers. The
 * full overload inflates the layout, fills it, wraps it in a square PopupWindow, shows it at the
 * given offset and posts its dismissal on the content view.
 */
package com.ixvivio.smartcontroller.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixvivio.smartcontroller.Activity.PreviewActivity;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.utils.Utils;

public class MessageToaster {
    /**
     * Plain message with no action button and no rotation; x and y go straight to showAtLocation.
     */
    public static void make(final String msg,View root,int x,int y ,int duration){
        make(msg,null,null,root,x,y,0,duration);
    }
    public static void make(String msg,String action,View.OnClickListener onClickListener,View rootView,float rotation,int duration){
        // x is half of (percentWidthPx(1) minus percentHeightPx(0.7f)) and y is half of
        // percentHeightPx(0.3f), each truncated to int after the float division.
        make(msg,action,onClickListener,rootView,(int)((Utils.percentWidthPx(1)-Utils.percentHeightPx(0.7f))/2.0f),
                (int) (Utils.percentHeightPx(0.3f)/2.0f),rotation,duration);
    }
    public static void make(String msg,String action,View.OnClickListener onClickListener,View rootView,int x,int y,float rotation,int duration){
        final Context ctx = rootView.getContext();
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.message_toaster_layout,null);
        Button actionBtn = (Button) contentView.findViewById(R.id.action);
        TextView textView = (TextView)contentView.findViewById(R.id.msg);
        textView.setText(msg);
        // With no action text the button is left as the layout declares it and the message is
        // centred instead; onClickListener is then ignored.
        if ( action != null) {
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setText(action);
            actionBtn.setOnClickListener(onClickListener);
        }else {
            textView.setGravity(Gravity.CENTER);
        }

        PreviewActivity.setFullScreen(contentView);
        contentView.setRotation(rotation);
        // Width and height both come from percentHeightPx(0.8f), so the popup is square; the last
        // argument keeps it unfocusable until setFocusable below.
        final PopupWindow popupWindow = new PopupWindow(contentView,
                Utils.percentHeightPx(0.8f), Utils.percentHeightPx(0.8f), false);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setOutsideTouchable(true);
        // An empty bitmap background is set so the outside-touch setting above takes effect.
        popupWindow.setBackgroundDrawable(new BitmapDrawable((Bitmap)null));
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY,x,y);
        // A focusability change on a showing popup applies only after update(), which is why the
        // update call follows.
        popupWindow.setFocusable(true);
        popupWindow.update();
        // A duration of zero or below falls back to 2000 ms; for example make(msg, root, 0, 0, 0)
        // closes after 2000 ms.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        },(duration>0?duration:2000));

    }

}
