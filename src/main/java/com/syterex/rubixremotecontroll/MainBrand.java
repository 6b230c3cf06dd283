package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;
import com.syterex.rubixremotecontroll.custom.DB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MainBrand extends Activity {
	private LinearLayout layUpdate;
	private ListView mListView;
	int mIndex;
	ProgressDialog progressDialog;
	public static Activity Me;
	String mCID = "A";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mainbrand);
		Me = this;
		init();
		ActivityStackControl.add( this );
	}
	public void init(){
		setTitle( this.getString( R.string.app_name ) + "   " + this.getString( R.string.VersionNumber ));	
		
		Bundle bData = this.getIntent().getExtras();
		mIndex = bData.getInt("Index");
		layUpdate = ( LinearLayout ) findViewById( R.id.MainBrandLinearLayoutUpdate );
		layUpdate.setOnClickListener( LayClick );
	    layUpdate.setOnTouchListener( LayoutOnTouchListener );
	    
		LoadListView();
	}
	public void LoadListView(){
		mListView = (ListView) findViewById( R.id.MainBrandlistView1 );
		ArrayList<HashMap<String, Object>> listitem01 = new ArrayList<HashMap<String, Object>>();
		Cursor c = DB.Select("select bid,bname from Brandlist where cid='" + mCID + "' order by ord", null);
		for (int i = 0; i < c.getCount(); i++) {
			HashMap<String, Object> map01 = new HashMap<String, Object>();
			map01.put("bid", c.getString( 0 ));
			map01.put("bname", c.getString( 1 ));
			listitem01.add(map01);
			c.moveToNext();
		}
		c.close();
		SimpleAdapter listitemAdapter01 = new SimpleAdapter(this,
				listitem01, // 資料來源
				R.layout.listview_style03, // ListItem的XML實作檔
				new String[] { "bname", "bid" }, // key = [顯示在項目表列的內容]
				new int[] {
						R.id.listview_style03_title,
						R.id.listview_style03_id});
		mListView.setAdapter( listitemAdapter01 );
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				RelativeLayout lr = (RelativeLayout) arg1;
				TextView mViewID = (TextView) lr.findViewById(R.id.listview_style03_id);
				TextView mViewName = (TextView) lr.findViewById(R.id.listview_style03_title);
				String bid = mViewID.getText().toString();
				String bname = mViewName.getText().toString();
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				bundle.putInt("Index", mIndex);
				bundle.putString("BID", bid);
				bundle.putString("BName", bname);
				intent.putExtras(bundle);
				intent.setClass(MainBrand.this, Download.class);
				MainBrand.this.startActivity(intent);
			}
		});
		func.ui.setListViewHeightBasedOnChildren( mListView );	
	}
	private android.view.View.OnClickListener LayClick = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View txtView) {
			switch (txtView.getId()) {
			case R.id.MainBrandLinearLayoutUpdate:
				final Handler mUI_Handler = new Handler() {
					@SuppressWarnings("deprecation")
					public void handleMessage(Message msg) {
						boolean ok = (Boolean)msg.obj;
						if ( ok ){
							LoadListView();
						}
						String InfoMsg = getString( R.string.DataUpdate ) + " " +
								(ok ? getString( R.string.Success ) : getString( R.string.Fail ));
						Toast.makeText( MainBrand.this , InfoMsg , Toast.LENGTH_SHORT ).show();
					};
				};
				
        		if ( progressDialog == null ){
    				progressDialog = ProgressDialog.show(MainBrand.this, null, MainBrand.this.getString( R.string.Updating ) + "..." );
    			}else{
    				progressDialog.show();
    			}
				
				new Thread() {
			        public void run() {
			            boolean ok = false;
		                try {
		                	ok = updateBrandlist();
		                }catch ( Exception e ){    
		                }
		                progressDialog.dismiss();
		                
		                Log.i( "aaa", "clost-" + ok );
		                
		        		Message msg = new Message();	
		        		msg.obj = ok;	        		
		        		mUI_Handler.sendMessage( msg );		               
			        }
			    }.start();
				break;
			}
		}
	};

	private View.OnTouchListener LayoutOnTouchListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	    	LinearLayout l = (LinearLayout) v;
	    	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
	    		
	    		l.setBackgroundDrawable( MainBrand.this.getBaseContext().getResources().getDrawable( R.color.backgroup_color4 ));
	    		l.invalidate();
	    	}else{
	    		
	    		l.setBackgroundDrawable( MainBrand.this.getBaseContext().getResources().getDrawable( R.color.backgroup_color3 ));
	    		l.invalidate();
	    	}
			return false;
		}
	};
	
	/********************************
	 * 功    能：從伺服器下載品牌清單並寫入資料庫
	 * 回 傳 值：是否成功
	 ********************************/
	
	private boolean updateBrandlist(){
		boolean ret = false;

		String uriAPI = "http://" + Sys.UpdateHost + "/remote/service.aspx";
		if ( func.net.UrlAvilible( uriAPI ) ){
			HttpPost httpRequest = new HttpPost( uriAPI );
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add( new BasicNameValuePair( "mode","1") );
			params.add( new BasicNameValuePair( "type","0") );
			params.add( new BasicNameValuePair( "cid",mCID ) );
			try{ 
				httpRequest.setEntity( new UrlEncodedFormEntity(params,"UTF-8" ) );
			    HttpResponse httpResponse = new DefaultHttpClient( ).execute( httpRequest );

			    if( httpResponse.getStatusLine().getStatusCode()== 200 ){
			    	// every row is read before the kept list is replaced, so a bad row keeps it
			    	List<String[]> rows = new ArrayList<String[]>();
			    	String strResult = EntityUtils.toString(httpResponse.getEntity());
			    	if ( !strResult.equals( "" )){
						// rows are separated by \u0001, columns by \u0000
						char r = 1;
						char c = 0;
						String[] data = strResult.split(String.valueOf(r));
						
						for ( int i = 0 ; i <= data.length-1 ; i++ ){						
							String[] col = data[i].split(String.valueOf(c));
							String cID =  col[0];
							String cName =  col[1];
							String bID =  col[2];
							String bName =  col[3];
							rows.add( new String[]{ cID, cName, bID, bName } );
						}
						
						if ( data.length > 0 ){
							ret = true;
						}
			    	}else{
			    		ret = true;
			    	}
			    	DB.DeleteBrandlist( null );
			    	for ( int i = 0 ; i < rows.size() ; i++ ){
			    		DB.InsertBrandlist( rows.get(i)[0], rows.get(i)[1], rows.get(i)[2], rows.get(i)[3], i );
			    	}
			    }
			}catch ( Exception e ) {	
				Log.i( "aaa", "updateBrandlist error" );
				ret = false ;
			}   
		}
				
		return ret;
	}
}
