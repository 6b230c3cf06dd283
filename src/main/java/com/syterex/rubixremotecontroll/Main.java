/*
 * Main menu screen that sends its six buttons to other screens or to a Bluetooth device picker,
 * and keeps a shared Bluetooth link connected in the background. Init wires the buttons, takes the
 * BoiBluetooth held by Main2, routes its messages to mHandler, loads the saved device address and
 * starts a timer. Every 3000 ms the timer calls BlueConnect, which requests a connection when the
 * link reports state 1 or 3. Choosing a new device stores its address and drops a live link to the
 * old one. onDestroy stops the timer.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.cBluetoothSet;
import com.syterex.custom.func;

import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity{
	
	private Button BtnControl;
	private Button BtnLearning;
	private Button BtnSet;
	private Button BtnElse;
	private Button BtnTimer;
	private Button BtnSetTemp;
	private cBluetoothSet bs;
	
	/**
	 * One listener serves every button and picks the action by view id; only the settings button
	 * opens a dialog instead of starting an activity.
	 */
	private View.OnClickListener ViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			Intent intent = new Intent();
			switch( v.getId() ) {
			case R.id.MainBtnControl:	
				intent.setClass(Main.this, Control.class);
				startActivity(intent);
				break;
			case R.id.MainBtnLearning:
				intent.setClass(Main.this, Learning.class);
				startActivity(intent);
				break;
				
			case R.id.MainBtnTimer:
				intent.setClass(Main.this, KTimer.class);
				startActivity(intent);
				break;
			case R.id.MainBtnSet:
				// A new cBluetoothSet is built on each press, and the current address is passed in
				// so ChangeDevID later receives both the old and new device.
				bs = new cBluetoothSet(Main.this);
				bs.addListener( BSListener );
				bs.ShowConnectSet( Sys.DeviceAddress );
				break;
			case R.id.MainBtnSetTemp:
				intent.setClass(Main.this, SetTemp.class);
				startActivity(intent);
				break;
			case R.id.MainBtnElse:		
				intent.setClass(Main.this, PageIntroduceTab.class);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Init();
		
		//将此activity添加到activity的集合中，方便管理。
		ActivityStackControl.add(this);
	}
	
	@Override
	public void onDestroy()
	{	
		Log.i( "aaa", "onDestroy" );

		cleanTimerTask();
		super.onDestroy();
	}
	
	
	
	public void Init()
	{
		BtnControl = (Button) findViewById(R.id.MainBtnControl);
		BtnLearning = (Button) findViewById(R.id.MainBtnLearning);
		BtnSet = (Button) findViewById(R.id.MainBtnSet);
		BtnElse = (Button) findViewById(R.id.MainBtnElse);
		BtnTimer = (Button) findViewById(R.id.MainBtnTimer);
		BtnSetTemp = (Button) findViewById(R.id.MainBtnSetTemp);
		BtnControl.setOnClickListener( ViewClick );
		BtnLearning.setOnClickListener( ViewClick );
		BtnSet.setOnClickListener( ViewClick );
		BtnElse.setOnClickListener( ViewClick );
		BtnTimer.setOnClickListener( ViewClick );
		BtnSetTemp.setOnClickListener( ViewClick );
		// The link object is shared with Main2, not created here; setHandler points its messages
		// at this screen's handler.
		m_Bluetooth = Main2.m_Bluetooth;
		m_Bluetooth.setHandler(mHandler);
		// Must run before startTimer so the first immediate tick sees the stored address; with
		// none saved the default "" makes BlueConnect skip connecting.
		LoadSettings();
		
		Sys.CreateFileFolder();
	    
	    startTimer();// start timer
	    
	    
	}
	
    public BoiBluetooth m_Bluetooth;

	
	public void LoadSettings(){	 
		Sys.DeviceAddress = func.io.GetPref(this, "DeviceAddress", "");
	}
	/**
	 * Only what=1 with arg1=4 (connected, per the code's comments) is acted on; every other
	 * message is ignored.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 1:// state change
            	
                switch (msg.arg1) {
                case 4:// connected
	
                	Toast.makeText(Main.this, R.string.DeviceConnected, Toast.LENGTH_SHORT).show();
                	
                	
                	break;
                }
                break;
            }
        }
    };
    
    private cBluetoothSet.BluetoothSetListener BSListener = new cBluetoothSet.BluetoothSetListener(){
		
		@Override//連線至新裝置
		public void ChangeDevID( cBluetoothSet.PairedDevice newDev , cBluetoothSet.PairedDevice oldDev){
			Sys.DeviceAddress = newDev.DeviceAddress();
			func.io.WritePref(Main.this, "DeviceAddress", Sys.DeviceAddress);
			
			// Example: moving from device A to B while the link is in state 4 disconnects A, and
			// later timer ticks can then connect to B; reselecting A leaves the link alone.
			if( !newDev.DeviceAddress().equals( oldDev.DeviceAddress() ) ){
				if( m_Bluetooth.getState() == 4 ){
					m_Bluetooth.disconnect();
					Log.i( "aaa", "Bluetooth_disconnect" );
				}
			}
		}
		
		@Override
		public void ConnectTestFail() {
			Toast.makeText( Main.this , 
							getString(R.string.DeviceConnectError), 
							Toast.LENGTH_SHORT ).show();			
		}

		@Override
		public void ConnectTestComplete() {
			Toast.makeText( Main.this , 
					getString(R.string.ConnectionTestSuccess), 
					Toast.LENGTH_SHORT ).show();
			
		}

		
	};
	
	private Timer timer = new Timer();
	TimerTask task;
    
    /**
     * Both fields are nulled so startTimer can build new ones, because a cancelled java.util.Timer
     * cannot schedule again.
     */
    private void cleanTimerTask() {

    	if (task != null) {

    		task.cancel();

    		task = null;
    	}

    	if (timer != null) {

    		timer.cancel();

    		timer.purge();

    		timer = null;
    	}
    }
    
    
    boolean isConnect;
    /**
     * Existing timer or task objects are reused; the first run is immediate (delay 0), then every
     * 3000 ms on the timer's own thread, not the UI thread.
     */
    private void startTimer() {

    	if (timer == null) {

    		timer = new Timer();
    	}

    	if (task == null) {

    		task = new TimerTask() {

    			@Override

    			public void run() {
    				BlueConnect();
    			}
    		};
    	}

    	if(timer != null && task != null )
    		timer.schedule(task, 0, 3000);
    }
    /**
     * Runs on the timer thread. States 1 and 3 both retry connect with the saved address; any
     * other state, or Bluetooth being off, does nothing this tick.
     */
    private void BlueConnect()
    {
    	if( m_Bluetooth.isEnabled() )
    	{
	        switch (m_Bluetooth.getState()) {	        

			case 1:	

				// Attempt to connect to the device				

				if(!Sys.DeviceAddress.equals("")){
					m_Bluetooth.connect(Sys.DeviceAddress);
				}					
				break;
			case 3:				
				
				if(!Sys.DeviceAddress.equals("")){
					m_Bluetooth.connect(Sys.DeviceAddress);
				}					
				break;
				
			default:
				break;
			
			}
    	}
    }
    
}
