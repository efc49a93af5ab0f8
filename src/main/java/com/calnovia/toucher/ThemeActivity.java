/*
 * Builds a grid of the nine background pictures at run time, one ImageView per entry in themes,
 * and each view saves its own index when tapped. A seek bar is bound straight to the stored alpha.
 * The stored index is also the view's position in the grid, and mark relies on that match to
 * highlight the current choice.
 */
package com.calnovia.toucher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * Picks the panel background and its transparency: the index into theme0..theme8 is stored as
 * "pos" and the alpha (0 to 255) as "alpha" in the "theme" prefs, which Popup and Popup_custom
 * read.
 */
public class ThemeActivity extends Activity {
	private final int[] themes = { R.drawable.theme0, R.drawable.theme1,
			R.drawable.theme2, R.drawable.theme3, R.drawable.theme4,
			R.drawable.theme5, R.drawable.theme6, R.drawable.theme7,
			R.drawable.theme8 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		final SharedPreferences theme = getSharedPreferences("theme", Context.MODE_PRIVATE);
		final GridLayout grid = (GridLayout) findViewById(R.id.grid_theme);
		// 6 dp converted to pixels, for example 12 px at density 2; the padding leaves a margin
		// where the highlight colour shows around the picture.
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < themes.length; i++) {
			// A per-iteration copy of i, so each listener saves its own index.
			final int pos = i;
			ImageView item = new ImageView(this);
			item.setImageResource(themes[i]);
			item.setPadding(padding, padding, padding, padding);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// commit writes synchronously, so the panel services read the new index even
					// if this screen closes right after.
					theme.edit().putInt("pos", pos).commit();
					mark(grid, pos);
				}
			});
			grid.addView(item);
		}
		// Falls back to index 0 when nothing is stored yet, so the first picture is marked on a
		// fresh install.
		mark(grid, theme.getInt("pos", 0));

		SeekBar alpha = (SeekBar) findViewById(R.id.seek_alpha);
		alpha.setProgress(theme.getInt("alpha", 255));
		alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saves on every progress step. The setProgress above runs before this listener is
				// attached, so opening the screen writes nothing.
				theme.edit().putInt("alpha", progress).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	// frames the chosen background
	private void mark(GridLayout grid, int selected) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child i is themes[i] because the loop adds the views in array order; a stored index
			// with no matching child marks nothing.
			grid.getChildAt(i).setBackgroundColor(i == selected ? Color.YELLOW : Color.TRANSPARENT);
		}
	}
}
