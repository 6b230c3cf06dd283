package com.syterex.rubixremotecontroll;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.ActivityStackControl;
import com.syterex.custom.func;
import com.syterex.rubixremotecontroll.service.ReadService;

/**
 * The home screen. It binds ReadService, whose Bluetooth link every other screen shares through
 * m_Bluetooth, and shows the link state and the temperature the service reads.
 */
public class Main2 extends Activity {

	public static BoiBluetooth m_Bluetooth;
	private TextView txtState;
	private TextView txtTemp;
	private Button btnDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main2);
		Init();
		ActivityStackControl.add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_Bluetooth != null)
			txtState.setText(m_Bluetooth.getState() == 4 ? R.string.DeviceConnected : R.string.DeviceNotConnect);
	}

	@Override
	public void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	public void Init() {
		txtState = (TextView) findViewById(R.id.MAIN_connect_state);
		txtTemp = (TextView) findViewById(R.id.MAIN_edtTemp);
		btnDownload = (Button) findViewById(R.id.MAIN_icon_download);
		btnDownload.setOnClickListener(ViewClick);
		Sys.DeviceAddress = func.io.GetPref(this, "DeviceAddress", "");
		bindService(new Intent(this, ReadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, Main.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener ViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.MAIN_icon_download:
				startActivity(new Intent(Main2.this, MainClass.class));
				break;
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ReadService rs = ((ReadService.ReadServiceBinder) service).getService();
			m_Bluetooth = rs.m_Bluetooth;
			rs.addListener(RSListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private ReadService.ReadServiceListener RSListener = new ReadService.ReadServiceListener() {
		@Override
		public void ConnectComplete() {
			txtState.setText(R.string.DeviceConnected);
		}

		@Override
		public void ConnectFail() {
			txtState.setText(R.string.DeviceNotConnect);
		}

		@Override
		public void ReadComplete(String aItemNo, double dbtemp, double htemp) {
			txtTemp.setText(String.valueOf(dbtemp));
		}
	};
}
