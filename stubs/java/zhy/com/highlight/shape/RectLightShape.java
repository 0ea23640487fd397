// Stand-in for the HighLight library's rectangle shape: clears a rectangle a little larger than
// the target out of the dimmed mask.
package zhy.com.highlight.shape;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

public class RectLightShape implements HighLight.LightShape {

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding = 4 * Resources.getSystem().getDisplayMetrics().density;

    public RectLightShape() {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public void shape(Canvas canvas, RectF viewRect) {
        canvas.drawRect(viewRect.left - padding, viewRect.top - padding,
                viewRect.right + padding, viewRect.bottom + padding, clearPaint);
    }
}
