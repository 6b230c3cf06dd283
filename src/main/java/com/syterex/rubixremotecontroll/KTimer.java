package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ten timers. Each sends its stored code, as Control does, a number of minutes after Start; both
 * are set in SetTimer (TimerSetNN and TimerTimerNN).
 */
public class KTimer extends Activity {
	private ListView mListView;
	private Button btnStart;
	private Button btnStop;
	private BoiBluetooth m_Bluetooth;
	private Handler handler = new Handler();
	private Runnable[] tasks = new Runnable[10];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ktimer);
		Init();
		ActivityStackControl.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FillListView();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void Init() {
		m_Bluetooth = Main2.m_Bluetooth;
		mListView = (ListView) findViewById(R.id.KTimer_listView);
		btnStart = (Button) findViewById(R.id.KTimer_btnStart);
		btnStop = (Button) findViewById(R.id.KTimer_btnStop);
		btnStart.setOnClickListener(ViewClick);
		btnStop.setOnClickListener(ViewClick);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(KTimer.this, SetTimer.class);
				intent.putExtra("index", arg2);
				startActivity(intent);
			}
		});
	}

	private String GetPref(String name, int i) {
		return func.io.GetPref(this, name + new DecimalFormat("00").format(i + 1), "");
	}

	public void FillListView() {
		ArrayList<HashMap<String, Object>> listitem01 = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < tasks.length; i++) {
			HashMap<String, Object> map01 = new HashMap<String, Object>();
			map01.put("ItemTitle", new DecimalFormat("00").format(i + 1) + " : " + GetPref("TimerSet", i)
					+ "  " + GetPref("TimerTimer", i) + " " + getString(R.string.MinutesAfter));
			map01.put("ItemState", getString(tasks[i] != null ? R.string.Start : R.string.Idle));
			listitem01.add(map01);
		}
		mListView.setAdapter(new SimpleAdapter(this, listitem01, R.layout.listview_style_timer,
				new String[] { "ItemTitle", "ItemState" },
				new int[] { R.id.listview_style_timer_title, R.id.listview_style_timer_state }));
	}

	private View.OnClickListener ViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i] != null) {
					handler.removeCallbacks(tasks[i]);
					tasks[i] = null;
				}
				String cid = GetPref("TimerSet", i);
				String minutes = GetPref("TimerTimer", i);
				if (v.getId() == R.id.KTimer_btnStart && !cid.equals("") && !minutes.equals("")) {
					tasks[i] = new SendTask(i, cid);
					handler.postDelayed(tasks[i], Integer.valueOf(minutes) * 60000L);
				}
			}
			FillListView();
		}
	};

	private class SendTask implements Runnable {
		private int index;
		private String cmd;

		SendTask(int i, String cid) {
			index = i;
			NumberFormat fmt = new DecimalFormat("000");
			cmd = "S" + fmt.format(Integer.valueOf(cid)) + "\r\n";
		}

		@Override
		public void run() {
			tasks[index] = null;
			if (m_Bluetooth.getState() == 4) {
				Log.i("aaa", cmd);
				m_Bluetooth.purgeData();
				m_Bluetooth.bt_write(cmd.getBytes());
			} else {
				Toast.makeText(KTimer.this, R.string.DeviceNotConnect, Toast.LENGTH_SHORT).show();
			}
			FillListView();
		}
	}
}
