/*
 * Sets a grid's span count from the width its RecyclerView actually gets, so columns keep roughly
 * the width they would have if the given count spanned the full screen. The view is held weakly
 * from attach to detach. Attaching recalculates at once, and if the view has no width yet, a
 * one-shot layout listener repeats the calculation after layout. The requested count is kept in a
 * field while the computed one is applied through the superclass, so each recalculation starts
 * from the request, not from the last result.
 */
package com.calrirex.old_telephone_ringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Empty outside attach and detach, so calculateSpanCount does nothing then; the weak reference
	 * does not keep the view from being collected.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Base count that recalculation starts from; only the setSpanCount override writes it.
	 */
	protected int spanCount;
	
	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns the given count unchanged when there is no view, when it has no width yet, or when
	 * the layout is not adaptive.
	 */
	protected final int calculateSpanCount(final int spanCount) {
		int calculatedSpanCount = spanCount;
		do {
			final RecyclerView recyclerView = recyclerViewRef.get();
			if (recyclerView == null) {
				break;
			}
			final int recyclerViewWidth = recyclerView.getWidth();
			// Zero width means the view is not laid out yet; the listener repeats the calculation
			// once it is.
			if (recyclerViewWidth == 0) {
            	final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
				break;
			}	
			final Context context = recyclerView.getContext();
			if (DisplayUtils.isAdaptiveLayout(context)) {
				// Pick the span count whose column width comes closest to the
				// column width of the given span count across the whole screen.
				final int screenWidth = DisplayUtils.getScreenWidth(context);
				final int defaultColumnWidth = (screenWidth / spanCount);
				int minOffsetToDefaultColumnWidth = Integer.MAX_VALUE;
				int previousOffsetToDefaultColumnWidth = Integer.MAX_VALUE;
				// Tries up to nine counts upward and stops once the gap starts growing. Example:
				// screen 1080, count 3 and view 2000 give target 360; gaps 306, 140, 40 and 27
				// pick 6, then a gap of 75 ends the loop.
				for (int offset = 0; offset < 9; offset++) {
					final int newSpanCount = (spanCount + offset);
					final int columnWidth = (recyclerViewWidth / newSpanCount);
					final int offsetToDefaultColumnWidth = Math.abs(columnWidth - defaultColumnWidth);
					if (offsetToDefaultColumnWidth < minOffsetToDefaultColumnWidth) {
						minOffsetToDefaultColumnWidth = offsetToDefaultColumnWidth;
						calculatedSpanCount = newSpanCount;
					} else {
						if (offsetToDefaultColumnWidth > previousOffsetToDefaultColumnWidth) {
							break;
						}
					}
					previousOffsetToDefaultColumnWidth = offsetToDefaultColumnWidth;
				}
			}
		} while (false);

		return calculatedSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Applied through super, so the given count stays the base the next time the view
        // attaches.
        super.setSpanCount(calculateSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// Kept so recalculation starts from the span count that was asked for.
		this.spanCount = spanCount;
	}
	
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	   	private RecyclerView recyclerView;

	   	public SpanCountLayoutListener(final RecyclerView recyclerView) {
	   		this.recyclerView = recyclerView;
	   	}

	  	@Override
    	public final void onGlobalLayout() {
           	// The listener is removed before recalculating, so it runs only once.
           	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
           	} else {
            	recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
           	}
           	ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
    	}
	}
}
