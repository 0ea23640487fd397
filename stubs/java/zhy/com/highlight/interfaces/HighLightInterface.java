// Stand-in for the HighLight library's callback interfaces.
package zhy.com.highlight.interfaces;

public interface HighLightInterface {

    /** Called once the overlay has been laid out on screen. */
    interface OnShowCallback {
        void onShow();
    }

    /** Called when the overlay is tapped. */
    interface OnClickCallback {
        void onClick();
    }
}
