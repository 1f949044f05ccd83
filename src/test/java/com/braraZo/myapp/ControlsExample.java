package com.braraZo.myapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import android.os.Looper;

/**
 * The lines a screen uses for the two controls, run on a tablet-size screen:
 * `mvn -q test -Dtest=ControlsExample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ControlsExample {

	/**
	 * A grid of a view so many pixels wide, attached to a window; the span count before and after
	 * its first layout.
	 */
	static int[] spanCounts(int width) {
		// The activity is fully set up first, so the grid's view can be attached to a real window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		// The grid starts with 3 spans, and that is what the first read returns before any layout.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
		int before = layoutManager.getSpanCount();
		// Draining the main looper runs the pending layout pass. Without it, the second read would
		// still give the starting count.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return new int[] { before, layoutManager.getSpanCount() };
	}

	/**
	 * A preference with a long title, bound to its view; whether the title stays single-line.
	 */
	static boolean titleSingleLine(Context context) {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Download new episodes automatically, even over a mobile connection");
		// The view is inflated with no parent, so no parent layout params apply.
		View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
		// This wrapper lets the bind run without a RecyclerView hosting the view.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
		return ((TextView) view.findViewById(android.R.id.title)).isSingleLine();
	}

	@Test
	public void run() {
		// Only index 1, the count after layout, is printed.
		System.out.println("span count after layout: " + spanCounts(2000)[1]);
		System.out.println("title single-line: " + titleSingleLine(Robolectric.buildActivity(Activity.class).setup().get()));
	}
}
