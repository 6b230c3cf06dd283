package com.syterex.rubixremotecontroll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.cBluetoothSet;
import com.syterex.custom.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import boi.mbus.Rtu;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothBox;

public class BluetoothTest extends AppTest {

	private <T extends Activity> T openFromMain(Main2 main2, int button, Class<T> cls) {
		openMain(main2).findViewById(button).performClick();
		return next(cls);
	}

	@Test
	public void setListsPairedDevicesAndPairsAFoundOne() {
		ListView paired = openSet(launch(true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, paired.getAdapter().getCount());
		TextView saved = (TextView) row(paired, 0);
		assertEquals(BluetoothBox.NAME + "\n" + BluetoothBox.ADDRESS, saved.getText().toString());
		assertEquals(app.getColor(R.color.white), saved.getCurrentTextColor());

		dialog.findViewById(R.id.btnBluetoothScan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtNoPair).getVisibility());
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:12:6F:00:00:02");
		shadowOf(found).setName("New box");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		ListView noPair = (ListView) dialog.findViewById(R.id.lvNoPair);
		assertEquals(1, noPair.getAdapter().getCount());
		clickRow(noPair, row(noPair, 0), 0);
		assertArrayEquals("1234".getBytes(), shadowOf(found).getPin());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void choosingAPairedDeviceSavesItDropsTheLinkAndReconnects() {
		Main2 main2 = launch(true);
		ListView paired = openSet(main2);
		func.io.WritePref(app, "DeviceAddress", "");
		clickRow(paired, row(paired, 0), 0);
		assertEquals(BluetoothBox.ADDRESS, func.io.GetPref(app, "DeviceAddress", ""));
		assertEquals(1, Main2.m_Bluetooth.getState());
		waitForToast(R.string.DeviceConnected);
		assertEquals(4, Main2.m_Bluetooth.getState());
	}

	@Test
	public void controlSendsTheSlotsCodeAndShowsTheAnswer() {
		Control control = openFromMain(launch(true), R.id.MainBtnControl, Control.class);
		ListView list = (ListView) control.findViewById(R.id.CTlistView1);
		View row = row(list, 0);
		ImageView icon = (ImageView) row.findViewById(R.id.listview_style02_image);
		assertEquals(android.R.drawable.ic_media_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
		clickRow(list, row, 0);
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
		waitForSent("S001\r\n");
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_play);
	}

	@Test
	public void aSilentDeviceTimesOutOnControlAndLearning() {
		Main2 main2 = launch(true);
		box.silent = true;
		ListView list = (ListView) openFromMain(main2, R.id.MainBtnControl, Control.class).findViewById(R.id.CTlistView1);
		clickRow(list, row(list, 2), 2);
		waitForToast(R.string.CommandTimeout);
		assertTrue(box.received().contains("S003\r\n"));

		list = (ListView) openFromMain(main2, R.id.MainBtnLearning, Learning.class).findViewById(R.id.LElistView1);
		View row = row(list, 0);
		TextView state = (TextView) row.findViewById(R.id.listview_style01_state);
		ShadowToast.reset();
		clickRow(list, row, 0);
		assertEquals(app.getString(R.string.Learning2), state.getText().toString());
		waitForToast(R.string.CommandTimeout);
		assertEquals(app.getString(R.string.Idle), state.getText().toString());
	}

	@Test
	public void withoutALinkNoScreenSends() {
		Main2 main2 = launch(false);
		ListView list = (ListView) openFromMain(main2, R.id.MainBtnControl, Control.class).findViewById(R.id.CTlistView1);
		clickRow(list, row(list, 0), 0);
		waitForToast(R.string.DeviceNotConnect);

		list = (ListView) openFromMain(main2, R.id.MainBtnLearning, Learning.class).findViewById(R.id.LElistView1);
		ShadowToast.reset();
		clickRow(list, row(list, 0), 0);
		waitForToast(R.string.DeviceNotConnect);

		SetTemp setTemp = openFromMain(main2, R.id.MainBtnSetTemp, SetTemp.class);
		ShadowToast.reset();
		((EditText) setTemp.findViewById(R.id.SetTemp_edtHighTemp)).setText("25");
		setTemp.findViewById(R.id.SetTemp_btnSend).performClick();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		((EditText) setTemp.findViewById(R.id.SetTemp_edtLowTemp)).setText("18");
		setTemp.findViewById(R.id.SetTemp_btnSend).performClick();
		waitForToast(R.string.DeviceNotConnect);
		assertEquals("", box.received());
	}

	@Test
	public void aLongPressRenamesTheSlotForGood() {
		Main2 main2 = launch(false);
		ListView list = (ListView) openFromMain(main2, R.id.MainBtnControl, Control.class).findViewById(R.id.CTlistView1);
		View row = row(list, 1);
		assertEquals("002：", ((TextView) row.findViewById(R.id.listview_style02_title)).getText().toString());
		// consumed, so the press does not also send the slot's code
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Fan");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		list = (ListView) openFromMain(main2, R.id.MainBtnControl, Control.class).findViewById(R.id.CTlistView1);
		assertEquals("Fan", ((TextView) row(list, 1).findViewById(R.id.listview_style02_title)).getText().toString());
	}

	@Test
	public void setTempSendsTheLimitsAndShowsTheAnswer() {
		SetTemp setTemp = openFromMain(launch(true), R.id.MainBtnSetTemp, SetTemp.class);
		((EditText) setTemp.findViewById(R.id.SetTemp_edtHighTemp)).setText("25");
		((EditText) setTemp.findViewById(R.id.SetTemp_edtLowTemp)).setText("18");
		setTemp.findViewById(R.id.SetTemp_btnSend).performClick();
		waitForSent("PS025018\r\n");
		waitForToast(R.string.SetComplete);
	}

	@Test
	public void connectionTestPassesForTheBoxAndFailsWithoutAddress() {
		box = BluetoothBox.pair();
		List<String> results = new ArrayList<>();
		cBluetoothSet set = new cBluetoothSet(open(Activity.class, new Intent()), new cBluetoothSet.BluetoothSetListener() {
			public void ChangeDevID(cBluetoothSet.PairedDevice NewDev, cBluetoothSet.PairedDevice OldDev) {
			}

			public void ConnectTestComplete() {
				results.add("complete");
			}

			public void ConnectTestFail() {
				results.add("fail");
			}
		});
		set.ConnectTest(BluetoothBox.ADDRESS);
		waitFor(() -> results.size() == 1);
		set.ConnectTest("");
		assertEquals(Arrays.asList("complete", "fail"), results);
		assertEquals(1, set.Bluetooth.getState());
	}

	@Test
	public void rtuStaysBehindItsTitleAndReportsAReadWithoutLink() {
		box = BluetoothBox.pair();
		Reports events = new Reports();
		Rtu rtu = new Rtu(app);
		rtu.addRtuListener(events);
		rtu.Connect(BluetoothBox.ADDRESS);
		assertEquals(1, rtu.Bluetooth.getState());
		assertEquals(0, rtu.State());
		// R5000 is holding register 45001, so the read is sent
		assertTrue(rtu.Read("R5000", 1, "r", 1));
		idle();
		assertEquals(Arrays.asList("ReadFail 3 r"), events);
	}

	@Test
	public void btReadGivesAnInclusiveRangeOfWhatIsBuffered() {
		box = BluetoothBox.pair();
		BoiBluetooth bt = new BoiBluetooth(app, new Handler(Looper.getMainLooper()));
		bt.connect(BluetoothBox.ADDRESS);
		waitFor(() -> bt.getState() == 4);
		bt.bt_write("TP\r\n".getBytes());
		waitFor(() -> bt.getDataLength() == 5);
		assertEquals("3.", new String(bt.bt_read(false, 1, 2)));
		assertEquals("3.5", new String(bt.bt_read(true, 1, 3)));
		assertEquals("2@", new String(bt.bt_read(true, 0, 99)));
		assertEquals(0, bt.getDataLength());
		assertEquals(0, bt.bt_read(true, 0, 0).length);
	}

	@Test
	public void aFailedConnectAndALostLinkGiveStateThree() throws Exception {
		box = BluetoothBox.pair();
		List<Integer> states = new ArrayList<>();
		BoiBluetooth bt = new BoiBluetooth(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1) states.add(msg.arg1);
			}
		});
		assertEquals(1, bt.getState());
		bt.connect("not an address");
		waitFor(() -> states.contains(3));
		bt.connect(BluetoothBox.ADDRESS);
		waitFor(() -> states.contains(4));
		// the box's end of the link goes away
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BluetoothBox.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close();
		waitFor(() -> states.size() == 5);
		bt.disconnect();
		idle();
		assertEquals(Arrays.asList(2, 3, 2, 4, 3, 1), states);
	}
}
