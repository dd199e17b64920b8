package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	// Last span count set, kept so it can be recomputed once attached to a view
	protected int spanCount;
	/**
	 * A weak reference so the manager does not keep a detached RecyclerView alive. It is cleared
	 * on detach.
	 */
	protected WeakReference<RecyclerView> viewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		viewRef = new WeakReference<>(view);
		// setSpanCount stores the computed count, so later recomputes start from it.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		viewRef = new WeakReference<>(null);
	}

	protected final int computeSpanCount(int originalSpanCount) {
		RecyclerView recyclerView = viewRef.get();
		if (recyclerView == null) {
			return originalSpanCount;
		}

		// Width is 0 before the first layout; the listener retries once the view is laid out.
		if (recyclerView.getWidth() == 0) {
			// Try to update span count after a layout
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return originalSpanCount;
		}

		Context context = recyclerView.getContext();
		if (ScreenUtils.isLargeScreen(context)) {

			int viewWidth = recyclerView.getWidth();
			// The target comes from screen width, while candidates divide the view width. Example:
			// screen 1200 and 3 spans give a target of 400. A view of 1000 gives 333 (diff 67),
			// then 250 (diff 150), so the result is 3.
			int targetColumnWidth = ScreenUtils.getScreenWidth(context) / originalSpanCount;

			// Try increasing column counts and keep the one whose column width is closest
			// to the target; stop as soon as the difference starts growing again.
			int count = 0;
			int bestDiff = Integer.MAX_VALUE;
			int bestFit = originalSpanCount;
			int previousDiff = Integer.MAX_VALUE;
			// At most nine candidates, from originalSpanCount to originalSpanCount + 8; the result
			// is never below the original.
			final int MAX_ITERATIONS = 9;
			while (count < MAX_ITERATIONS) {
				int columnGuess = originalSpanCount + count;
				int newDiff = Math.abs(viewWidth / columnGuess - targetColumnWidth);
				if (newDiff < bestDiff) {
					bestFit = columnGuess;
					bestDiff = newDiff;
				} else if (newDiff > previousDiff) {
					return bestFit;
				}
				count++;
				previousDiff = newDiff;
			}
			return bestFit;
		}
		recyclerView.getWidth();
		return originalSpanCount;
	}

	/**
	 * Recomputes the span count once the recycler view has been laid out and has a width.
	 */
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView mView;

		public SpanUpdateListener(RecyclerView view) {
			mView = view;
		}

		@Override
		public final void onGlobalLayout() {
			// Removing the listener first makes it run once, since setSpanCount triggers another
			// layout. removeGlobalOnLayoutListener is the pre-Jelly Bean name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Set the span count to the best guess (this will cause a new layout call)
			((GridLayoutManager) mView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
