/*
 * Lets the user send a high and a low temperature to the Bluetooth link shared from Main2 and
 * shows whether the device acknowledged. While the activity is open, a timer tries every three
 * seconds to reconnect to the saved address. A press on send builds a command that a background
 * thread writes before polling for the reply. One handler reports a new connection; a second
 * carries the command's result back as a toast.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class SetTemp extends Activity {
	
	private BoiBluetooth m_Bluetooth;
	/**
	 * Set while a command waits for its reply, so a second press cannot start another
	 * send-and-poll loop on the same link.
	 */
	private volatile boolean isReading=false;
	Button btnSend;
	EditText edtHighTemp;
	EditText edtLowTemp;
	Timer timer;
    TimerTask task;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settemp);
                
        init();
        
        ActivityStackControl.add(this);
    }
    
    @Override
    public void onDestroy(){
    	// Cancels the reconnect timer; without this its thread keeps calling connect after the
    	// activity is gone.
    	cleanTimerTask();
    	
    	super.onDestroy();
    }
    
    private void cleanTimerTask(){

		if (task != null) { task.cancel(); task = null;}
		if (timer != null) { timer.cancel(); timer.purge(); timer = null;}

	}
    
    protected void init()
	{
    	// The link is shared with Main2; setting the handler routes its state messages to this
    	// activity.
    	m_Bluetooth = Main2.m_Bluetooth;
    	m_Bluetooth.setHandler(mHandler);
        
    	edtHighTemp=(EditText) findViewById(R.id.SetTemp_edtHighTemp);
    	edtLowTemp=(EditText) findViewById(R.id.SetTemp_edtLowTemp);
    	btnSend=(Button) findViewById(R.id.SetTemp_btnSend);
    	btnSend.setOnClickListener(ImageClick);
    	startTimer();
	}
    
    private View.OnClickListener ImageClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.SetTemp_btnSend:
				DecimalFormat fmt = new DecimalFormat("000");
				String hTemp=edtHighTemp.getText().toString();
				String lTemp=edtLowTemp.getText().toString();
				// Empty fields send nothing. Each value is padded to three digits, so high 30 and
				// low 5 give the command PS030005.
				if(!hTemp.equals("") && !lTemp.equals("")){
					hTemp=fmt.format(Integer.valueOf(hTemp));
					lTemp=fmt.format(Integer.valueOf(lTemp));
					sendCmd("PS"+hTemp+lTemp);
				}
				break;
			default:
				break;
			}
		}
	};
    
    private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only what 1 with arg1 4 is handled; every other message is ignored.
			case 1:
				switch (msg.arg1) {
				case 4: // connected
					Toast.makeText(SetTemp.this, R.string.DeviceConnected, Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			}
		}
	};
	
	public void sendCmd(String cmd)
	{
		// Built on the calling thread, which is the UI thread for button presses, so the worker
		// thread's result is shown there as a toast.
		Handler mUI_Handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				String s=(String)msg.obj;
				Toast.makeText(SetTemp.this, s, Toast.LENGTH_SHORT).show();
			}
		};
		
		// State 4 is the connected state, as the handler's comment marks; in any other state a
		// toast is shown at once and nothing is sent.
		if(m_Bluetooth.getState()==4)
		{
			final String scmd=cmd;
			new Thread() { 
	            public void run() { 
	            	String err="";
	            	// Only one command waits for a reply at a time; a press during a wait sends
	            	// nothing and shows no toast. The check and the set are one step.
	            	boolean idle;
	            	synchronized (SetTemp.this) { idle=!isReading; isReading=true; }
	            	if(idle){
                		
                		byte[] v = (scmd + "\r\n").getBytes();
                		Log.i("aaa",scmd);
                		m_Bluetooth.purgeData();
        	            m_Bluetooth.bt_write(v);
        	            
        	            // Polls every 100 ms. Only polls that find no data count toward the limit,
        	            // so the timeout comes after 61 empty polls, about 6.1 seconds; reads
        	            // without an '@' keep the loop going.
        	            boolean islea = false; int i = 0;       	           
        	            while (!islea) { 
        	            	func.thread.sleep(100); 
        	            	if (m_Bluetooth.getDataLength() > 0) {
        	            		byte[] b =m_Bluetooth.bt_read(true, 0, m_Bluetooth.getDataLength());
        	            		
        	            		for (int k = 0; k < b.length; k++) {
        	            			if (b[k] == '@') { // '@' acknowledges the command
        	            				err = getString(R.string.SetComplete);
        	            				islea = true; break;
        	            			}
        	            		}
        	            	}
        	            	else {
        	            		i++;
        	            		if (i > 60) {
        	            			err = getString(R.string.CommandTimeout);
        	            			break;
        	            		}
        	            	}
        	            }
        	            // Cleared after either outcome so the next press can send.
        	            isReading=false;
    	            
    	            	Message msg = new Message();
    	            	msg.obj=err;
    	            	mUI_Handler.sendMessage(msg);
                	}
	            }
	        }.start();
		}
		else{ Toast.makeText(this, R.string.DeviceNotConnect, Toast.LENGTH_SHORT).show(); }
	}
	
	private void startTimer() 
	{
		// Timer and task are created only if absent; the task then runs at once and every 3000 ms
		// on the timer's own thread.
		if (timer == null) { timer = new Timer(); }
		
		if (task == null) {
			task = new TimerTask() 
			{ 
				@Override public void run() {BlueConnect(); } 
			};
		}
		
		if (timer != null && task != null) {
			timer.schedule(task, 0, 3000);
		}
	}
	
	private void BlueConnect(){
		// States 1 and 3 both trigger a connect to Sys.DeviceAddress, and an empty address skips
		// it. Other states, including connected, are left alone.
		if (m_Bluetooth.isEnabled())
		{
			// retry the connection to the saved device
			switch (m_Bluetooth.getState())
			{
			case 1:
				if(!Sys.DeviceAddress.equals("")) m_Bluetooth.connect(Sys.DeviceAddress);
				break;
			case 3:
				if(!Sys.DeviceAddress.equals("")) m_Bluetooth.connect(Sys.DeviceAddress);
				break;
			}
		}
	}
}
