/*
 * Shows the 21 calendar colours from resources as a grid and returns the colour the user taps. A
 * colour passed in the intent is highlighted if it matches one of the colours. The tapped colour
 * goes back in the same intent the activity was started with, under EXTRA_COLOR.
 */
package com.brirotec.calendar_plus.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirotec.calendar_plus.R;

public class ColorChooserActivity extends FragmentActivity{

	public static final String EXTRA_COLOR = "color_extra";
	private GridView gridView;
	private int[] colorList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_chooser);
		Resources res = getResources();
		// The indexes here are the grid positions, so onItemClick's colorList[position] reads the
		// tapped cell's colour.
		colorList = new int[21];
		colorList[0] = res.getColor(R.color.calendar_color_0);
		colorList[1] = res.getColor(R.color.calendar_color_1);
		colorList[2] = res.getColor(R.color.calendar_color_2);
		colorList[3] = res.getColor(R.color.calendar_color_3);
		colorList[4] = res.getColor(R.color.calendar_color_4);
		colorList[5] = res.getColor(R.color.calendar_color_5);
		colorList[6] = res.getColor(R.color.calendar_color_6);
		colorList[7] = res.getColor(R.color.calendar_color_7);
		colorList[8] = res.getColor(R.color.calendar_color_8);
		colorList[9] = res.getColor(R.color.calendar_color_9);
		colorList[10] = res.getColor(R.color.calendar_color_10);
		colorList[11] = res.getColor(R.color.calendar_color_11);
		colorList[12] = res.getColor(R.color.calendar_color_12);
		colorList[13] = res.getColor(R.color.calendar_color_13);
		colorList[14] = res.getColor(R.color.calendar_color_14);
		colorList[15] = res.getColor(R.color.calendar_color_15);
		colorList[16] = res.getColor(R.color.calendar_color_16);
		colorList[17] = res.getColor(R.color.calendar_color_17);
		colorList[18] = res.getColor(R.color.calendar_color_18);
		colorList[19] = res.getColor(R.color.calendar_color_19);
		colorList[20] = res.getColor(R.color.calendar_color_20);
		
		gridView = (GridView)findViewById(R.id.grid);
		GridAdapter adapter = new GridAdapter(this, colorList);
		gridView.setAdapter(adapter);
		if(getIntent() != null && getIntent().hasExtra(EXTRA_COLOR)){
			// The default is used only if the extra cannot be read as an int; selectColor ignores
			// a colour that is not in the list.
			adapter.selectColor(getIntent().getIntExtra(EXTRA_COLOR, colorList[0]));
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Writes into the starting intent and returns it, so any other extras the caller
				// sent come back too.
				getIntent().putExtra(EXTRA_COLOR, colorList[position]);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}

	private class GridAdapter extends BaseAdapter{
		
		private final static int LAYOUT = R.layout.color_chooser_item;
		
		private final Context mContext;
		private LayoutInflater inflater;
		/**
		 * Index of the highlighted colour; -1 highlights nothing.
		 */
		private int selected = -1;
		private float mViewSize;
		private int[] colors;

		private GridAdapter(Context context, int[] colors) {
			super();
			mContext = context;
			this.colors = colors;
			inflater = LayoutInflater.from(context);

			Display display = getWindowManager().getDefaultDisplay();
			// A quarter of the screen width minus padding on both sides. For a 1080 px screen with
			// 8 px padding each cell is 270 - 16 = 254 px square.
			mViewSize = display.getWidth() / 4f - context.getResources().getDimensionPixelSize(R.dimen.color_chooser_padding) * 2;
		}

		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public Integer getItem(int position) {
			return colors[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void selectColor(int color){
			// Stops at the first match; if no colour matches, selected keeps its old value.
			for(int i = 0; i < colors.length; i++){
				if(colors[i] == color){
					selected = i;
					notifyDataSetChanged();
					break;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(LAYOUT, parent, false);
				convertView.setTag(holder);
				holder.content = (ImageView) convertView.findViewById(R.id.chooser_grid_content);
				ViewGroup.LayoutParams params = holder.content.getLayoutParams();
				// Sizing happens only when a view is inflated; recycled views keep the size they
				// were given then.
				params.width = (int) mViewSize;
				params.height = (int) mViewSize;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.content.setBackgroundColor(getItem(position));
			// recycled views must not keep the selection of another position
			holder.content.setSelected(position == selected);
			
			return convertView;
		}
		
		private class ViewHolder {
			ImageView content;
		}
		
	}

}
