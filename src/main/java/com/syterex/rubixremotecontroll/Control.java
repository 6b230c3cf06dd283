/*
 * Lists 200 numbered slots whose titles are kept in preferences. Tapping a slot while the
 * Bluetooth link shared from Main2 is connected sends "S" followed by the three-digit slot number
 * and CRLF. A 3 s timer keeps trying to reconnect to Sys.DeviceAddress, and a 100 ms timer polls
 * the link for the reply. isReading allows only one command to be outstanding at a time. Replies
 * and timeouts go through handler to restore the slot icon, and mHandler rebuilds the list when
 * the link reports it is connected. A long press renames a slot.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.cDialog;
import com.syterex.custom.func;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Control extends Activity
{
	private ListView mListView;
	private ArrayAdapter<String> adapter;
	private BoiBluetooth m_Bluetooth;
	private Timer timer=new Timer();
	int mTimeOut;
	private volatile boolean isReading=false;
	private ImageView mCurrImage;
	private Timer timer_R;         
	private TimerTask task_R;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control);
        Init();
        
    }
    
    @Override
	public void onDestroy()
    {
    	Log.i("aaa", "onDestroy");
    	cleanTimerTask();
    	cleanTimerTask_R();
    	super.onDestroy();
    	
    }
    
    public void Init()
    {
    	// The Bluetooth object is shared through Main2. setHandler sends its state messages to
    	// this activity's mHandler.
    	m_Bluetooth = Main2.m_Bluetooth;
    	m_Bluetooth.setHandler(mHandler);
    	// 4: connected
    	if(m_Bluetooth.getState()==4)
    	{
    		FillListView(android.R.drawable.ic_media_play);
    	}
    	else
    	{
    		FillListView(android.R.drawable.ic_media_pause);
    	}
    	// Starts the reconnect task immediately and repeats it every 3000 ms on the Timer thread,
    	// so BlueConnect never runs on the UI thread.
    	timer.schedule(task, 0, 3000);
    }
    
	public void FillListView(Object img)
	{
		mListView=(ListView)findViewById(R.id.CTlistView1);
		ArrayList<HashMap<String, Object>> listitem01=new ArrayList<HashMap<String, Object>>();
		String[] lst=new String[200];
		if(lst!=null)
		{
			for(int i=0;i<lst.length;i++)
			{
				// Slot index i becomes the label i+1 padded to three digits, e.g. i=6 gives "007".
				// Its title is read from the key "007title" and defaults to "007：".
				NumberFormat fmt = new DecimalFormat("000");
				lst[i]=fmt.format(i+1);
				HashMap<String,Object> map01=new HashMap<String,Object>();
				String title=func.io.GetPref(this,lst[i]+"title",lst[i]+"：");
				map01.put("ItemTitle",title);
				map01.put("ItemImage",img);
				listitem01.add(map01);
			}
		}
		SimpleAdapter listitemAdapter01=new SimpleAdapter(this,listitem01,R.layout.listview_style02,
				new String[]{"ItemTitle","ItemImage"},
				new int[]{R.id.listview_style02_title,R.id.listview_style02_image});
        mListView.setAdapter(listitemAdapter01);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				if(m_Bluetooth.getState()==4)
				{
					RelativeLayout relativeLayout = (RelativeLayout) arg1; 
	        		ImageView mView = (ImageView) relativeLayout.findViewById(R.id.listview_style02_image);
	        		// isReading is volatile because EndWhat clears it on the timer thread while
	        		// taps read it on the UI thread. Taps made while a reply is pending are
	        		// ignored.
	        		if(!isReading)
	        		{
	        			isReading=true;
	        			mCurrImage=mView;
						NumberFormat fmt = new DecimalFormat("000");
						// Example: tapping position 41 sends "S042\r\n".
						String cid = fmt.format(arg2+1);
	        			String s="S"+cid+"\r\n";
	        			byte[] v = s.getBytes();
	        			Log.i("aaa",s);
	        			m_Bluetooth.purgeData();
	        			m_Bluetooth.bt_write(v);
	        			// The pause icon marks the slot as waiting. handler switches it back to
	        			// play when the reply arrives or the wait times out.
	        			mCurrImage.setImageResource(android.R.drawable.ic_media_pause);
	        			startTimer_R();
	        		}
				}
				else
				{
					Toast.makeText(Control.this, R.string.DeviceNotConnect, Toast.LENGTH_SHORT).show();
				}
			}
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3)
			{
				RelativeLayout relativeLayout = (RelativeLayout) arg1; 
        		TextView mView = (TextView) relativeLayout.findViewById(R.id.listview_style02_title);
				NumberFormat fmt = new DecimalFormat("000");
				final String cid = fmt.format(arg2+1);
				cDialog dlg=new cDialog(Control.this, new cDialog.DialogListener()
				{					
					@Override
					public void onInput(String sInput)
					{
						mView.setText(sInput);
						// The new title is saved under the same key FillListView reads, so it
						// survives the next rebuild of the list.
						func.io.WritePref(Control.this,cid+"title",sInput);
					}
					
					@Override
					public void onVerify(boolean bReturn)
					{
						
					}
				});
				dlg.openInputDialog(getString(R.string.Rename), null, mView.getText().toString());
				// consumed, so the item click does not also send the slot's code
				return true;
			}
        	
        });
        // Sets the list height to the sum of all 200 rows, so the ListView itself does not scroll.
        setListViewHeightBasedOnChildren(mListView);
	}
	/**
	 * Stops the reconnect timer; afterwards both timer and task are null.
	 */
	private void cleanTimerTask() 
	{
		if (task != null) 
		{
			task.cancel();
			task=null;
		}
		if (timer != null) 
		{
			timer.cancel();
			timer.purge();
			timer=null;
		}
	}
	
	private void cleanTimerTask_R() 
	{
		if (task_R != null) 
		{
			task_R.cancel();
			task_R=null;
		}
		if (timer_R != null) 
		{
			timer_R.cancel();
			timer_R.purge();
			timer_R=null;
		}
	}
	
	/**
	 * Timer and task are created lazily. Because EndWhat nulls both, each command gets a fresh
	 * pair, starting at once and polling every 100 ms.
	 */
	private void startTimer_R()
	{
		if(timer_R==null)
		{
			timer_R=new Timer();
		}
		if(task_R==null)
		{
			task_R=new TimerTask() 
			{ 
				@Override
				public void run()
				{	
					if(m_Bluetooth.getDataLength()>0)
					{															
						Log.i("aaa",Integer.toString(m_Bluetooth.getDataLength()));
						byte v[]=m_Bluetooth.bt_read(true,0,m_Bluetooth.getDataLength());
						for(int i1=0;i1<v.length;i1++)
						{
							// '@' marks the end of a reply. The other bytes read here are
							// discarded.
							if(v[i1]=='@')
							{
								EndWhat(2);
								break;
							}
						}
					}
					else
					{
						// Only polls that find no data add to the count, and the count is reset
						// only in EndWhat. So the timeout fires after 51 empty polls, about 5.1 s
						// if no bytes arrive at all.
						mTimeOut++;
						if(mTimeOut>50)
						{
							EndWhat(3);
						}
					}
				}
			};
		}
		if(timer_R != null && task_R != null)
		{
			timer_R.schedule(task_R, 0,100);
		}
	}
	
    /**
     * Runs on the timer thread, so the UI update is posted to handler instead of being done here.
     * Cancelling the timer from inside its own task still lets the current run finish.
     */
    private void EndWhat(int state)
    {
    	mTimeOut=0;
    	Message msg = new Message();
		msg.what = state;
		handler.sendMessage(msg);
		// the finished task is dropped first, so a tap that follows starts a new one
		cleanTimerTask_R();
		isReading=false;
    }
    
	/**
	 * what 2 means the reply was seen and 3 means the wait timed out; both restore the play icon
	 * on the slot that was tapped.
	 */
	private Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{				
			switch(msg.what)
			{
				case 2:
					mCurrImage.setImageResource(android.R.drawable.ic_media_play);
					break;
				case 3:
					mCurrImage.setImageResource(android.R.drawable.ic_media_play);
					Toast.makeText(Control.this,getString(R.string.CommandTimeout), Toast.LENGTH_SHORT).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
    /**
     * Only what 1 with arg1 4 is handled; it rebuilds the list with play icons. Other states leave
     * the icons unchanged.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 1:
                {
                    switch (msg.arg1)
                    {
                        case 4: // connected
                        	Toast.makeText(Control.this,R.string.DeviceConnected,Toast.LENGTH_SHORT).show();
                			FillListView(android.R.drawable.ic_media_play);
                            break;
                    }
                    break;
                }
            }
        }
    };
    
    TimerTask task = new TimerTask()
    {
        @Override
        public void run()
        {	
        	BlueConnect();
        }
    };
    
    private void BlueConnect()
    {
    	if(m_Bluetooth.isEnabled())
    	{     
	        // reconnect to the saved device in states 1 and 3
	        switch(m_Bluetooth.getState())
	        {
		        case 1:
		        	// Nothing is attempted until a device address has been saved.
		        	if(!Sys.DeviceAddress.equals(""))
		        	{
		        		m_Bluetooth.connect(Sys.DeviceAddress);
		        	}
		            break;
		        case 3:
		        	if(!Sys.DeviceAddress.equals(""))
		        	{
		        		m_Bluetooth.connect(Sys.DeviceAddress);
		        	}
		        	break;
	        }
        }
    }
    
	/**
	 * Measures each row with unspecified measure specs and sums the heights, then adds one divider
	 * per row. Example: 200 rows of 100 px with 2 px dividers give 20000 + 400 = 20400 px.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView)
	{ 
        ListAdapter listAdapter = listView.getAdapter();   
        if(listAdapter == null)
        {
            return;
        }
		int totalHeight=0;
		for(int i=0;i<listAdapter.getCount();i++)
		{
			View listItem=listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight=totalHeight+listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params=listView.getLayoutParams();
		params.height=totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()));
		listView.setLayoutParams(params);       
	}
}
