/*
 * Walks through the home, settings, learning and timer screens with the box paired, checking what
 * each shows and which commands reach the box. Waits poll for state that changes outside the
 * test's own steps, and the timer test moves the main looper's clock forward to reach its minute
 * without real waiting.
 */
package com.syterex.rubixremotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class ScreensTest extends AppTest {

	@Test
	public void launchShowsTheLinkAndTheTemperature() {
		// Linked at launch, the home screen sends TP and shows the box's answer, 23.5.
		Main2 main2 = launch(true);
		waitFor(() -> text(main2, R.id.MAIN_connect_state).equals(app.getString(R.string.DeviceConnected)));
		waitFor(() -> text(main2, R.id.MAIN_edtTemp).equals("23.5"));
		assertTrue(box.received().startsWith("TP\r\n"));
	}

	@Test
	public void homeShowsTheLinkChosenUnderSettings() {
		Main2 main2 = launch(false);
		// Choosing the first paired device in Settings connects; after coming back, the home
		// screen shows the link.
		ListView paired = openSet(main2);
		clickRow(paired, row(paired, 0), 0);
		waitForToast(R.string.DeviceConnected);
		comeBack(main2);
		assertEquals(app.getString(R.string.DeviceConnected), text(main2, R.id.MAIN_connect_state));
	}

	@Test
	public void menuOpensSettingsAndDownloadOpensTheClasses() {
		Main2 main2 = launch(false);
		openMain(main2);
		main2.findViewById(R.id.MAIN_icon_download).performClick();
		next(MainClass.class);
	}

	@Test
	public void learningTeachesTheSlotAndShowsIdleOnTheAnswer() {
		openMain(launch(true)).findViewById(R.id.MainBtnLearning).performClick();
		ListView list = (ListView) next(Learning.class).findViewById(R.id.LElistView1);
		// Row 4 is slot 005, as the L005 command shows.
		View row = row(list, 4);
		TextView state = (TextView) row.findViewById(R.id.listview_style01_state);
		assertEquals(app.getString(R.string.Idle), state.getText().toString());
		clickRow(list, row, 4);
		// The row shows Learning2 while it waits for the box and Idle again after the answer.
		assertEquals(app.getString(R.string.Learning2), state.getText().toString());
		waitForSent("L005\r\n");
		waitForToast(R.string.SetComplete);
		assertEquals(app.getString(R.string.Idle), state.getText().toString());
	}

	@Test
	public void timerSendsItsCodeAfterItsMinutesAndStopCancelsIt() {
		openMain(launch(true)).findViewById(R.id.MainBtnTimer).performClick();
		KTimer timer = next(KTimer.class);
		ListView list = (ListView) timer.findViewById(R.id.KTimer_listView);
		clickRow(list, row(list, 0), 0);
		SetTimer set = next(SetTimer.class);
		// Slot 01's heading; the edits below set code id 7 and 1 minute.
		assertEquals("01 : 設定", text(set, R.id.SetTimer_txtID));
		((EditText) set.findViewById(R.id.SetTimer_edtCID)).setText("7");
		((EditText) set.findViewById(R.id.SetTimer_edtTime)).setText("1");
		// Back stores the settings and closes SetTimer, and the row then shows 7 and 1.
		set.onBackPressed();
		assertTrue(set.isFinishing());
		comeBack(timer);
		assertTrue(((TextView) row(list, 0).findViewById(R.id.listview_style_timer_title)).getText().toString().startsWith("01 : 7  1 "));

		timer.findViewById(R.id.KTimer_btnStart).performClick();
		assertEquals(app.getString(R.string.Start), ((TextView) row(list, 0).findViewById(R.id.listview_style_timer_state)).getText().toString());
		// At 59 seconds nothing was sent; the 60th sends S007, code 7 in three digits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(box.received().contains("S007"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitForSent("S007\r\n");

		// A second start, stopped after 30 seconds; two more minutes pass with no second S007, and
		// the row is Idle again.
		timer.findViewById(R.id.KTimer_btnStart).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		timer.findViewById(R.id.KTimer_btnStop).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(box.received().indexOf("S007"), box.received().lastIndexOf("S007"));
		assertEquals(app.getString(R.string.Idle), ((TextView) row(list, 0).findViewById(R.id.listview_style_timer_state)).getText().toString());
	}
}
