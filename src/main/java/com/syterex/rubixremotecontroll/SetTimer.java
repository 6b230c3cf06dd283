/*
 * Edits one numbered timer slot, a CID and a time, kept as preferences. The slot comes from the
 * intent's index extra; its values load on creation and are written back only when Back is
 * pressed.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class SetTimer extends Activity {
	
	EditText edtCID;
	EditText edtTime;
	TextView txtID;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settimer);
                
        init();
        LoadPref();
        
        ActivityStackControl.add(this);
    }
    
    @Override
	public void onBackPressed() {
    	SavePref();
		this.finish();
	}
    
    @Override
    public void onDestroy(){
    	
    	super.onDestroy();
    }
    
    protected void init()
	{
    	edtCID=(EditText) findViewById(R.id.SetTimer_edtCID);
    	edtTime=(EditText) findViewById(R.id.SetTimer_edtTime);
    	txtID=(TextView) findViewById(R.id.SetTimer_txtID);
	}
    
    private void LoadPref(){
    	// Any exception, such as a missing extras bundle, is swallowed and the fields keep their
    	// text.
    	try {
    		Bundle bl = getIntent().getExtras();
        	int idx=bl.getInt("index");
        	NumberFormat fmt = new DecimalFormat("00");
        	// Slot numbers are one-based and two digits: index 0 gives "01", so the keys are
        	// TimerSet01 and TimerTimer01.
        	String id=fmt.format(idx+1);
        	
        	edtCID.setText(func.io.GetPref(this, "TimerSet"+id, ""));
        	edtTime.setText(func.io.GetPref(this, "TimerTimer"+id, ""));
        	txtID.setText(id+" : 設定");
    	} 
    	catch(Exception ex) { }
    }
    
    private void SavePref(){
    	// Uses the same key scheme as LoadPref so values round-trip; any exception skips the save
    	// silently.
    	try {
    		Bundle bl = getIntent().getExtras();
        	int idx=bl.getInt("index");
        	NumberFormat fmt = new DecimalFormat("00");
        	String id=fmt.format(idx+1);
        	
        	func.io.WritePref(this, "TimerSet"+id, edtCID.getText().toString());
        	func.io.WritePref(this, "TimerTimer"+id, edtTime.getText().toString());
    	} 
    	catch(Exception ex) { }
    }
}
