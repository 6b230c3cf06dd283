/*
 * Runs as a bound Android service that keeps a Bluetooth link to a device and polls it for
 * temperature readings. Every 2.5 seconds the timer task tries to connect to Sys.DeviceAddress.
 * Once the link state is 4, it sends a TP request, waits half a second and posts to a handler,
 * which parses the buffered reply in SaveData. Connection changes arrive from BoiBluetooth through
 * mHandler, and results go to listeners that a bound client registers through getService and
 * addListener. The isReading flag, shared by the timer thread and the handler, blocks a new
 * request until the previous reply has been processed.
 */
package com.syterex.rubixremotecontroll.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.func;
import com.syterex.rubixremotecontroll.Sys;
import com.syterex.rubixremotecontroll.custom.DB;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ReadService extends Service  {
	 /**
	  * Holds the registered ReadServiceListener objects. Each notify method walks them in
	  * insertion order, and a listener added twice is called twice.
	  */
	 private Vector  repository =  new Vector();
	 private ReadServiceListener dl;
	 private Timer timer = new Timer();
	 public BoiBluetooth m_Bluetooth;
	 private Date dtRunTime;
	 /**
	  * Receives BoiBluetooth callbacks. Only what 1 is handled: arg1 4 notifies ConnectComplete,
	  * arg1 3 notifies ConnectFail, and any other value is ignored.
	  */
	 private final Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case 1:
	            	// connection state changed
	            	switch (msg.arg1) {
	                case 4:
	                	Log.i("aaa","ConnectComplete");
	                	notifyConnectComplete();
	                	break ;
	                case 3:
	                	notifyConnectFail();
	                	break ;
	                }
	                break;
	            }
	        }
	    };
	public void notifyConnectComplete() {
		Enumeration  enumeration = repository.elements(); 
		while(enumeration.hasMoreElements()){ 
			dl =(ReadServiceListener) enumeration.nextElement();
		 	dl.ConnectComplete();	 		
		}
	}
	public void notifyConnectFail() {
		Enumeration  enumeration = repository.elements(); 
		while(enumeration.hasMoreElements()){ 
			dl =(ReadServiceListener) enumeration.nextElement();
		 	dl.ConnectFail();	 		
		}
	}

	/**
	 * SaveData passes the same parsed value as both dbtemp and htemp, so listeners receive
	 * identical numbers in both.
	 */
	public void notifyReadComplete(String aItemNo,double dbtemp,double htemp) {
		Enumeration  enumeration = repository.elements(); 
		while(enumeration.hasMoreElements()){
			dl =(ReadServiceListener) enumeration.nextElement();
		 	dl.ReadComplete(aItemNo,dbtemp,htemp);
		}
	}
	
	public void addListener(ReadServiceListener obs) { 
		 repository.addElement(obs); 
	} 

	public interface ReadServiceListener extends EventListener {
		public void ConnectComplete();
		public void ConnectFail();
		public void ReadComplete(String aItemNo,double dbtemp,double htemp);
	}

    /**
     * Returned from onBind so that a bound client can call getService and then addListener.
     */
    public class ReadServiceBinder extends Binder {
    	public ReadService getService() {
            return ReadService.this;
        }
    }
    
	@Override
	public IBinder onBind(Intent intent) {
       return new ReadServiceBinder();
	}

	@Override
    public void onCreate() {
		
		super.onCreate();
		m_Bluetooth = new BoiBluetooth(this, mHandler);
		// Sets dtRunTime to the start of the next minute by adding one minute, formatting with the
		// seconds forced to 00 and parsing the result back, so 10:15:42 becomes 10:16:00.
		dtRunTime = func.date.StringToDate(func.date.FormatDateTime(func.date.DateAdd(Calendar.MINUTE,1,func.date.GetSystemTime()),  "yyyy/MM/dd HH:mm:00"), "yyyy/MM/dd HH:mm:00");
		DB.CreateDatabase(this);
		// A delay of 0 makes the first poll run at once, then every 2500 ms on the Timer's own
		// thread.
		timer.schedule(task,0, 2500);
    }
	
	@Override
	public void onStart(Intent intent,int startId) {
        super.onStart(intent, startId);

	}
	
	@Override
    public void onDestroy() {
    	Log.i("aaa","service_onDestroy");
        cleanTimerTask();
        // Disconnects only in state 4, the same state the poller requires before it sends a
        // request.
        if (m_Bluetooth.getState() == 4){
        	m_Bluetooth.disconnect();
 			Log.i("aaa","Bluetooth_disconnect");
        }
        super.onDestroy();
    }
	
    @Override
    public  boolean onUnbind(Intent intent) {
    	return super.onUnbind(intent);
    }
    
    /**
     * Nulls both references after cancelling them, so polling cannot resume for this service
     * instance.
     */
    private void cleanTimerTask() {
        if (task != null) {
            task.cancel();
            task =null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge(); 
            timer = null;  
        }
    }

	public void setBluetoothStateToOn() {
        m_Bluetooth.setBluetoothStateToOn();
	}
	/**
	 * Returns the seconds since local midnight, so 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
	 */
	static int vbNowTimer()
	{
		long vl_Time;
		Calendar vl_Cal = Calendar.getInstance();
		int vl_H = 0;
		int vl_MI = 0;
		int vl_S = 0;
	 
			vl_Time = System.currentTimeMillis();
			vl_Cal.setTimeInMillis(vl_Time);
			vl_H = vl_Cal.get(Calendar.HOUR_OF_DAY);
			vl_MI = vl_Cal.get(Calendar.MINUTE);
			vl_S=vl_Cal.get(Calendar.SECOND);
		return vl_H * 3600 + vl_MI * 60 + vl_S;
	}

	TimerTask task = new TimerTask() {
		public void run() {
			handler.sendEmptyMessage(2);
			BlueConnect();
			// isReading is set here on the timer thread and cleared by handler case 1, so at most
			// one request waits for its reply at a time.
			if (m_Bluetooth.getState() == 4 && !isReading) {
				isReading = true;
				// request a temperature reading from the device
			    String msg = "TP\r\n";
			    byte[] senddata = msg.getBytes();
			    m_Bluetooth.bt_write(senddata);
			    try {
			        // Gives the device time to answer before SaveData reads the buffer.
			        Thread.sleep(500); 
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    }
			    handler.sendEmptyMessage(1);
			}

		}
	};
	private boolean isReading = false;
	/**
	 * Case 1 clears isReading whether SaveData succeeds or throws, so a failed parse cannot block
	 * later polls.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: 
				try {
					SaveData();
					isReading = false;
				} catch (Exception ex) { isReading = false;}
				break;
			}
			super.handleMessage(msg);
		}
	};
	private void SaveData() {
		if(m_Bluetooth.getDataLength()>0)
		{
			// bt_read's end is inclusive, so this reads every buffered byte.
			byte[] temp = m_Bluetooth.bt_read(true,0,m_Bluetooth.getDataLength() - 1);
				if(temp.length>0)
				{
					String vs_Str = "";
					char vc_Str =' ';
					int vc_Idx =0;
					// the reading ends at '@'
					while ((vc_Idx < temp.length) && (temp[vc_Idx]!= '@')) {
						// Each byte is cast to a char, so a reply of 23.5@ yields 23.5. With no
						// '@' in it, the whole buffer is used.
						vc_Str = (char) temp[vc_Idx];
						vs_Str = vs_Str + vc_Str;
						vc_Idx = vc_Idx + 1;
					}
					boolean checked_data = true;
					Log.i("aaa",vs_Str);
					if(checked_data){
						// Only text that func.number.isNumeric accepts is parsed. Anything else is
						// logged and dropped without any listener call.
						if(func.number.isNumeric(vs_Str))
						{
							double htemp = 0;
							double dbtemp = 0;
							try {
								htemp = Double.valueOf(vs_Str);
								dbtemp = Double.valueOf(vs_Str);
								notifyReadComplete("TEMP1",dbtemp,htemp);
							} catch (Exception ex) {}

						}
					}
						
				}
				else
					m_Bluetooth.purgeData();
		}
	}
	/**
	 * Does nothing while Bluetooth is disabled or no device address is set. A connect is attempted
	 * only from states 1 and 3, so a link in any other state is left alone.
	 */
	private void BlueConnect() {
		boolean isReadyConnect=m_Bluetooth.isEnabled();
		if(isReadyConnect){
			switch (m_Bluetooth.getState()) {
			case 1:
				if(!Sys.DeviceAddress.equals(""))
        			m_Bluetooth.connect(Sys.DeviceAddress);
				break;
			case 3:
				if(!Sys.DeviceAddress.equals("")){
        			m_Bluetooth.connect(Sys.DeviceAddress);
        		}
                break;
			}
		}
	}

	/**
	 * Saved through func.io under the key LastSendTime. GetLastSendTime falls back to 1900/01/01
	 * 00:00:00 when nothing has been written.
	 */
	public void WriteLastSendTime(String sthh) {
		func.io.WritePref(this, "LastSendTime", sthh);		
	}
	public String GetLastSendTime() {
		return func.io.GetPref(this, "LastSendTime", "1900/01/01 00:00:00");
	}
}
