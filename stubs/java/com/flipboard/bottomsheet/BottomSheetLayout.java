// Stand-in for Flipboard's com.flipboard.bottomsheet.BottomSheetLayout (bottomsheet-core, not
// served by any registry): a FrameLayout that shows one sheet view at its bottom over the content,
// above a dim that dismisses the sheet when touched.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private static final int DIM_COLOR = 0x80000000;

    public enum State {
        HIDDEN,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private State state = State.HIDDEN;
    private OnSheetStateChangeListener onSheetStateChangeListener;
    private View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        onSheetStateChangeListener = listener;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    /**
     * Replaces the sheet that is showing, if any.
     */
    public void showWithSheetView(View sheetView) {
        if (isSheetShowing()) {
            removeSheetViews();
        }
        dimView = new View(getContext());
        dimView.setBackgroundColor(DIM_COLOR);
        dimView.setOnClickListener(v -> dismissSheet());
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.sheetView = sheetView;
        // Touches on the sheet stay on it instead of reaching the dim below.
        sheetView.setClickable(true);
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        setState(State.EXPANDED);
    }

    public void dismissSheet() {
        if (isSheetShowing()) {
            removeSheetViews();
            setState(State.HIDDEN);
        }
    }

    private void removeSheetViews() {
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
    }

    private void setState(State state) {
        this.state = state;
        if (onSheetStateChangeListener != null) {
            onSheetStateChangeListener.onSheetStateChanged(state);
        }
    }
}
