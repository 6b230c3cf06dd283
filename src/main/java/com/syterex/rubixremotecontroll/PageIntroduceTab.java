/*
 * Hosts five tabs, and each tab is a separate activity started from an intent: App, PageIntroduce,
 * PageIntroduceVideo, PageIntroduceNews and PageIntroduceBuy, with labels from string resources.
 * initTabHost moves the tab widget within the host layout and styles each indicator's title and
 * height. It then gives the fifth tab its own click listener, which opens Main. The child
 * activities call the static handleChildBackButtonPress from onKeyDown to detect the back key, and
 * GetPref and WritePref keep strings in the "page" shared preferences file.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.syterex.custom.ActivityStackControl;

@SuppressWarnings("deprecation")
public class PageIntroduceTab extends TabActivity {
	private TabHost tabHost;
	private TabHost.TabSpec[] tabspec;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before initTabHost, since a window feature must be set before any content is
		// added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		String[] s = new String[] {
				this.getString( R.string.Intro1 ),//做什麼
				this.getString( R.string.Intro2 ),//功能群
				this.getString( R.string.Intro3 ),//影片
				this.getString( R.string.Intro4 ),//消息
				this.getString( R.string.Set2 ),//設定
		};
				
		initTabHost(s);
		ActivityStackControl.add( this );
	}
	/**
	 * Returns true only for KEYCODE_BACK. The activity and event arguments are not consulted, so
	 * both the down and the up event of the back key count.
	 */
	public static boolean handleChildBackButtonPress(Activity activity, int keyCode, KeyEvent event) {
        return ((keyCode == KeyEvent.KEYCODE_BACK));
    }
	private void initTabHost(String[] s) {
		tabHost = getTabHost();
		// The switch below maps indices 0 to 4 to activities, so the labels array and the cases
		// must stay the same length.
		tabspec = new TabHost.TabSpec[s.length];
		TabWidget tabWidget = this.getTabWidget();

		// Takes the host's first child as a LinearLayout, removes the view at its index 0 and
		// appends the tab widget at the end of that layout.
		LinearLayout lLayout = (LinearLayout) this.tabHost.getChildAt(0);
		lLayout.removeViewAt(0);
		lLayout.addView( tabWidget);

		Intent inte;
		for (int i = 0; i < s.length; i++) {
			// The tag is the index as a string, for example "2" for the video tab.
			tabspec[i] = tabHost.newTabSpec( Integer.toString( i ));
			tabspec[i].setIndicator( s[i] );
    		switch ( i ){
			    case 0:
					inte = new Intent( this, App.class);
					tabspec[i].setContent( inte );
					break;
			    case 1:
					inte = new Intent( this, PageIntroduce.class);
					tabspec[i].setContent( inte );
					break;
			    case 2:
					inte = new Intent( this, PageIntroduceVideo.class);
					tabspec[i].setContent( inte );
					break;
			    case 3:
					inte = new Intent( this, PageIntroduceNews.class);
					tabspec[i].setContent( inte );
					break;
			    case 4:
					inte = new Intent( this, PageIntroduceBuy.class );
					tabspec[i].setContent( inte );
					break;
    		}
			tabHost.addTab( tabspec[i] );
			
			// Looks up the title through android.R.id.title in the indicator just added at index
			// i, so this must follow addTab. A top padding of -4 px moves the text up.
			TextView textview1 = (TextView) tabHost.getTabWidget().getChildAt( i ).findViewById( android.R.id.title );
			textview1.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
			textview1.setTextColor( Color.WHITE );
			textview1.setPadding( 0, -4, 0, 0 );
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Sets each indicator to 30 dp; at density 1.5 that is 30 * 1.5 = 45 px after the int
			// cast.
			tabWidget.getChildAt( i ).getLayoutParams().height = (int) applyDimension( TypedValue.COMPLEX_UNIT_DIP, 30, dm );
		}
		// This replaces the click listener that TabWidget installed on the fifth indicator, so
		// tapping it starts Main rather than selecting the PageIntroduceBuy tab.
		tabWidget.getChildAt( 4 ).setOnClickListener( new View.OnClickListener(){
			public void onClick( View arg0 ) {
				Intent intent = new Intent();
				intent.setClass( PageIntroduceTab.this , Main.class );
				PageIntroduceTab.this.startActivity( intent );
			}
		});
	}
	/**
	 * Follows TypedValue.applyDimension: PT multiplies by xdpi/72 and MM by xdpi/25.4, so 10 mm at
	 * an xdpi of 254 gives 100 px. An unknown unit yields 0.
	 */
	public static float applyDimension( int unit, float value, DisplayMetrics metrics ){
	    switch (unit) { 
	    case TypedValue.COMPLEX_UNIT_PX: 
	        return value; 
	    case TypedValue.COMPLEX_UNIT_DIP: 
	        return value * metrics.density; 
	    case TypedValue.COMPLEX_UNIT_SP: 
	        return value * metrics.scaledDensity; 
	    case TypedValue.COMPLEX_UNIT_PT: 
	        return value * metrics.xdpi * (1.0f/72); 
	    case TypedValue.COMPLEX_UNIT_IN: 
	        return value * metrics.xdpi; 
	    case TypedValue.COMPLEX_UNIT_MM: 
	        return value * metrics.xdpi * (1.0f/25.4f); 
	    } 
	    return 0; 
	}
    public String GetPref( String name,String def  ){    	       
        // A name that has not been stored returns def.
        SharedPreferences sharedata = getSharedPreferences( "page" , MODE_PRIVATE );      
        String data = sharedata.getString( name, def );
        return  data ;  
    }
	public void WritePref( String name , String value ){
        SharedPreferences.Editor sharedata = getSharedPreferences( "page" , MODE_PRIVATE ).edit();
        sharedata.putString( name , value );
        // commit writes synchronously, and its boolean result is ignored.
        sharedata.commit();
	}
    
}
