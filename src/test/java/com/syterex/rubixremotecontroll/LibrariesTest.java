/*
 * Exercises the helper libraries on their own, outside any screen: a socket client against a
 * loopback server, the location helper with a geocoder shadow, the input and verify dialogs, the
 * Tcp class and the numeric check in func. Listener calls are collected in order into a queue or a
 * list, so each step's event is asserted as it happens. Socket tests bind a server on the loopback
 * address with a system-chosen port and close it to reach the error paths.
 */
package com.syterex.rubixremotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.syterex.custom.cDialog;
import com.syterex.custom.cLocation;
import com.syterex.custom.cSocketClient;
import com.syterex.custom.func;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import boi.mbus.Tcp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

public class LibrariesTest extends AppTest {

	/** The phone's geocoder: it names the place of any point Taipei. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The address keeps the given point and names its locality, so the test checks both
			// the place and the name.
			Address address = new Address(Locale.ENGLISH);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			address.setLocality("Taipei");
			return Collections.singletonList(address);
		}
	}

	@Test
	public void socketClientTalksToAServerAndReportsAClosedPort() throws Exception {
		// A blocking queue, because the client's listener calls come from other threads; each poll
		// waits up to its timeout for the next event.
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		cSocketClient client = new cSocketClient();
		client.addListener(new cSocketClient.SocketClientListener() {
			public void onConnectComplete() {
				events.add("connected");
			}

			public void onDisconnect() {
				events.add("disconnected");
			}

			public void onSendComplete(String flag) {
				events.add("sent " + flag);
			}

			public void onSocketError(cSocketClient.ErrorType err) {
				events.add("error " + err.type);
			}

			public void onDataReceived(byte[] data) {
				events.add("data " + new String(data));
			}
		});
		int port;
		// Port 0 lets the system pick a free port; the port is kept so the last connect can try it
		// after the server is closed.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
			client.Connect("127.0.0.1", port);
			// accept completes the server side before the connect event is awaited.
			Socket peer = server.accept();
			assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
			// State is 1 while connected and 0 once disconnected.
			assertEquals(1, client.State());
			// Send returns true and hands its flag back through onSendComplete.
			assertTrue(client.Send("hello", "f1"));
			assertEquals("sent f1", events.poll(5, TimeUnit.SECONDS));
			InputStream in = peer.getInputStream();
			byte[] got = new byte[5];
			// readNBytes blocks until all five bytes have come, where a single read may return
			// fewer.
			assertEquals(5, in.readNBytes(got, 0, 5));
			assertEquals("hello", new String(got));
			peer.getOutputStream().write("world".getBytes());
			assertEquals("data world", events.poll(5, TimeUnit.SECONDS));
			client.Disconnect();
			assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
			assertEquals(0, client.State());
			peer.close();

			// A second connect on the same client, to check that it notices the peer closing.
			client.Connect("127.0.0.1", port);
			peer = server.accept();
			assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
			// the server's end goes away
			peer.close();
			// Allows the client up to ten seconds to notice the closed end.
			assertEquals("disconnected", events.poll(10, TimeUnit.SECONDS));
			assertEquals(0, client.State());
		}
		// The server socket is closed by now, so nothing listens on the port and the connect ends
		// in error type 1.
		client.Connect("127.0.0.1", port);
		assertEquals("error 1", events.poll(10, TimeUnit.SECONDS));
	}

	@Test
	@Config(shadows = PhoneGeocoder.class)
	public void locationHandsThePlaceAndItsAddressToTheListener() {
		// Grants coarse location and enables the network provider before cLocation is built.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		List<Object[]> heard = new ArrayList<>();
		cLocation location = new cLocation(app);
		location.addListener((place, addr) -> heard.add(new Object[] { place, addr }));
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(25.03);
		here.setLongitude(121.56);
		// A simulated fix; idle runs the main looper so the listener hears it before the asserts.
		shadowOf(manager).simulateLocation(here);
		idle();
		assertEquals(1, heard.size());
		// The place is the Location given; the address is the one PhoneGeocoder made.
		assertEquals(25.03, ((Location) heard.get(0)[0]).getLatitude(), 1e-9);
		assertEquals("Taipei", ((Address) heard.get(0)[1]).getLocality());
		// Stops the updates so the listener does not outlive the test.
		location.removeUpdates();
	}

	@Test
	public void dialogsHandOnTheInputAndTheVerification() {
		List<String> heard = new ArrayList<>();
		// A plain Activity is enough to host the dialogs.
		cDialog dialog = new cDialog(open(Activity.class, new Intent()), new cDialog.DialogListener() {
			public void onInput(String inputText) {
				heard.add("input " + inputText);
			}

			public void onVerify(boolean verified) {
				heard.add("verify " + verified);
			}
		});
		// The third argument is shown first for input and is the password for verify: 1234
		// verifies true below, 12 false.
		dialog.openInputDialog("Rename", null, "001：");
		answer("Fan");
		dialog.openVerifyDialog("Password", null, "1234");
		answer("1234");
		dialog.openVerifyDialog("Password", null, "1234");
		answer("12");
		assertEquals(Arrays.asList("input Fan", "verify true", "verify false"), heard);
	}

	private void answer(String text) {
		// The latest dialog is the one just opened; its view is the EditText the answer goes into.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(shown).getView()).setText(text);
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the listener calls posted by the click run before the next dialog opens.
		idle();
	}

	@Test
	public void tcpStaysBehindItsTitleAndReportsAReadWithoutConnection() throws Exception {
		Reports events = new Reports();
		Tcp tcp = new Tcp();
		tcp.addTcpListener(events);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Half a second for accept, so the test does not hang while nothing connects.
			server.setSoTimeout(500);
			tcp.Connect("127.0.0.1", server.getLocalPort());
			// A connection within the timeout fails the test; the timeout is the expected outcome.
			try {
				server.accept().close();
				throw new AssertionError("connected without the title");
			} catch (SocketTimeoutException expected) {
			}
		}
		assertEquals(0, tcp.State());
		// R5000 is holding register 45001, so the read is sent
		assertTrue(tcp.Read("R5000", 1, "t"));
		// With no connection, the read reports ReadFail with code 4 and its tag t.
		assertEquals(Arrays.asList("ReadFail 4 t"), events);
	}

	@Test
	public void onlyPlainNumbersAreNumeric() {
		// Decimals and a leading minus count; an empty string, letters and a second dot do not.
		assertTrue(func.number.isNumeric("23.5"));
		assertTrue(func.number.isNumeric("-4"));
		assertFalse(func.number.isNumeric(""));
		assertFalse(func.number.isNumeric("abc"));
		assertFalse(func.number.isNumeric("2.3.5"));
	}
}
