/*
 * Feeds a grid with one cell per colour string. Each cell's inner view is drawn through
 * Common.roundCorners in the parsed colour, and only the cell at the selected position gets the
 * hilite background.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Cells of the colour grid on the main screen; the selected cell is framed with hilite.
 */
public class ColorGridAdapter extends BaseAdapter {
	private final Context context;
	private final String[] colors;
	private int selected;

	public ColorGridAdapter(Context context, String[] colors, int selected) {
		this.context = context;
		this.colors = colors;
		this.selected = selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
		// Redraws the visible cells so the old selection loses its frame and the new one gains it.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return colors.length;
	}

	@Override
	public Object getItem(int position) {
		return colors[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: View.inflate(context, R.layout.grid_cell, null);
		// Color.parseColor throws on a string it cannot read, so every entry in colors must be a
		// valid colour string.
		Common.roundCorners(v.findViewById(R.id.cell), Color.parseColor(colors[position]));
		// Recycled cells keep the background of their last position, so both branches are needed
		// to set or clear it each time.
		if (position == selected)
			v.setBackgroundResource(R.drawable.hilite);
		else
			v.setBackground(null);
		return v;
	}
}
