package com.garsario.tamilmelody.audiosongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Kept in step by the setSpanCount override, including the call the superclass constructor
     * makes.
     */
    protected int spanCount;

    /**
     * The span count asked for in the constructor, which every adjustment starts from.
     */
    protected final int requestedSpanCount;

    /**
     * Necessary to be able to access RecyclerView when it is ready in order to query its attributes.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    /**
     * Helper method to compute span count.
     *
     * @param spanCount original specified span count.
     * @return span count adjusted to the current view width.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            //If RecyclerView is not ready, return original spanCount
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            //If view width has not been set yet, add a listener and keep default too
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            // Tune span (column count) so that columns keep a width close to the default one.
            final int width = recyclerView.getWidth();
            // Target column width: the screen width split across the requested spans.
            final int defaultColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int delta;

            //Compute the optimal (closest to default) column width
            int optimalSpanCount = Integer.MAX_VALUE;
            int optimalDelta = Integer.MAX_VALUE;
            // Tries spanCount up to spanCount + 8. With width 1800, screen width 1080 and
            // spanCount 2, the target is 540, giving deltas of 360, 60 and then 90, so the loop
            // stops at 4 and picks 3. Equal deltas keep the smaller count.
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = spanCount + i;
                int columnWidth = width / candidateSpanCount;
                delta = Math.abs(columnWidth - defaultColumnWidth);
                if (delta < optimalDelta) {
                    optimalSpanCount = candidateSpanCount;
                    optimalDelta = delta;
                } else if (delta > optimalDelta) {
                    //Once the delta is not the optimal anymore, exit the loop to save some CPU cycles
                    break;
                }
            }
            spanCount = optimalSpanCount;
        } else {
            recyclerView.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // Starts from the span count asked for, so a re-attach gives the same result.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    /**
     * Layout listener that updates the span count once the recycler view has been laid out.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView target;

        public SpanUpdateListener(RecyclerView target) {
            this.target = target;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so each registration fires once. computeSpanCount registers a
            // new listener whenever the width is still 0.
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN onward, so older versions
            // use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) target.getLayoutManager()).setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
