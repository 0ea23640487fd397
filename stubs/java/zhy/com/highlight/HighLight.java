// Stand-in for the HighLight library: lays a dimmed mask over an anchor view, cuts the target
// views out of it with a LightShape and shows a tip layout next to each target, either all at
// once or one at a time (enableNext).
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;

public class HighLight {

    /**
     * Places a tip. rectF is the target's rectangle in the overlay; rightMargin and bottomMargin
     * are the distances from the target's right and bottom edges to the overlay's. Set the
     * margins of the tip in marginInfo: a right (bottom) margin is used when the left (top) one
     * is left at 0.
     */
    public interface OnPosCallback {
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    /** Cuts the target out of the mask: draw on the mask's canvas with a clearing paint. */
    public interface LightShape {
        void shape(Canvas canvas, RectF viewRect);
    }

    public static class MarginInfo {
        public float topMargin;
        public float leftMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    private static class Tip {
        final int viewId;
        final int layoutId;
        final OnPosCallback posCallback;
        final LightShape lightShape;
        final RectF rect = new RectF();
        boolean hasTarget;
        View tipView;

        Tip(int viewId, int layoutId, OnPosCallback posCallback, LightShape lightShape) {
            this.viewId = viewId;
            this.layoutId = layoutId;
            this.posCallback = posCallback;
            this.lightShape = lightShape;
        }
    }

    private static final int MASK_COLOR = 0xCC000000;

    private final Context context;
    private View anchor;
    private final List<Tip> tips = new ArrayList<>();
    private boolean autoRemove = true;
    private boolean next;
    /** Index of the tip shown in next mode. */
    private int current;
    private HighLightInterface.OnShowCallback onShowCallback;
    private HighLightInterface.OnClickCallback onClickCallback;
    private ViewGroup container;
    private MaskView maskView;

    private final ViewTreeObserver.OnGlobalLayoutListener firstLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (maskView == null) {
                return;
            }
            maskView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Targets are measured now, even if show() ran before the first layout.
            if (positionTips()) {
                maskView.requestLayout();
                maskView.invalidate();
            }
            if (onShowCallback != null) {
                onShowCallback.onShow();
            }
        }
    };

    public HighLight(Context context) {
        this.context = context;
    }

    /** The view the mask covers; by default the activity's content view. */
    public HighLight anchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback, LightShape lightShape) {
        tips.add(new Tip(viewId, decorLayoutId, onPosCallback, lightShape));
        return this;
    }

    public HighLight setOnShowCallback(HighLightInterface.OnShowCallback onShowCallback) {
        this.onShowCallback = onShowCallback;
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
        return this;
    }

    /** Whether a tap on the mask removes it (after the click callback). Default true. */
    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    /** Shows one tip at a time; next() moves on. */
    public HighLight enableNext() {
        this.next = true;
        return this;
    }

    public boolean isNext() {
        return next;
    }

    public boolean isShowing() {
        return maskView != null && maskView.getParent() != null;
    }

    public HighLight show() {
        if (isShowing()) {
            return this;
        }
        container = findContainer();
        if (container == null) {
            return this;
        }
        current = 0;
        maskView = new MaskView(context);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickCallback != null) {
                    onClickCallback.onClick();
                }
                if (autoRemove) {
                    remove();
                }
            }
        });
        addTipViews();
        positionTips();
        container.addView(maskView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        maskView.getViewTreeObserver().addOnGlobalLayoutListener(firstLayoutListener);
        return this;
    }

    /**
     * In next mode shows the following tip, and removes the mask after the last one. Without
     * next mode all tips are already shown, so the mask is removed.
     */
    public HighLight next() {
        if (!isShowing()) {
            return this;
        }
        if (!next || current + 1 >= tips.size()) {
            remove();
            return this;
        }
        Tip shown = tips.get(current);
        if (shown.tipView != null) {
            maskView.removeView(shown.tipView);
            shown.tipView = null;
        }
        current++;
        addTipViews();
        positionTips();
        maskView.invalidate();
        return this;
    }

    public HighLight remove() {
        if (maskView == null) {
            return this;
        }
        maskView.getViewTreeObserver().removeOnGlobalLayoutListener(firstLayoutListener);
        ViewParent parent = maskView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(maskView);
        }
        for (Tip tip : tips) {
            tip.tipView = null;
        }
        maskView = null;
        container = null;
        return this;
    }

    private ViewGroup findContainer() {
        if (anchor == null) {
            if (context instanceof Activity) {
                return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            }
            return null;
        }
        if (anchor instanceof ViewGroup) {
            return (ViewGroup) anchor;
        }
        ViewParent parent = anchor.getParent();
        return parent instanceof ViewGroup ? (ViewGroup) parent : null;
    }

    private List<Tip> visibleTips() {
        if (tips.isEmpty()) {
            return Collections.emptyList();
        }
        if (next) {
            return Collections.singletonList(tips.get(current));
        }
        return tips;
    }

    private void addTipViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Tip tip : visibleTips()) {
            if (tip.tipView == null) {
                tip.tipView = inflater.inflate(tip.layoutId, maskView, false);
                maskView.addView(tip.tipView);
            }
        }
    }

    /**
     * Measures each shown target relative to the container and places its tip. Returns whether
     * anything moved.
     */
    private boolean positionTips() {
        boolean changed = false;
        int[] containerPos = new int[2];
        container.getLocationInWindow(containerPos);
        for (Tip tip : visibleTips()) {
            View target = container.findViewById(tip.viewId);
            if (target == null) {
                target = container.getRootView().findViewById(tip.viewId);
            }
            RectF rect = new RectF();
            if (target != null) {
                int[] targetPos = new int[2];
                target.getLocationInWindow(targetPos);
                rect.set(targetPos[0] - containerPos[0], targetPos[1] - containerPos[1],
                        targetPos[0] - containerPos[0] + target.getWidth(),
                        targetPos[1] - containerPos[1] + target.getHeight());
            }
            tip.hasTarget = target != null;
            if (!rect.equals(tip.rect)) {
                tip.rect.set(rect);
                changed = true;
            }
            if (tip.tipView == null || tip.posCallback == null) {
                continue;
            }
            MarginInfo marginInfo = new MarginInfo();
            tip.posCallback.getPos(container.getWidth() - rect.right, container.getHeight() - rect.bottom,
                    new RectF(rect), marginInfo);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tip.tipView.getLayoutParams();
            int gravity;
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            if (marginInfo.leftMargin == 0 && marginInfo.rightMargin != 0) {
                gravity = Gravity.RIGHT;
                right = (int) marginInfo.rightMargin;
            } else {
                gravity = Gravity.LEFT;
                left = (int) marginInfo.leftMargin;
            }
            if (marginInfo.topMargin == 0 && marginInfo.bottomMargin != 0) {
                gravity |= Gravity.BOTTOM;
                bottom = (int) marginInfo.bottomMargin;
            } else {
                gravity |= Gravity.TOP;
                top = (int) marginInfo.topMargin;
            }
            if (params.gravity != gravity || params.leftMargin != left || params.topMargin != top
                    || params.rightMargin != right || params.bottomMargin != bottom) {
                params.gravity = gravity;
                params.setMargins(left, top, right, bottom);
                tip.tipView.setLayoutParams(params);
                changed = true;
            }
        }
        return changed;
    }

    /** The mask: dims everything, clears the targets' shapes, and holds the tip views. */
    private class MaskView extends FrameLayout {

        MaskView(Context context) {
            super(context);
            setClickable(true);
            // Above siblings that have an elevation, such as material buttons.
            setElevation(100 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(MASK_COLOR);
            for (Tip tip : visibleTips()) {
                if (tip.hasTarget && tip.lightShape != null) {
                    tip.lightShape.shape(canvas, tip.rect);
                }
            }
            canvas.restoreToCount(layer);
            super.dispatchDraw(canvas);
        }
    }
}
