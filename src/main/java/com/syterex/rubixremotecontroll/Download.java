/*
 * Drives setup of one air-conditioner brand's remote. It downloads infrared codes for a brand and
 * search mode over HTTP, sends a test code to a Bluetooth device and, once the user accepts,
 * writes every downloaded code to the device. A timer task retries the Bluetooth connection every
 * three seconds, while mHandler reports connection changes. Downloading and writing run on worker
 * threads that post a result string to a handler created on the UI thread. The list mIR filled by
 * the download is what the write step sends.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Download extends Activity {
	private BoiBluetooth m_Bluetooth;
	/**
	 * Owned by this activity; cleanTimerTask cancels and nulls it, so it cannot be scheduled again
	 * afterwards.
	 */
	private Timer timer = new Timer();
	private boolean isReading = false; //确认是否正在读取数据
	String mCID = "A";			//Controll ID
	String mBID = ""; 			//AC Brand ID
	String mBName = ""; 		//AC BrandName
	int mIndex = 0; 			//Page Index
	/**
	 * Sent as mid in the download request. The UI handler in btnOpenClick increments it after each
	 * acknowledged test code, so the next Open or No asks for the next mode.
	 */
	int mMode = 1; 				//search mode(b)
	ProgressDialog progressDialog;
	/**
	 * Each successful download replaces its contents, and both sending threads read it; entries
	 * with id 1 are the test codes.
	 */
	List<cIRCode> mIR = new ArrayList<cIRCode>();
	
	TextView txtTitle;
	Button btnOpen, btnYes, btnNo;
	TextView txtMsg;
	LinearLayout LayMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		Init();
		ActivityStackControl.add(this);
	}

	@Override
	public void onDestroy() {
		Log.i("aaa", "onDestroy");
		cleanTimerTask();
		super.onDestroy();
	}

	/**
	 * The null checks let this run twice, as it does when writeIRC finishes and again in
	 * onDestroy.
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
	
	//初始化
	public void Init() {
		//显示图标文字；
		setTitle(getString(R.string.app_name) + "   " + getString(R.string.VersionNumber));
		
		//get bundle
		Bundle bundle = getIntent().getExtras();
		// Page number; writeIRC uses it to offset slot numbers by 20 per page.
		mIndex = bundle.getInt("Index");
		mBID = bundle.getString("BID");
		mBName = bundle.getString("BName");
	
		txtTitle = (TextView) findViewById(R.id.Download_title);
		
		btnOpen = (Button) findViewById(R.id.Download_btnOpen);
		txtMsg = (TextView) findViewById(R.id.Download_txtMsg);
		
		LayMsg = (LinearLayout) findViewById(R.id.Download_LayMsg);
		btnYes = (Button) findViewById(R.id.Download_btnYes);
		btnNo =(Button) findViewById(R.id.Download_btnNo);
		
		btnOpen.setOnClickListener(ImageClick);
		btnYes.setOnClickListener(ImageClick);
		btnNo.setOnClickListener(ImageClick);
		
				
		txtTitle.setText(mBName);

		// Reuses the Bluetooth object held by Main2 and redirects its events to mHandler, so
		// connection notices arrive here while this screen is shown.
		m_Bluetooth = Main2.m_Bluetooth; //获取蓝牙类
		m_Bluetooth.setHandler(mHandler);
		
		// Runs task at once, then every 3000 ms; the task field is already initialised because
		// field initialisers complete before onCreate.
		timer.schedule(task, 0 , 3000); //定时连接蓝牙
	}
	
	//检查蓝牙状态，并连接蓝牙
	private void BlueConnect(){
		if (m_Bluetooth.isEnabled()){
			// Only states 1 and 3 start a connect attempt, and only when Sys.DeviceAddress is not
			// empty; the sending threads treat state 4 as connected.
			switch (m_Bluetooth.getState()) {
				case 1:
					if(!Sys.DeviceAddress.equals("")) m_Bluetooth.connect(Sys.DeviceAddress);
					break;
				case 3:
					if(!Sys.DeviceAddress.equals("")) m_Bluetooth.connect(Sys.DeviceAddress);
			}
		}
	}
	
	//点击事件
	private View.OnClickListener ImageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) { //判断是哪个按钮
			case R.id.Download_btnOpen:
				btnOpenClick();
				break;
			// No repeats the download, which by then uses the incremented mMode, so the user steps
			// to the next mode.
			case R.id.Download_btnNo:
				btnOpenClick();
				break;
			case R.id.Download_btnYes:
				writeIRC();
				break;
			}

		}
	};
	
	//点击Open
	private void btnOpenClick(){
		txtMsg.setText("");
		LayMsg.setVisibility(View.GONE);
		// Created on the UI thread so handleMessage updates views there. An arg1 of 1 marks an
		// acknowledged test code and reveals the Yes/No prompt.
		Handler mUI_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String mMsg = (String) msg.obj;
				if (!mMsg.equals("")) {	
					if(msg.arg1 == 1) { //强制设置模式
						LayMsg.setVisibility(View.VISIBLE);
						mMode++;
					}
					txtMsg.setText(mMsg);
				}
			}
		};
		
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.Wait) + "...");
		} else {
			progressDialog.show();
		}	

		new Thread() { //下载红外码
			public void run() {
				String mMsg = "";
				int mResult = 0;
				int iCount = 0;
				Message msg = new Message();
				try {
					// An exception leaves mResult at 0, which is reported as a failed update.
					mResult = updateIRCode(); //下载红外码
					Log.i("aaa", "ok="+mResult);
				} catch (Exception e) {
				}
				
				if(mResult == 1) { //下载成功
					if (m_Bluetooth.getState() == 4){ //已连接蓝牙设备;
						try {	
							String ircCmd = "C";
							for (int i = 0; i < mIR.size(); i++) {
								// Only codes with id 1 are sent, each prefixed by "C".
								if(mIR.get(i).id == 1) { //获取测试红外码
								 ircCmd = "C";
								 byte[] dataF = createIRC(ircCmd , mIR.get(i).code, "\r\n");
								 Log.i("aaa", Integer.toString(dataF.length));
									m_Bluetooth.purgeData();
									m_Bluetooth.bt_write(dataF);
									iCount = 0;
									
									// Polls every 100 ms. A '@' anywhere in the received bytes
									// means the device accepted the code, and 81 polls with no
									// data (about 8 s) end with a timeout message.
									while(true) {
										func.thread.sleep(100L);
										if(m_Bluetooth.getDataLength() > 0) { //接收数据
											byte[] readBuf = m_Bluetooth.bt_read(true, 0, m_Bluetooth.getDataLength());
											boolean bFound = false;
											for(int j=0; j<readBuf.length; j++) {
												if (readBuf[j] == '@') {
													Log.i("aaa", Integer.toString(readBuf[j]));
													mMsg = getString(R.string.DownloadMsg2) + " " + mMode + "\n" + getString(R.string.DownloadMsg3);
													msg.arg1 = 1;
													bFound = true;
													break;
												}								
											}	
											
											if (bFound) break;
										} else {
											iCount++;
											if (iCount > 80) { //timeout
												mMsg = getString(R.string.CommandTimeout);
												break;
											}
										}	
									}
								}	
							}								
						} catch (Exception e) {				
							mMsg = getString(R.string.DeviceConnectError);
						}				
					} else {
						mMsg = getString(R.string.DeviceNotConnect);//设备未连接
					} 
				} else if(mResult == 0)
					mMsg = getString(R.string.DataUpdate) + " " + ((mResult==0)?getString(R.string.Fail):getString(R.string.Success));
				else if(mResult == 2)
					mMsg = getString(R.string.DownloadMsg4);
				
				// If no code has id 1, mMsg stays empty and the handler leaves the text unchanged.
				progressDialog.dismiss();
				
				msg.obj = mMsg;
				mUI_Handler.sendMessage(msg);	
			}
		}.start();
	}
	
	//点击OK
	private void writeIRC() {
		// An empty result means no timeout or connection error occurred. The screen closes,
		// MainBrand.Me is finished too, and a completion toast is shown.
		Handler mUI_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String mMsg = (String) msg.obj;
				if (!mMsg.equals("")) {
					txtMsg.setText(mMsg);
				} else {
					func.thread.sleep(100L);
					cleanTimerTask();
					finish();
					if(!MainBrand.Me.isFinishing())
						MainBrand.Me.finish();
					Toast.makeText(Download.this, R.string.SetComplete, Toast.LENGTH_SHORT).show();  
				}
			}
		};
		
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.Wait) + "...");
		} else {
			progressDialog.show();
		}	
		
		new Thread() { 
			public void run() {				
				String mMsg = "";
				int iCount = 0;
				byte[] mData = null;
				
				if(m_Bluetooth.getState() == 4) { 
					Log.i("aaa", Integer.toString(mIR.size()));
					for(int i=0; i<mIR.size(); i++) {
						NumberFormat formatter = new DecimalFormat("000");
						// Slot number = id + (page-1)*20; for page 2 and id 5 this gives 25,
						// formatted as "025", so the header is "R025".
						int index = (mIndex -1)*20;
						String ircname = formatter.format(mIR.get(i).id +index);
						String ircCmd = "R" + ircname;
						Log.i("aaa", ircCmd);
						mData = createIRC(ircCmd , mIR.get(i).code, "\r\n"); //红外码格式
						m_Bluetooth.purgeData();
						m_Bluetooth.bt_write(mData); //通过蓝牙发送出去
						iCount = 0;						
						// A timeout only ends the wait for this code. The loop goes on with the
						// next one, and the timeout message is what gets reported.
						while(true) { //收到"@"时停止接收
							func.thread.sleep(100L);
							if(m_Bluetooth.getDataLength() > 0) { //由蓝牙接收数据
								byte[] readBuf =  m_Bluetooth.bt_read(true, 0, m_Bluetooth.getDataLength()); 
								boolean bFound = false;
								for(int j=0; j<readBuf.length; j++) {
									if(readBuf[j] == '@') { 
										// For the example above, the key is "025title" and the
										// value "025 : name", written only after the device
										// acknowledges.
										func.io.WritePref(Download.this, ircname+"title", ircname + " : " + mIR.get(i).name);
										bFound = true;
										break;
									}								
								}								
								if(bFound) break;
							} else {
								iCount++;
								if(iCount > 80) {  //发送数据,接受数据超时,约8秒
									mMsg = getString(R.string.CommandTimeout);
									break;
								}
							}
						}
					}
				} else {
					mMsg = getString(R.string.DeviceNotConnect);//设备未连接
				}
				progressDialog.dismiss();
				Message msg = new Message();
				msg.obj = mMsg;
				mUI_Handler.sendMessage(msg);
			}
		}.start();
	}
	
		
	//创建红外码
	private byte[] createIRC (String cmd, String code, String end) {
		// The frame is the command text, then the code bytes, then the terminator; with "C" and
		// "\r\n" it is three bytes longer than the code.
		byte[] head = cmd.getBytes();
		byte[] ircode = hex2Bytes(code);
		byte[] tail = end.getBytes();
		
		byte[] data = new byte[head.length + ircode.length + tail.length];
		int index = 0;
		for (int i=0; i<head.length; i++) {
			data[index] = head[i];
			index++;
		}
		for (int i=0; i<ircode.length; i++) {
			data[index] = ircode[i];
			index++;
		}
		for (int i=0; i<tail.length; i++) {
			data[index] = tail[i];
			index++;
		}
		return data;
	}
	
	//转换格式
	private byte[] hex2Bytes(String code) {
		// Spaces are removed so a code stored as "A1 B2" reaches func.convert.hex2Byte as "A1B2".
		String ircode = code.replace(" ", "");
		byte[] result = func.convert.hex2Byte(ircode);
		return result;
	}
		
	//更新红外码
	private int updateIRCode() {		
		int mResult = 0;
		// If func.net.UrlAvilible reports the host unavailable, no request is made and 0 is
		// returned.
		String URI_API  = "http://" + Sys.UpdateHost + "/remote/service.aspx"; 
	    if(func.net.UrlAvilible(URI_API)){
		    HttpPost httpRequest = new HttpPost(URI_API);  
		    List<NameValuePair> params = new ArrayList<NameValuePair>();  		
			params.add(new BasicNameValuePair("mode","1"));
			params.add(new BasicNameValuePair("type","2"));
			params.add(new BasicNameValuePair("cid",mCID));	//CID
			params.add(new BasicNameValuePair("bid",mBID)); //BID
			params.add(new BasicNameValuePair("mid",Integer.toString(mMode))); //模式
				    
		    try  { 
		    	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		        HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);  
		        if(httpResponse.getStatusLine().getStatusCode() == 200)  {  
		        	// mIR is emptied only on a 200 response, so a failed request keeps the
		        	// previous list.
		        	mIR.clear();
	                String strResult = EntityUtils.toString(httpResponse.getEntity());  
	                // An empty body returns 2, shown as DownloadMsg4.
	                if(strResult.equals("")) mResult = 2;
	                else{
		                // Records are separated by char 1 and fields by char 0; each record holds
		                // id, name and hex code in that order.
		                char fieldSep = 0;
						char recordSep = 1;
		                String[] sp = strResult.split(String.valueOf(recordSep)); //记录;
		                for(int i = 0; i <= sp.length-1; i++) {
		                	String[] d = sp[i].split(String.valueOf(fieldSep)); //字段;
		                	cIRCode ir = new cIRCode();
		                	// A non-numeric id or a record with fewer than three fields throws.
		                	// The exception is swallowed and 0 is returned, with the records
		                	// parsed so far left in mIR.
		                	ir.id = Integer.valueOf(d[0]);
		                	ir.name = d[1];
		                	ir.code = d[2];
		                	mIR.add(ir);
	 	
		        		}   
	                	// Splitting a non-empty body yields at least one element, so finishing the
	                	// loop returns 1.
	                	if(sp.length >0) mResult = 1;
	                }
	         	}  
	       } catch (Exception e)  {    
	       } 
	    }
		return mResult;
	}

	class cIRCode {
		public int id;
		public String name;
		public String code;
	}
/**
 * Only a state-change message (what 1) with new state 4 is acted on, showing a connected toast.
 */
private final Handler mHandler = new Handler(){
	
		public void handleMessage(Message msg) {
			switch (msg.what) { 	 
				case 1:  //蓝牙状态改变;
						switch (msg.arg1) {
							case 4: 
										Toast.makeText(Download.this, R.string.DeviceConnected, Toast.LENGTH_SHORT).show(); 
									break;			
							}
						break;
			}
		}
	};
	
	/**
	 * Runs on the timer's thread rather than the UI thread, so BlueConnect uses the Bluetooth
	 * object from there.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run () {
			BlueConnect();
		}
	};	
}
