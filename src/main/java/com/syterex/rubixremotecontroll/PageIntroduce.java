/*
 * Shows a full-screen, title-less Gallery of four introduction images. The inner ImageAdapter
 * serves the icons array by position, so the Gallery gets one item per entry, and it gives each
 * image the background read from the Gallery styleable.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.syterex.custom.ActivityStackControl;

public class PageIntroduce extends Activity {

	private Integer[] icons = { R.drawable.intro01, R.drawable.intro02,
			R.drawable.intro03, R.drawable.intro04 };
	private int galleryItemBackground;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStackControl.add( this );
		// The window feature is requested before setContentView, because a feature can't be added
		// once content exists.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.pageintroduce );

		Gallery gallery = (Gallery) findViewById(R.id.gallery01);
		gallery.setAdapter(new ImageAdapter(this) );
	}
	
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;

		public ImageAdapter(Context context) {
			mContext = context;
			// Reads the first attribute of R.styleable.Gallery from the activity theme and falls
			// back to 0, meaning no background, when it is unset. The TypedArray is recycled right
			// after, so it is not held.
			TypedArray attr = PageIntroduce.this
					.obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		public int getCount() {
			return icons.length;
		}

		public Object getItem(int position) {
			// Items and ids are just the position, since the adapter only needs that position to
			// index into icons.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call and convertView is ignored. FIT_CENTER scales
			// each image to fit the item while keeping its aspect ratio.
			ImageView iv = new ImageView(PageIntroduce.this);
			iv.setImageResource(icons[position]);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setBackgroundResource(mGalleryItemBackground);
			return iv;
		}
	}
}
