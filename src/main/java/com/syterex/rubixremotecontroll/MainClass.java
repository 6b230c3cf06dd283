/*
 * Shows the start screen, creates the database through DB when the activity is made, and registers
 * the activity with ActivityStackControl. Pressing the first button layout swaps its rounded
 * background while it is held, and a click opens MainBrand with extras for the class and an index
 * of 1.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syterex.custom.ActivityStackControl;
import com.syterex.rubixremotecontroll.custom.DB;

public class MainClass extends Activity {
	private LinearLayout img1;
	private LinearLayout img2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mainclass);
		init();
		DB.CreateDatabase( this );
		ActivityStackControl.add( this );
	}	
	public void init(){
		img1 = (LinearLayout) findViewById( R.id.MainClassBtn1 );
		img2 = (LinearLayout) findViewById( R.id.MainClassBtn2 );
		
		// Only the first button layout gets the click and touch listeners, so LayClick handles a
		// single id.
		img1.setOnClickListener( LayClick );
		img1.setOnTouchListener( buttonOnTouchListener );
	}
	private android.view.View.OnClickListener LayClick = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.MainClassBtn1:
				intent.setClass( MainClass.this, MainBrand.class);
				Bundle bData = new Bundle();
				bData.putString("ClassID", "A");	
				// MainBrand reads Index and passes it on unchanged to Download together with the
				// chosen brand.
				bData.putInt("Index", 1);
				intent.putExtras(bData);
				MainClass.this.startActivity( intent );
				break;
			}
		}
	};
	/**
	 * Shows the pressed background on ACTION_DOWN or ACTION_MOVE and the normal one on any other
	 * action, such as ACTION_UP or ACTION_CANCEL. Returning false leaves the event unconsumed, so
	 * the click listener still fires.
	 */
	private View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	    	LinearLayout l = (LinearLayout) v;
	    	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
	    		l.setBackgroundResource( R.drawable.corner_round_button2 );
	    		l.invalidate();
	    	}else{
	    		l.setBackgroundResource( R.drawable.corner_round_button );
	    		l.invalidate();
	    	}
			return false;
		}
	};
}
