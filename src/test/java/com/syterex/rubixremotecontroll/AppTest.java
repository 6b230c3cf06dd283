package com.syterex.rubixremotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syterex.bt.api.BoiBluetooth;
import com.syterex.custom.func;
import com.syterex.rubixremotecontroll.service.ReadService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import boi.mbus.RtuListener;
import boi.mbus.TcpListener;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothBox;

/**
 * Starts the app as Phone does and drives its screens; everything started is closed after each
 * test, so that no timer of one test talks to the next one's box.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected BluetoothBox box;
	private ServiceController<ReadService> service;
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private long dataSince;

	@After
	public void closeAll() throws InterruptedException {
		for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).destroy();
		if (service != null) service.destroy();
		if (box != null) box.shutdown();
	}

	/** Records what a Modbus master reports to its listener. */
	protected static class Reports extends ArrayList<String> implements RtuListener, TcpListener {
		public void ReadComplete(int[] RawData, String flag) {
			add("ReadComplete " + flag);
		}

		public void ReadFail(int ErrorCode, String flag) {
			add("ReadFail " + ErrorCode + " " + flag);
		}

		public void WriteComplete(int[] RawData, String flag) {
			add("WriteComplete " + flag);
		}

		public void WriteFail(int ErrorCode, String flag) {
			add("WriteFail " + ErrorCode + " " + flag);
		}

		public void ConnectComplete() {
			add("ConnectComplete");
		}

		public void ConnectFail() {
			add("ConnectFail");
		}
	}

	/** The launcher activity with ReadService bound; saved: the box is the chosen device. */
	protected Main2 launch(boolean saved) {
		Sys.DeviceAddress = "";
		box = BluetoothBox.pair();
		if (saved) func.io.WritePref(app, "DeviceAddress", BluetoothBox.ADDRESS);
		service = Robolectric.buildService(ReadService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReadService.class), service.get().onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main2.class.getName(), launcher.getComponent().getClassName());
		Main2 main2 = open(Main2.class, launcher);
		if (saved) waitFor(() -> Main2.m_Bluetooth != null && Main2.m_Bluetooth.getState() == 4);
		else idle();
		return main2;
	}

	/** The menu's Settings: the Main screen. */
	protected Main openMain(Main2 main2) {
		shadowOf(main2).clickMenuItem(R.id.action_settings);
		return next(Main.class);
	}

	/** Settings, Set: the dialog's list of paired devices. */
	protected ListView openSet(Main2 main2) {
		openMain(main2).findViewById(R.id.MainBtnSet).performClick();
		idle();
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvPaired);
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Opens the activity the app asked for last, which must be cls. */
	protected <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	/** The activity comes to the front again, as after Back on the screen it started. */
	protected void comeBack(Activity activity) {
		for (ActivityController<?> controller : opened)
			if (controller.get() == activity) controller.pause().resume();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until cond holds. ReadService's reading, run there, takes whatever the
	 * link has buffered; while a screen's own thread is about to read an answer, the looper waits.
	 */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			BoiBluetooth bt = Main2.m_Bluetooth;
			long now = System.currentTimeMillis();
			if (bt != null && bt.getDataLength() > 0 && dataSince == 0) dataSince = now;
			if (bt == null || bt.getDataLength() == 0 || now - dataSince > 300) {
				dataSince = 0;
				idle();
			}
			func.thread.sleep(20);
		}
	}

	protected void waitForToast(int resId) {
		String text = app.getString(resId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected void waitForSent(String command) {
		waitFor(() -> box.received().contains(command));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static void clickRow(ListView list, View row, int position) {
		list.performItemClick(row, position, position);
	}
}
