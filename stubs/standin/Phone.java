package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syterex.rubixremotecontroll.service.ReadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone, to run the app as its users start it: Robolectric is the host. Bluetooth
 * is on with the box paired, ReadService is bound as Android binds it, and the launcher activity
 * is found through the launcher intent and started; after a few seconds the home screen's text is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() throws Exception {
		BluetoothBox box = BluetoothBox.pair();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<ReadService> service = Robolectric.buildService(ReadService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReadService.class), service.get().onBind(null));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(home, launch).setup().get();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " (" + home.getSimpleName() + ") ==\n");
		print(activity.getWindow().getDecorView(), screen);
		System.out.println(screen);
		service.destroy();
		box.shutdown();
	}

	private static void print(View v, StringBuilder screen) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) screen.append("[").append(((TextView) v).getText()).append("]\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), screen);
	}
}
