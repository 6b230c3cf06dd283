/*
 * Drives the brand list and the code download screens by their buttons against a local code
 * server, whose host becomes Sys.UpdateHost before each test and which is stopped after it. Each
 * test reaches the brand list from the home screen's download icon with one brand already stored.
 * It then checks what updating the list, trying a mode and confirming a mode lead to: the toasts
 * and messages shown, the rows left in the database and the frames that reach the box. Stopping
 * the server part way through lets a test check the failure path on the same screen.
 */
package com.syterex.rubixremotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syterex.rubixremotecontroll.custom.DB;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.CodeServer;

public class DownloadTest extends AppTest {
	/**
	 * A new server for each test, so records that one test adds stay with that test's instance.
	 */
	private CodeServer server;

	@Before
	public void startServer() throws IOException {
		server = new CodeServer();
		// Points the app's update requests at this server; it has to be set before any screen asks
		// for brands or codes.
		Sys.UpdateHost = server.host();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** MainBrand as the home screen's download icon reaches it, with one brand kept. */
	private MainBrand openBrands(Main2 main2) {
		// Creates the database before the insert, so the list starts with exactly this one row, as
		// the first test's count of 1 checks.
		DB.CreateDatabase(app);
		DB.InsertBrandlist("A", "AC", "01", "Brand One", 0);
		// The icon opens MainClass and its first button opens MainBrand; next takes the activity
		// each click started.
		main2.findViewById(R.id.MAIN_icon_download).performClick();
		next(MainClass.class).findViewById(R.id.MainClassBtn1).performClick();
		return next(MainBrand.class);
	}

	private Download openDownload(MainBrand brands, int position) {
		ListView list = (ListView) brands.findViewById(R.id.MainBrandlistView1);
		// Clicks the row at position as the list's item listener receives it, which opens Download
		// for that brand.
		clickRow(list, row(list, position), position);
		return next(Download.class);
	}

	private static String brandName(ListView list, int position) {
		// Reads a brand row's title, used to check the order of rows after an update.
		return ((TextView) row(list, position).findViewById(R.id.listview_style03_title)).getText().toString();
	}

	private void waitForMessage(Download download, String msg) {
		// Polls until the message line shows exactly msg, because the answer comes asynchronously.
		waitFor(() -> text(download, R.id.Download_txtMsg).equals(msg));
	}

	/**
	 * Builds the text one box command is expected to carry: the head, each code as one char (one
	 * byte under the box's ISO-8859-1 reading), then CR LF; for example frame("R002", 0x21, 0x32,
	 * 0x43) gives R002, three chars and \r\n.
	 */
	private static String frame(String head, int... code) {
		StringBuilder s = new StringBuilder(head);
		for (int b : code) s.append((char) b);
		return s.append("\r\n").toString();
	}

	@Test
	public void mainBrandListsTheKeptBrandsAndUpdatesThem() {
		MainBrand brands = openBrands(launch(false));
		ListView list = (ListView) brands.findViewById(R.id.MainBrandlistView1);
		assertEquals(1, list.getAdapter().getCount());
		// The toast is DataUpdate and Success joined by one space.
		String success = app.getString(R.string.DataUpdate) + " " + app.getString(R.string.Success);
		brands.findViewById(R.id.MainBrandLinearLayoutUpdate).performClick();
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		// A successful update leaves three rows, with Brand Three third.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Brand Three", brandName(list, 2));

		// a row without its brand name fails the update and keeps the brands
		server.records.add(0, "B\tA\tAC\t04");
		// Clears the success toast so the wait below can only match a toast from this update.
		ShadowToast.reset();
		brands.findViewById(R.id.MainBrandLinearLayoutUpdate).performClick();
		String fail = app.getString(R.string.DataUpdate) + " " + app.getString(R.string.Fail);
		waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		// Counts database rows directly: the failed update must neither remove nor add any of the
		// three.
		assertEquals(3, DB.Select("select bid from Brandlist", null).getCount());

		// With the server stopped the update fails again and the list still shows three brands.
		server.stop();
		ShadowToast.reset();
		brands.findViewById(R.id.MainBrandLinearLayoutUpdate).performClick();
		waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void downloadTriesTheModesAndWritesTheChosenOnesCodes() {
		// launch(true) gives a home screen linked to the box, so the frames below show up in
		// box.received().
		Main2 main2 = launch(true);
		MainBrand brands = openBrands(main2);
		Download download = openDownload(brands, 0);
		assertEquals("Brand One", text(download, R.id.Download_title));
		// Message shown after each tried mode; %d is the mode number, 1 on the first try and 2
		// after No.
		String tried = app.getString(R.string.DownloadMsg2) + " %d\n" + app.getString(R.string.DownloadMsg3);

		// Open sends the first mode's test frame and shows the layout with the Yes and No buttons.
		download.findViewById(R.id.Download_btnOpen).performClick();
		waitForMessage(download, String.format(tried, 1));
		assertTrue(box.received().contains(frame("C", 0xA1, 0xB2, 0xC3, 0xD4)));
		assertEquals(View.VISIBLE, download.findViewById(R.id.Download_LayMsg).getVisibility());
		// No moves on to the next mode, which sends its own frame.
		download.findViewById(R.id.Download_btnNo).performClick();
		waitForMessage(download, String.format(tried, 2));
		assertTrue(box.received().contains(frame("C", 0xE5, 0xF6, 0x07, 0x08)));

		// Yes writes the chosen mode's codes to slots R001 and R002, shows SetComplete and closes
		// both Download and MainBrand.
		download.findViewById(R.id.Download_btnYes).performClick();
		waitForToast(R.string.SetComplete);
		assertTrue(box.received().contains(frame("R001", 0xE5, 0xF6, 0x07, 0x08)));
		assertTrue(box.received().contains(frame("R002", 0x21, 0x32, 0x43)));
		assertTrue(download.isFinishing());
		assertTrue(brands.isFinishing());

		// Control then lists slot 002 with its name and slot 003 empty; an empty slot's title ends
		// in a full-width colon.
		openMain(main2).findViewById(R.id.MainBtnControl).performClick();
		ListView slots = (ListView) next(Control.class).findViewById(R.id.CTlistView1);
		assertEquals("002 : Cool 26", ((TextView) row(slots, 1).findViewById(R.id.listview_style02_title)).getText().toString());
		assertEquals("003：", ((TextView) row(slots, 2).findViewById(R.id.listview_style02_title)).getText().toString());
	}

	@Test
	public void downloadReportsNoLinkMissingCodesAndAServerDown() {
		// launch(false) leaves the box unlinked, so both Yes and Open report DeviceNotConnect.
		MainBrand brands = openBrands(launch(false));
		brands.findViewById(R.id.MainBrandLinearLayoutUpdate).performClick();
		// Waits for the update so that a third brand exists to open below.
		waitFor(() -> ((ListView) brands.findViewById(R.id.MainBrandlistView1)).getAdapter().getCount() == 3);

		Download download = openDownload(brands, 0);
		download.findViewById(R.id.Download_btnYes).performClick();
		waitForMessage(download, app.getString(R.string.DeviceNotConnect));
		// Download stays open after the failed Yes.
		assertFalse(download.isFinishing());
		download.findViewById(R.id.Download_btnOpen).performClick();
		waitForMessage(download, app.getString(R.string.DeviceNotConnect));

		// The third brand has no codes on the server, so Open shows DownloadMsg4.
		download = openDownload(brands, 2);
		download.findViewById(R.id.Download_btnOpen).performClick();
		waitForMessage(download, app.getString(R.string.DownloadMsg4));

		server.stop();
		download.findViewById(R.id.Download_btnOpen).performClick();
		waitForMessage(download, app.getString(R.string.DataUpdate) + " " + app.getString(R.string.Fail));
		// Nothing at all reached the box in this test.
		assertEquals("", box.received());
	}
}
