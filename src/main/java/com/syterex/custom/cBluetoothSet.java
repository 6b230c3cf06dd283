/*
 * Shows a dialog listing paired Bluetooth devices and, after a scan, unpaired ones, and runs a
 * timed connection test. The BoiBluetooth wrapper reports devices as messages to mHandler, which
 * adds them to the two lists without duplicate addresses, rebuilds the list adapter and resizes
 * the list view. Picking a paired row stores it in Dev and tells listeners the new and old device;
 * picking an unpaired row starts pairing. ConnectTest connects in a background task, polls the
 * state and notifies listeners of success or failure. The list views exist only after
 * ShowConnectSet has inflated the dialog layout.
 */
package com.syterex.custom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.rubixremotecontroll.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Vector;

public class cBluetoothSet{
	/**
	 * Every registered listener gets ChangeDevID when a paired row is picked, and gets
	 * ConnectTestComplete or ConnectTestFail when a ConnectTest run ends.
	 */
	public interface BluetoothSetListener extends EventListener {
		void ChangeDevID(PairedDevice NewDev,PairedDevice OldDev);
		void ConnectTestComplete();
		void ConnectTestFail();
	}
	Context context;
	public BoiBluetooth Bluetooth;
	/**
	 * Listeners are called in the order they were added, and addListener does no duplicate check,
	 * so a listener added twice is called twice.
	 */
	private Vector repository = new Vector();
	AlertDialog m_CurrDlg;
	ProgressDialog progressDialog;
	/**
	 * Paired rows whose address equals this value are drawn highlighted.
	 */
	String mHasSetAddress;
	/**
	 * ShowConnectSet never clears the paired list, so its entries carry over from one opening to
	 * the next; the unpaired list is cleared on each opening.
	 */
	final ArrayList<PairedDevice> m_aryPairDevice = new ArrayList<PairedDevice>();   
	final ArrayList<PairedDevice> m_aryNoPairDevice = new ArrayList<PairedDevice>();
	/**
	 * The last paired device picked; it is the same object as its entry in m_aryPairDevice.
	 */
	public PairedDevice Dev;
	
	/**
	 * Holds only the listener of the current loop step in the notify methods.
	 */
	private BluetoothSetListener dl;
	public void addListener(BluetoothSetListener listener) {
		repository.addElement(listener);
	}
	
	
	public void notifyChangeDevID(PairedDevice NewDev,PairedDevice OldDev) {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			dl = (BluetoothSetListener) enm.nextElement();
			dl.ChangeDevID(NewDev,OldDev);
		}
	}
	
	
	public void notifyConnectTestComplete() {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			dl = (BluetoothSetListener) enm.nextElement();
			dl.ConnectTestComplete();
		}
	}
	
	public void notifyConnectTestFail() {
		Enumeration enm = repository.elements();
		while (enm.hasMoreElements()) {
			dl = (BluetoothSetListener) enm.nextElement();
			dl.ConnectTestFail();
		}
	}
	
	
	public cBluetoothSet(Context cont){  
		context=cont;
		// mHandler is declared further down, but field initializers run before the constructor
		// body, so a non-null handler is passed here.
		Bluetooth=new BoiBluetooth(context,mHandler);  
		if(!Bluetooth.isEnabled())
			Bluetooth.setBluetoothOn();
	}
	
	public cBluetoothSet(Context cont,BluetoothSetListener listener){
		context=cont;
		Bluetooth=new BoiBluetooth(context,mHandler); 
		if(!Bluetooth.isEnabled())
			Bluetooth.setBluetoothOn();
		addListener(listener);
	}
	
	public void ShowConnectSet(){
		ShowConnectSet("");
	}
	
	@SuppressLint("NewApi")
	public void ShowConnectSet(String hasset){
		mHasSetAddress=hasset;
		Bluetooth.getBoundDevices();
		// Only the unpaired list is reset, so a scan in this dialog starts from an empty list.
		m_aryNoPairDevice.clear();
		m_EntryView=LayoutInflater.from(context).inflate(R.layout.bluetoothset_listview, null);
		m_lvPaired = (ListView)m_EntryView.findViewById(R.id.lvPaired);
		m_lvNoPair=(ListView)m_EntryView.findViewById(R.id.lvNoPair);
		Button btnBluetoothScan=(Button)m_EntryView.findViewById(R.id.btnBluetoothScan);
		m_CurrDlg=new android.app.AlertDialog.Builder(context).create();
		// Sets 2 px of padding on the left and right and none on the top and bottom.
		m_CurrDlg.setView(m_EntryView, 2, 0, 2, 0);
		m_CurrDlg.show();
    	View.OnClickListener clickListener = new View.OnClickListener(){
    		public void onClick(View v){
            	// Shows the hidden unpaired section; the handler's case 2 fills it with devices
            	// found by the scan.
            	if(v.getId()==R.id.btnBluetoothScan){
            		TextView txtNoPair=(TextView)m_EntryView.findViewById(R.id.txtNoPair);
            		ListView lvNoPair=(ListView)m_EntryView.findViewById(R.id.lvNoPair);
            		txtNoPair.setVisibility(View.VISIBLE);
            		lvNoPair.setVisibility(View.VISIBLE);
                	Bluetooth.scan();
            	}
        	}
        };
        btnBluetoothScan.setOnClickListener(clickListener);
		
        // AddPairedDeviceArray returns early for an address it already holds and then does not
        // refresh, so this call fills the new view with entries kept from earlier openings.
        LoadPairedDeviceList(); 
	}
	
	/**
	 * Rebuilds the adapter from the whole list on each call and does nothing while the list is
	 * empty. If the views are not inflated yet, the resulting exception is caught and nothing is
	 * shown.
	 */
	private void LoadPairedDeviceList(){ 
		try{
			if(m_aryPairDevice.size() > 0){ 
				int cnt=m_aryPairDevice.size();
				ArrayList<HashMap<String, Object>> listitem01 =new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < cnt; i++){
					HashMap<String,Object> map01 = new HashMap<String,Object>(); 
					map01.put("ItemTitle", m_aryPairDevice.get(i).Content());
					listitem01.add(map01);
				} 
				SimpleAdapter listitemAdapter01 = new SimpleAdapter(m_EntryView.getContext(),listitem01, R.layout.bluetoothset_style,  
						new String[] { "ItemTitle"},  
						new int[] {R.id.BStxtViewList,} ){
					public View getView(int position, View convertView, ViewGroup parent) { 
						View view = super.getView(position, convertView, parent);
						@SuppressWarnings("unchecked")
						HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);                        
						TextView txtCont = (TextView) view.findViewById(R.id.BStxtViewList);
						String str=(String)map.get("ItemTitle");
						// Content() joins name and address with a newline, so
						// "Remote\nAA:BB:CC:DD:EE:FF" splits to give the address at index 1.
						String[] ss = str.split("\n"); 
						String addr=ss[1];
						// highlight the device that is currently set
						if(addr.equals(mHasSetAddress))
						{
							txtCont.setTextColor(context.getResources().getColor(R.color.white));
							txtCont.setShadowLayer(1, 1, 1, context.getResources().getColor(R.color.darkgray));
						}
						return view;
					}
				};
				m_lvPaired.setAdapter(listitemAdapter01); 
				m_lvPaired.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					@Override
					
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
						// With no earlier pick, listeners receive a non-null OldDev whose name and
						// address are null.
						PairedDevice OldDev=new PairedDevice();
						if (Dev!=null)
							OldDev.create(Dev.DeviceName(), Dev.DeviceAddress());
						Dev=m_aryPairDevice.get(position);
						// The dialog is dismissed before listeners are told of the change.
						m_CurrDlg.dismiss();
						notifyChangeDevID(Dev,OldDev);
					} 
				}); 
			}  
		}catch (Exception e) {  
		}
	}  

	private void LoadNoPairDeviceList(){ 
		try{
			if(m_aryNoPairDevice.size() > 0){ 
				int cnt=m_aryNoPairDevice.size();
				ArrayList<HashMap<String, Object>> listitem01 =new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < cnt; i++){
					HashMap<String,Object> map01 = new HashMap<String,Object>(); 
					map01.put("ItemTitle", m_aryNoPairDevice.get(i).Content());
					listitem01.add(map01);
				} 
				SimpleAdapter listitemAdapter01 = new SimpleAdapter(m_EntryView.getContext(),listitem01, R.layout.bluetoothset_style,  
						new String[] { "ItemTitle"},  
						new int[] {R.id.BStxtViewList,} ); 
				m_lvNoPair.setAdapter(listitemAdapter01); 
				m_lvNoPair.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
					@Override
					
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
						String addr=m_aryNoPairDevice.get(position).DeviceAddress();
						// Passes the address and a fixed string to Pair, then cancels the dialog
						// without waiting for the pairing result.
						Bluetooth.Pair(addr,"1234"); 
						m_CurrDlg.cancel();
					} 
				}); 
			}  
		}catch (Exception e) {  
		}
	}  

	/**
	 * Ignores an address already in the list; otherwise it appends the device and refreshes the
	 * paired view.
	 */
	private void AddPairedDeviceArray(String sDeviceName,String sDeviceAddress){ 
		PairedDevice dev=new PairedDevice();
		dev.create(sDeviceName,sDeviceAddress);
		for(int i=0;i<m_aryPairDevice.size();i++){
			if (m_aryPairDevice.get(i).DeviceAddress().equals(sDeviceAddress)){
				return;
			}
		}
		m_aryPairDevice.add(dev);
		LoadPairedDeviceList();
	}  
	private void AddNoPairDeviceArray(String sDeviceName,String sDeviceAddress){ 
		PairedDevice dev=new PairedDevice();
		dev.create(sDeviceName,sDeviceAddress);
		for(int i=0;i<m_aryNoPairDevice.size();i++){
			if (m_aryNoPairDevice.get(i).DeviceAddress().equals(sDeviceAddress)){
				return;
			}
		}
		// A device that is already paired is never also listed as unpaired.
		for(int i=0;i<m_aryPairDevice.size();i++){
			if (m_aryPairDevice.get(i).DeviceAddress().equals(sDeviceAddress)){
				return;
			}
		}
		m_aryNoPairDevice.add(dev);
		LoadNoPairDeviceList();
	}

	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String sDeviceName;
			String sDeviceAddress;
			switch (msg.what) {
			case 1: // state change
				switch (msg.arg1) {
				case 4: // connected
					Log.i("aaa","STATE_CONNECTED");
					break;
				case 2: // connecting
					Log.i("aaa","STATE_CONNECTING");
					break;
				}
				break;

			case 2: // device found by scan
				sDeviceName=msg.getData().getString("device_name");
				sDeviceAddress=msg.getData().getString("device_addr");
				AddNoPairDeviceArray(sDeviceName,sDeviceAddress);
				// Resizes the list after each addition so that every row stays visible.
				setListViewHeightBasedOnChildren(m_lvNoPair);
				break;
			case 5: // paired device
				sDeviceName=msg.getData().getString("device_name");
				sDeviceAddress=msg.getData().getString("device_addr");
				AddPairedDeviceArray(sDeviceName,sDeviceAddress);
				setListViewHeightBasedOnChildren(m_lvPaired);
				break;
			}
		}
	};
	
	public class PairedDevice {
		private String strDeviceName;
		private String strDeviceAddress;		
		
		public void create(String sDeviceName,String sDeviceAddress){
			strDeviceName=sDeviceName;
			strDeviceAddress=sDeviceAddress;
		}
		
		public String DeviceName()
		{
			return strDeviceName;
		}
		public String DeviceAddress()
		{
			return strDeviceAddress;
		}
		public String Content()
		{
			return strDeviceName + "\n" + strDeviceAddress ;
		}
	}
	
	View m_EntryView;
	ListView m_lvPaired;
	ListView m_lvNoPair;
	
	
	public void ConnectTest(String address)
	{
		// The address must be non-null. An empty address fails at once, without the progress
		// dialog.
		if (address.equals(""))
		{
			notifyConnectTestFail();
		}
		else
		{	
			BackTask dTask = new BackTask(); 
    		dTask.execute(address);
		}
	}
	
	/**
	 * Connects in the background and hands success to the UI thread through publishProgress.
	 * isConnect tells onPostExecute whether success was already reported.
	 */
	private class BackTask extends AsyncTask<String, Integer, String> {
		boolean isConnect;
		
		@Override      
		protected String doInBackground(String... urls) {
			
			Bluetooth.connect(urls[0]);
			// poll the connection state for about six seconds
			for (int i = 0 ; i <= 60 ; i++){
				try {
					Thread.sleep(100);
					if(Bluetooth.getState() == 4){
						Thread.sleep(300);
						publishProgress(i);
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return null;         
		}     
		
		

		@Override 
		protected void onPreExecute() {       
			isConnect=false;
			// The progress dialog is created on the first test and shown again on later ones.
			if(progressDialog==null)
				progressDialog = ProgressDialog.show(context, null, context.getString(R.string.ConnectionCheck)+"...");
			else
				progressDialog.show();
		}  
		
		@Override 
		protected void onProgressUpdate(Integer... progress) { 
			isConnect=true;
			// The test only checks that a link can be made, so the link is dropped at once.
			Bluetooth.disconnect();
			progressDialog.cancel();
			progressDialog.dismiss();
			notifyConnectTestComplete();
			Log.i("aaa", "ConnectTestComplete");
			super.onProgressUpdate(progress);       
		}
		

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Also drops a connection that came up after polling ended.
			if(Bluetooth.getState() == 4)
				Bluetooth.disconnect();
			// onProgressUpdate runs before this method, so each run reports either complete or
			// fail, never both.
			if (!isConnect){
				notifyConnectTestFail();
				Log.i("aaa", "ConnectTestFail");
		   }
				
		}
	}

    /**
     * Adds the unconstrained measured height of each row plus one divider per row. For example, 3
     * rows of 48 px with a 1 px divider give a height of 147.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
            listView.setLayoutParams(params); 
        }
    }
}
