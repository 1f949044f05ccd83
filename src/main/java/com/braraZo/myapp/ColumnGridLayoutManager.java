package com.braraZo.myapp;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on tablets, picks the span count whose
 * column width best fits the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

	/**
	 * Holds the base count from the last setSpanCount call; computeSpanCount takes its target
	 * column width from it.
	 */
	protected int columnCount;

	/**
	 * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerRef = 

			new WeakReference<RecyclerView>(null);

	/**
	 * Just an overload of the parent constructor.
	 */
	public ColumnGridLayoutManager(Context context, 
			                       int columnCount)

	{

		super(context, columnCount);

	}

	/**
	 * Keeps track of the current span count.
	 */
	@Override
	public void setSpanCount(int columnCount)
	{

		super.setSpanCount(columnCount);

		this.columnCount = columnCount;

	}

	/**
	 * Called when a RV is attached.  Make note of the view so we 
	 * can resize columns as necessary.  We keep this in a weak
	 * reference.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView recVw) 
	{

		super.onAttachedToWindow(recVw);

        this.recyclerRef = new WeakReference<>(recVw);

		// compute column count to fill up the screen as much as possible
		int newSpanCount = computeSpanCount(columnCount);

		// and resize the columns accordingly
		setSpanCount(newSpanCount);

	}

	/**
	 * Opposite of {@link #onAttachedToWindow(RecyclerView)} -- clear 
	 * the ref we're keeping.
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView recVw, RecyclerView.Recycler recycler)
	{

		super.onDetachedFromWindow(recVw, recycler);
		this.recyclerRef = new WeakReference<>(null);

	}

	/**
	 * Computes how many columns the grid layout will contain, trying
	 * to fill the view as well as possible.  If the view has not been
	 * laid out yet, the count is recomputed after layout.
	 *
	 * @param NUM_COLUMNS The default column count
	 *
	 * @return The column count that will work best for this width of 
	 * 		view.
	 */
	protected final int computeSpanCount(int NUM_COLUMNS) {

		int result = NUM_COLUMNS;

		RecyclerView recyclerView = recyclerRef.get();

		// if the view isn't ready yet, don't bother
		if (recyclerView == null) {
			;
		} else if (recyclerView.getWidth() == 0) {

			// Width is still 0 before the first layout; the listener runs the computation again
			// once a width is known.
			ViewTreeObserver vto = recyclerView.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(
				new ResizeListener(recyclerView));

		} else {

		    Context context = recyclerView.getContext();

			// check if this device is actually a tablet
			if (DeviceUtils.isTablet(context)) {

				int width = recyclerView.getWidth();
				// The target column width is the one the base count would give across the whole
				// screen. For example, a screen 1200 wide with 3 columns gives 400; if the view is
				// 1000 wide, the search picks n=3 (333) over n=4 (250).
				int target = DeviceUtils.getScreenWidth(context) / NUM_COLUMNS;

				int numColumns = NUM_COLUMNS;
				int bestError = Integer.MAX_VALUE;
				int lastError = Integer.MAX_VALUE;

				// Tries the counts from 1 to NUM_COLUMNS+8, and stops early once the error starts
				// to grow.
				for (int i = 1 - NUM_COLUMNS; i < 9; i++) { 

					int n = NUM_COLUMNS + i;

					int colWidth = width / n;
					int error = Math.abs(colWidth - target);

					if (error < bestError) {
						numColumns = n;
						bestError = error;
					} else if (error > lastError) {
						break;
					}

					lastError = error;

				}

				result = numColumns;

			// not on a tablet, just return the default
			} else {
			}
		}

		return result;

	}

	/**
	 * Resize this recyclerview as necessary.
	 */
	protected final class ResizeListener 
		implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ResizeListener(RecyclerView recyclerView) {

			this.recyclerView = recyclerView;

		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() { 

			final int sdk = Build.VERSION.SDK_INT;

			RecyclerView v = this.recyclerView;

			// removeOnGlobalLayoutListener only exists from JELLY_BEAN onward; older versions need
			// the deprecated name. The listener is removed first so that it runs only once.
			if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
			    v.getViewTreeObserver().
			    	removeGlobalOnLayoutListener(this); 
			} else {
			    v.getViewTreeObserver().
			    	removeOnGlobalLayoutListener(this); 
			}

			GridLayoutManager glm = 
				(GridLayoutManager)this.recyclerView.getLayoutManager();

			int newSpanCount = computeSpanCount(columnCount);

			// Calling setSpanCount here updates columnCount to the computed value, so later
			// computations start from it.
			glm.setSpanCount(newSpanCount);

		}

	}
}
