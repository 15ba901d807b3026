/*
 * Robolectric tests of two UI controls: a column grid layout manager and a custom checkbox
 * preference. The grid tests place a 1440-pixel-wide RecyclerView in a fresh activity under
 * different screen configurations, then read the span count once layout has run. Under
 * `w1080dp-mdpi` the requested 3 columns are expected to become 4, and under `w540dp-xxhdpi` they
 * are expected to stay 3. The preference test binds a titled preference through a
 * `PreferenceGroupAdapter` and checks that the title view shows the text and may wrap.
 */
package com.calrirex.old_telephone_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/** A grid 1440 pixels wide, laid out in an activity, on a screen 1080 pixels wide. */
	private static RecyclerView wideGrid() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1440, ViewGroup.LayoutParams.MATCH_PARENT));
		// Draining the main looper runs the pending layout pass, so the width and span count read
		// next reflect the laid-out grid.
		shadowOf(Looper.getMainLooper()).idle();
		// Confirms the grid really got the requested width, so the span assertions test
		// width-driven behaviour and not an unmeasured view.
		assertEquals(1440, recyclerView.getWidth());
		return recyclerView;
	}

	private static int spanCount(final RecyclerView recyclerView) {
		return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-mdpi")
	public void columnGridWidensSpanCountInAdaptiveLayout() {
		final RecyclerView recyclerView = wideGrid();
		// The manager was built with 3 columns, and at 1440 px on this 1080-px-wide mdpi screen it
		// reports 4.
		assertEquals(4, spanCount(recyclerView));
		// Attached again, the grid starts from the given count, not from the widened one.
		final ViewGroup parent = (ViewGroup) recyclerView.getParent();
		parent.removeView(recyclerView);
		parent.addView(recyclerView, new ViewGroup.LayoutParams(1440, ViewGroup.LayoutParams.MATCH_PARENT));
		// Re-attaching triggers a new layout pass, which must end at 4 again rather than widening
		// a second time.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, spanCount(recyclerView));
	}

	@Test
	@Config(qualifiers = "w540dp-h960dp-xxhdpi")
	public void columnGridKeepsSpanCountOnPhone() {
		// At xxhdpi, 540 dp is 1620 px, wider than the grid, yet the count stays 3, so the
		// widening follows the screen's configuration and not pixel width alone.
		assertEquals(3, spanCount(wideGrid()));
	}

	@Test
	public void checkboxPreferenceTitleWraps() {
		final Context context = RuntimeEnvironment.getApplication();
		final PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("Ring with the old bell of a desk telephone");
		screen.addPreference(preference);
		final PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
		final RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The view type of position 0 makes the adapter inflate the layout of this preference, and
		// binding it fills in the title.
		final PreferenceViewHolder holder = adapter.onCreateViewHolder(recyclerView, adapter.getItemViewType(0));
		adapter.onBindViewHolder(holder, 0);
		final TextView title = (TextView) holder.findViewById(android.R.id.title);
		assertEquals("Ring with the old bell of a desk telephone", title.getText().toString());
		// A long title must be allowed to wrap onto several lines.
		assertFalse(title.isSingleLine());
	}
}
