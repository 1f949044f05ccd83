/*
 * Checks ColumnGridLayoutManager's span count before and after the first layout, at two view
 * widths on a tablet-size configuration and once on the default configuration. It also checks that
 * CustomCheckboxPreference lets a long title wrap.
 */
package com.braraZo.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void onATabletTheColumnsFitTheViewWidthAfterItsFirstLayout() {
		// On the tablet configuration, 3 columns before layout become 5 at 2000 px and 2 at 600
		// px.
		assertArrayEquals(new int[] { 3, 5 }, ControlsExample.spanCounts(2000));
		assertArrayEquals(new int[] { 3, 2 }, ControlsExample.spanCounts(600));
	}

	@Test
	public void onAPhoneTheCountStays() {
		// Without the tablet qualifiers, the constructor's 3 columns stay.
		assertArrayEquals(new int[] { 3, 3 }, ControlsExample.spanCounts(2000));
	}

	@Test
	public void boundPreferenceTitleIsNotSingleLine() {
		assertFalse(ControlsExample.titleSingleLine(Robolectric.buildActivity(Activity.class).setup().get()));
	}
}
