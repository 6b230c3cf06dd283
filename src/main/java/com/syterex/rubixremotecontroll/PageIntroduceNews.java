/*
 * Shows two full-screen images, and each one opens an outside web page through an ACTION_VIEW
 * intent. init gives the images the ids 1 and 2, the touch listener dims the image while it is
 * pressed, and the click listener uses those ids to pick the page.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syterex.custom.ActivityStackControl;

public class PageIntroduceNews extends Activity {
	private ImageView img1;
	private ImageView img2;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pageintroducenews);
		init();
		ActivityStackControl.add( this );
	}
	public void init(){
		img1 = (ImageView) findViewById( R.id.PINewsimageView1 );
		img2 = (ImageView) findViewById( R.id.PINewsimageView2 );
		
		// The plain ids 1 and 2 are what ImageClick switches on; these calls must stay in step
		// with the case labels there.
		img1.setId( 1 );
		img2.setId( 2 );
		
		img1.setOnClickListener(ImageClick); 
		img2.setOnClickListener(ImageClick);
		
	    img1.setOnTouchListener( buttonOnTouchListener );
	    img2.setOnTouchListener( buttonOnTouchListener );
	}
	/**
	 * Alpha 150 of 255 dims the drawable on ACTION_DOWN or ACTION_MOVE. Every other action code is
	 * logged under the tag "aaa" and restores full opacity. Returning false keeps the click
	 * listener working.
	 */
	private View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	    	ImageView imgView = (ImageView) v;
	    	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {    
	    		imgView.getDrawable().setAlpha( 150 );
	    		imgView.invalidate();
	    	}else{
	    		Log.i( "aaa", Integer.toString( event.getAction() ));
	    		imgView.getDrawable().setAlpha( 255 );
	    		imgView.invalidate();
	    	}
			return false;
		}
	};
	
	private View.OnClickListener ImageClick = new View.OnClickListener(){
		public void onClick( View v ){   
            String strURL1 = "http://www.meter-vendor.example/new/big5/product20.asp"; 
            String strURL2 = "https://www.facebook.com/pages/example-company/100000000000000";
            
			Intent ie;  
            // A click from any view whose id is not 1 or 2 starts nothing.
            switch ( v.getId() ){      
	            case 1:         				
			        ie = new Intent( Intent.ACTION_VIEW , Uri.parse( strURL1 ) );
			        startActivity( ie );
			        break;       
		        case 2:
			        ie = new Intent( Intent.ACTION_VIEW , Uri.parse( strURL2 ));
			        startActivity( ie );
			        break;
            }       
		}
	};
}
