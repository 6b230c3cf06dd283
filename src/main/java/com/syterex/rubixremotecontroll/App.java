/*
 * Presents ten tappable panels, each tied to another app's package name, and launches that
 * package's main activity when it is installed, then calls ActivityStackControl.finishProgram.
 * When the package is missing, a worker thread probes the server URL for the package's APK. If the
 * file is there, it queues a DownloadManager request into Sys.DownloadPath; otherwise it opens the
 * store's details page. DownloadCompleteReceiver is registered in onCreate and unregistered in
 * onDestroy. It catches the completion broadcast, reads the finished download's local URI and
 * passes it to the package installer intent.
 */
package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class App extends Activity
{
	private LinearLayout img1;
	private LinearLayout img2;
	private LinearLayout img3;
	private LinearLayout img4;
	private LinearLayout img5;
	private LinearLayout img6;
	private LinearLayout img7;
	private LinearLayout img8;
	private LinearLayout img9;
	private LinearLayout img10;
	private DownloadCompleteReceiver receiver;
	/**
	 * One handler serves all ten panels, and the view id picks the package. finishProgram runs
	 * only when OpenIntent reports a launch, so during the install path the activity stays open to
	 * show its toast and receive the completion broadcast.
	 */
	private View.OnClickListener ImageClick=new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            	case R.id.APPimageButton1:
            		if(OpenIntent("com.syterex.rubixremotecontrolltv"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton2:
            		if(OpenIntent("com.syterex.rubixremotecontroll"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton3:
            		if(OpenIntent("com.aniapp.foncar"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton4:
            		if(OpenIntent("com.syterex.MedicalCheck"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton5:
            		if(OpenIntent("com.syterex.MGpsPhoto"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton6:
            		if(OpenIntent("com.syterex.Leaged"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton7:
            		if(OpenIntent("com.funuv.epg"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton8:
            		if(OpenIntent("com.syterex.bluetoothtemp"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton9:
            		if(OpenIntent("com.syterex.scales"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            	case R.id.APPimageButton10:
            		if(OpenIntent("com.syterex.smarttimer"))
            		{
            			ActivityStackControl.finishProgram();
            		}
                    break;
            }
        }
    };
    
    /**
     * Gives press feedback. corner_round2 is shown while the action is DOWN or MOVE, and
     * corner_round for UP, CANCEL or any other action. Returning false leaves the event
     * unconsumed, so the click listener still receives onClick.
     */
    private View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener()
    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			LinearLayout l=(LinearLayout) v;
	        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) 
	        { 
	        	l.setBackgroundResource(R.drawable.corner_round); 
				l.invalidate();
	        }
	        else 
	        {
	        	l.setBackgroundResource(R.drawable.corner_round2); 
	        	l.invalidate();
	        }
			return false;
		}
    	
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app);
		// Must come before registerReceiver, because CreateListitem is where receiver is created;
		// until then the field is null.
		CreateListitem();
	    //注冊broadcast receiver, once for the activity's life, as onDestroy unregisters it once
	    registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));  
		ActivityStackControl.add(this);
	}
  
    @Override  
    protected void onDestroy()
    {  
    	if(receiver!=null)
    	{
	    	//注銷broadcast receiver  
	        unregisterReceiver(receiver);
    	}
        super.onDestroy();  
    } 
    
    /**
     * The layout must contain all ten APPimageButton ids, since each lookup result is used at once
     * without a null check.
     */
    public void CreateListitem()
    {
    	img1=(LinearLayout)findViewById(R.id.APPimageButton1);
    	img2=(LinearLayout)findViewById(R.id.APPimageButton2);
    	img3=(LinearLayout)findViewById(R.id.APPimageButton3);
    	img4=(LinearLayout)findViewById(R.id.APPimageButton4);
    	img5=(LinearLayout)findViewById(R.id.APPimageButton5);
    	img6=(LinearLayout)findViewById(R.id.APPimageButton6);
    	img7=(LinearLayout)findViewById(R.id.APPimageButton7);
    	img8=(LinearLayout)findViewById(R.id.APPimageButton8);
    	img9=(LinearLayout)findViewById(R.id.APPimageButton9);
    	img10=(LinearLayout)findViewById(R.id.APPimageButton10);
        img1.setOnClickListener(ImageClick);
        img2.setOnClickListener(ImageClick);
        img3.setOnClickListener(ImageClick);
        img4.setOnClickListener(ImageClick);
        img5.setOnClickListener(ImageClick);
        img6.setOnClickListener(ImageClick);
        img7.setOnClickListener(ImageClick);
        img8.setOnClickListener(ImageClick);
        img9.setOnClickListener(ImageClick);
        img10.setOnClickListener(ImageClick);
        img1.setOnTouchListener(buttonOnTouchListener); 
    	img2.setOnTouchListener(buttonOnTouchListener); 
    	img3.setOnTouchListener(buttonOnTouchListener); 
    	img4.setOnTouchListener(buttonOnTouchListener); 
    	img5.setOnTouchListener(buttonOnTouchListener); 
    	img6.setOnTouchListener(buttonOnTouchListener); 
    	img7.setOnTouchListener(buttonOnTouchListener); 
    	img8.setOnTouchListener(buttonOnTouchListener); 
    	img9.setOnTouchListener(buttonOnTouchListener); 
    	img10.setOnTouchListener(buttonOnTouchListener); 
        // 創建廣播接收者對象  
        receiver = new DownloadCompleteReceiver();  
    }
    
	/**
	 * Returns true only after startActivity has been reached. A missing package starts the
	 * download path and returns false. Any exception from resolving or starting the activity is
	 * logged and also gives false, so the caller keeps the activity open.
	 */
	private boolean OpenIntent(String Name)
    {
    	boolean rvalue=false;
		try
		{
	    	if(PackageAvilible(this,Name))
			{
				Intent app_intent = new Intent(Intent.ACTION_MAIN);
				String cname=getClassName(Name);
				app_intent.setClassName(Name,cname);
				// setClassName addresses the exact activity that getClassName found, not just the
				// package. NEW_TASK plus BROUGHT_TO_FRONT brings an already running instance
				// forward.
				app_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(app_intent);   
				rvalue=true;
			}
			else
			{
				InstallApk(Name,0);
			}
	    }
		catch (Exception e)
		{
			Log.i("aaa",e.toString());
		}
		return rvalue;
    }
	
    private void InstallApk(String Name,int mode)
    {
    	if(mode==0)
    	{
			// getApk asks the network, which Android refuses on the UI thread
			new Thread()
			{
				public void run()
				{
					try
					{
						getApk(Name);
					}
					catch (Exception e)
					{
						Log.i("aaa",e.toString());
					}
				}
			}.start();
    	}
    	else if(mode==1)
    	{
    		String url="market://details?id="+Name;
    		Uri uri = Uri.parse(url);
    		Intent it = new Intent(Intent.ACTION_VIEW, uri);
    		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// In the fallback case this runs on the download worker thread, because getApk calls
			// it from there.
			startActivity(it);
    	}
    }

    /**
     * Called by DownloadCompleteReceiver with the finished file's local URI. The APK MIME type
     * routes the view intent to the package installer.
     */
    private void InstallApk(Uri uri)
    {
    	Intent intent = new Intent();   
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
		intent.setAction(Intent.ACTION_VIEW);   
		String type = "application/vnd.android.package-archive";   
		intent.setDataAndType(uri,type);   
		startActivity(intent);  
    }
    
    /**
     * Queries ACTION_MAIN activities inside the package without adding a launcher category, and
     * takes the first entry PackageManager returns. An empty result makes next() throw, which
     * OpenIntent catches and logs.
     */
    private String getClassName(String name)
    {
        String class_name=null;
    	            
        Intent app_intent = new Intent(Intent.ACTION_MAIN);   
        app_intent.setPackage(name);
    	            
        List<ResolveInfo> resolvers=getPackageManager().queryIntentActivities(app_intent,0);   

        ResolveInfo ri = resolvers.iterator().next();   
        if(ri != null) 
        {   
        	class_name=ri.activityInfo.name; 
    	} 
        return class_name;
    }
    
	private boolean PackageAvilible(Context context,String packageName)
	{
		PackageInfo packageInfo=null;
		try
		{
			PackageManager packageManager = context.getPackageManager();
			// 获取指定程序的包信息，未安装时抛出异常
			packageInfo=packageManager.getPackageInfo(packageName, 0);						
		}
		catch(Exception e)
		{
			
		}
		return packageInfo!=null;
	}

	private void getApk(String Name)throws Exception
	{
		// Runs on the worker thread started by InstallApk mode 0. The file name is the package
		// name plus ".apk", so name "a.b" requests a.b.apk.
		String url="https://apps.example/Experience/download/apk/"+Name+".apk";
		boolean avilable=UrlAvilible(url);
		if(avilable)
		{
			DownloadManager dm =(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager. Request request=new DownloadManager.Request(Uri.parse(url));
			request.setAllowedOverRoaming(true);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
			String dlFile=Sys.DownloadPath+"/"+Name+".apk";
			func.file.createFolder(Sys.DownloadPath);
			// The folder is created and any copy left from an earlier attempt is removed, before
			// the request targets the same file path.
			func.file.delFile(dlFile);
			Uri uri = Uri.parse("file://"+dlFile);
			request.setDestinationUri(uri);
			dm .enqueue(request);
			// This code runs on the worker thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(App.this,getString(R.string.StartDownload), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			// 無法下載時改到商店安裝
			InstallApk(Name,1);
		}
    }
	
    /**
     * Makes up to three attempts, and retries only when an exception is thrown. Any HTTP response
     * ends the loop, and the result is true only for 200. Example: a 404 on the first try returns
     * false at once; two exceptions followed by a 200 return true on the third try. A null or
     * empty URL returns false without any network call. synchronized makes concurrent workers
     * probe one at a time.
     */
    public synchronized boolean UrlAvilible(String myurl)
    {
    	boolean result = false;
        int counts = 0;          // 計數器
    	if(myurl != null && myurl.length() > 0)
    	{
	        while (counts < 3)
	        {
	            try
	            {
	            	URL url = new URL(myurl);
	            	HttpURLConnection con = (HttpURLConnection) url.openConnection();
	            	Log.i("aaa", Integer.toString(1111));
	                int state = con.getResponseCode();
	                con.disconnect();
	                if (state == 200)
	                {
	                    result = true;
	                }
	                break;
	            }
	            catch (Exception ex)
	            {
	            	Log.i("aaa", ex.toString());
	                counts++;
	                
	            }
	        }
    	}
        return result;
    }

    class DownloadCompleteReceiver extends BroadcastReceiver
    {  
        @Override  
        public void onReceive(Context context, Intent intent)
        {  
        	if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) 
            {  
            	// -1 is the fallback when the broadcast carries no download id.
            	long downId=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            	DownloadManager dm =(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            	DownloadManager.Query query=new DownloadManager.Query().setFilterById(downId);
            	Cursor c = dm.query(query);
            	// a download that was removed has no row, one that failed no local file
            	if(c.moveToFirst())
            	{
            		String path=c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            		if(path!=null) InstallApk(Uri.parse(path));
            	}
            	c.close();
            }  
        }  
    } 
}
