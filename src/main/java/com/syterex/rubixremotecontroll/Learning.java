package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Teaches the device a remote's code: "L###" makes it learn into slot ###, and it answers '@'
 * once the code is stored.
 */
public class Learning extends Activity {
	private ListView mListView;
	private BoiBluetooth m_Bluetooth;
	private boolean isReading = false;
	private TextView mCurrState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learning);
		Init();
		ActivityStackControl.add(this);
	}

	public void Init() {
		m_Bluetooth = Main2.m_Bluetooth;
		mListView = (ListView) findViewById(R.id.LElistView1);
		ArrayList<HashMap<String, Object>> listitem01 = new ArrayList<HashMap<String, Object>>();
		NumberFormat fmt = new DecimalFormat("000");
		for (int i = 0; i < 200; i++) {
			HashMap<String, Object> map01 = new HashMap<String, Object>();
			map01.put("ItemTitle", func.io.GetPref(this, fmt.format(i + 1) + "title", fmt.format(i + 1) + "："));
			map01.put("ItemState", getString(R.string.Idle));
			listitem01.add(map01);
		}
		mListView.setAdapter(new SimpleAdapter(this, listitem01, R.layout.listview_style01,
				new String[] { "ItemTitle", "ItemState" },
				new int[] { R.id.listview_style01_title, R.id.listview_style01_state }));
		mListView.setOnItemClickListener(ItemClick);
	}

	private AdapterView.OnItemClickListener ItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if (m_Bluetooth.getState() != 4) {
				Toast.makeText(Learning.this, R.string.DeviceNotConnect, Toast.LENGTH_SHORT).show();
			} else if (!isReading) {
				isReading = true;
				mCurrState = (TextView) arg1.findViewById(R.id.listview_style01_state);
				mCurrState.setText(R.string.Learning2);
				final String s = "L" + new DecimalFormat("000").format(arg2 + 1) + "\r\n";
				Log.i("aaa", s);
				new Thread() {
					public void run() {
						m_Bluetooth.purgeData();
						m_Bluetooth.bt_write(s.getBytes());
						int what = 3;
						// about 8 s for the device to learn and answer
						for (int i = 0; i < 80 && what == 3; i++) {
							func.thread.sleep(100);
							for (byte b : m_Bluetooth.bt_read(true, 0, m_Bluetooth.getDataLength()))
								if (b == '@') what = 2;
						}
						handler.sendEmptyMessage(what);
					}
				}.start();
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isReading = false;
			mCurrState.setText(R.string.Idle);
			Toast.makeText(Learning.this, msg.what == 2 ? R.string.SetComplete : R.string.CommandTimeout, Toast.LENGTH_SHORT).show();
		}
	};
}
