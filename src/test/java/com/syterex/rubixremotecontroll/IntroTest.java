/*
 * Checks the five introduction tabs behind Settings' Else button and what each tab's page does, on
 * a Robolectric that runs Android's own tab code. The shadows declared in the class replace
 * Robolectric's tab shadows, and PhoneActivityManager really builds each tab's activity and keeps
 * it under its tab id. That lets tab() select a tab on the TabHost and then fetch that tab's
 * activity by its index as a string. Tests then click through the pages and read the intents the
 * application records as started, or drive a WebView and a Gallery directly.
 */
package com.syterex.rubixremotecontroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Applies all four shadows to every test in the class.
 */
@Config(shadows = { IntroTest.PhoneTabActivity.class, IntroTest.PhoneTabHost.class, IntroTest.PhoneTabSpec.class,
		IntroTest.PhoneActivityManager.class })
public class IntroTest extends AppTest {

	/**
	 * Robolectric's own tab shadows hand a TabActivity an empty TabHost; these shadows leave
	 * Android's tab code to run, as on a phone, and start a tab's activity as the phone would.
	 */
	@Implements(android.app.TabActivity.class)
	public static class PhoneTabActivity extends ShadowActivityGroup {
	}

	// Overrides nothing, so TabHost calls reach Android's code instead of Robolectric's default
	// shadow.
	@Implements(TabHost.class)
	public static class PhoneTabHost extends ShadowViewGroup {
	}

	// Same for TabSpec, so indicators and tab contents are built as Android builds them.
	@Implements(TabHost.TabSpec.class)
	public static class PhoneTabSpec {
	}

	// Each tab id maps to one activity taken through create, start and resume; TabHost shows it
	// through the window returned.
	@Implements(LocalActivityManager.class)
	public static class PhoneActivityManager {
		/**
		 * Keyed by the id TabHost passes, which the tests give as the tab index in text.
		 */
		private final Map<String, Activity> activities = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Builds the activity only on the first start of an id; selecting the tab again
			// returns the same activity's window, so a test's reference stays the one on screen.
			if (!activities.containsKey(id)) {
				// The class comes from the intent's component, so the tab's intent has to name an
				// explicit class.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activities.put(id, Robolectric.buildActivity(cls, intent).create().start().resume().get());
			}
			return activities.get(id).getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for an id that no tab has started yet.
			return activities.get(id);
		}
	}

	// Kept so a test can check that leaving for another app also finishes the home screen.
	private Main2 main2;

	/** Settings, Else: the introduction tabs. */
	private PageIntroduceTab openTabs() {
		main2 = launch(false);
		openMain(main2).findViewById(R.id.MainBtnElse).performClick();
		return next(PageIntroduceTab.class);
	}

	private Activity openTab(int tab) {
		return tab(openTabs(), tab);
	}

	private static Activity tab(PageIntroduceTab tabs, int tab) {
		// Selecting the tab makes TabHost start its activity, so the lookup right after finds it.
		tabs.getTabHost().setCurrentTab(tab);
		return tabs.getLocalActivityManager().getActivity(Integer.toString(tab));
	}

	private void assertOpensPage(Activity activity, int id, String url) {
		activity.findViewById(id).performClick();
		// Takes the intent the click started from the application's record and checks that it
		// views url.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void elseShowsFiveTabsAndSet2OpensSettings() {
		PageIntroduceTab tabs = openTabs();
		TabHost host = tabs.getTabHost();
		// Expected activity and label for each tab, in tab order; the fifth tab holds
		// PageIntroduceBuy but is labelled Set2.
		Class<?>[] contents = { App.class, PageIntroduce.class, PageIntroduceVideo.class, PageIntroduceNews.class, PageIntroduceBuy.class };
		int[] labels = { R.string.Intro1, R.string.Intro2, R.string.Intro3, R.string.Intro4, R.string.Set2 };
		assertEquals(5, host.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++) {
			host.setCurrentTab(i);
			assertEquals(contents[i], tabs.getLocalActivityManager().getActivity(Integer.toString(i)).getClass());
			assertEquals(app.getString(labels[i]), ((TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		// Clicking the fifth tab's label, which the loop already selected, opens Main.
		host.getTabWidget().getChildAt(4).performClick();
		next(Main.class);
	}

	@Test
	public void appTilesOpenTheMarketOrStartTheInstalledAppAndClose() {
		Activity apps = openTab(0);
		apps.findViewById(R.id.APPimageButton1).performClick();
		// the download server is asked off the UI thread, and can't be reached here
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// No such package is installed, so the first tile opens its market page.
		assertEquals("market://details?id=com.syterex.rubixremotecontrolltv", shadowOf(app).getNextStartedActivity().getDataString());

		// Installs a package with an activity answering ACTION_MAIN, so the tenth tile finds it
		// installed and starts it.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.syterex.smarttimer";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName timer = new ComponentName(info.packageName, "com.syterex.smarttimer.Start");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(timer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(timer, new IntentFilter(Intent.ACTION_MAIN));
		apps.findViewById(R.id.APPimageButton10).performClick();
		// Starting the other app finishes both the tab page and the home screen.
		assertEquals(timer, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(apps.isFinishing());
		assertTrue(main2.isFinishing());
	}

	@Test
	public void aFinishedDownloadOpensTheInstallerOnceAndAGoneOneNothing() {
		// App is opened directly, outside the tabs, and brought back to the front before the
		// broadcasts are sent.
		App apps = open(App.class, new Intent());
		comeBack(apps);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Queues a download with the system DownloadManager; the completion broadcast names the id
		// it returns.
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://apps.example/Experience/download/apk/com.syterex.scales.apk"))
				.setDestinationUri(Uri.parse("file:///sdcard/Download/com.syterex.scales.apk")));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// idle runs the broadcast on the main looper before the started activity is read.
		idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file:///sdcard/Download/com.syterex.scales.apk", install.getDataString());
		// One completion starts exactly one installer.
		assertNull(shadowOf(app).getNextStartedActivity());

		// id + 1 names no queued download, so no activity starts.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void introShowsItsFourPictures() {
		Gallery gallery = (Gallery) openTab(1).findViewById(R.id.gallery01);
		int[] pictures = { R.drawable.intro01, R.drawable.intro02, R.drawable.intro03, R.drawable.intro04 };
		assertEquals(4, gallery.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			ImageView picture = (ImageView) gallery.getAdapter().getView(i, null, gallery);
			// Each picture comes from the expected resource, in order, and has a background set.
			assertEquals(pictures[i], shadowOf(picture.getDrawable()).getCreatedFromResId());
			assertNotNull(picture.getBackground());
		}
	}

	@Test
	public void videoLoadsItsPageAndBackGoesBackInIt() {
		Activity video = openTab(2);
		WebView web = (WebView) video.findViewById(R.id.webView1);
		String home = "http://www.youtube.com/user/examplechannel";
		// The page loads as soon as the tab opens.
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		// the WebView keeps the pages it showed in its history
		shadowOf(web).pushEntryToHistory(home);
		// The page's WebViewClient loads a clicked link in the same view, so it becomes the last
		// loaded URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=1");
		assertEquals("http://www.youtube.com/watch?v=1", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://www.youtube.com/watch?v=1");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back steps back in the WebView and is consumed; the second, with home as the
		// only page left, returns false.
		assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(video.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(home, web.getUrl());
	}

	@Test
	public void newsAndBuyOpenTheirTwoPages() {
		PageIntroduceTab tabs = openTabs();
		Activity news = tab(tabs, 3);
		// The news and buy pages each have views with ids 1 and 2, each opening its own page in a
		// viewer.
		assertOpensPage(news, 1, "http://www.meter-vendor.example/new/big5/product20.asp");
		assertOpensPage(news, 2, "https://www.facebook.com/pages/example-company/100000000000000");
		Activity buy = tab(tabs, 4);
		assertOpensPage(buy, 1, "http://vendor-shop.example/");
		assertOpensPage(buy, 2, "http://www.vendor.example");
	}
}
