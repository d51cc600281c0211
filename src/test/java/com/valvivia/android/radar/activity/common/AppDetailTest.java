/*
 * Tests AppDetail and the screens it starts: header, description folding, prices, comments and
 * friends, screenshots, liking, downloading through a market or a download page, and sharing.
 * Several tests pair a public @Test with a private body, so the phone and tablet variants of
 * detail() run the same steps. openDetail, signIn, started, press, latestToast and the server
 * field are inherited from DetailTestCase. The file also checks that AppDetailVo survives a
 * Parcel, how CacheManager behaves when the network fails, and how the like count reaches a list
 * through NetBaseAsyncTask.
 */
package com.valvivia.android.radar.activity.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.valvivia.android.radar.R;
import com.valvivia.android.radar.customview.CustomTextView;
import com.valvivia.android.radar.customview.HorizontalGridView;
import com.valvivia.android.radar.customview.SliderGallery;
import com.valvivia.android.radar.manager.NetBaseAsyncTask;
import com.valvivia.android.radar.manager.OpenApiHelper;
import com.valvivia.android.radar.util.CacheManager;
import com.valvivia.android.radar.vo.AppDetailVo;
import com.valvivia.android.radar.vo.ScreenShotVo;

import stub.server.StubServer;

/** App detail, screenshots, like, download and share. */
public class AppDetailTest extends DetailTestCase {
	/**
	 * Only size and orientation, unlike ManageTabTest's TABLET, which also gives width and height
	 * in dp.
	 */
	static final String TABLET = "xlarge-land";

	@Test
	public void detailPhone() {
		detail();
	}

	@Test
	@Config(qualifiers = TABLET)
	public void detailTablet() {
		detail();
	}

	/** A signed-in user opens a free app from a list: header, description, screenshots, comments, friends. */
	private void detail() {
		// Signed in first, so the friends strip shows faces rather than the sign-in prompt.
		signIn();
		AppDetail d = openDetail("101", "Photo Editor");
		assertEquals("Acme Studio", text(d, R.id.app_developer));
		// A free app shows the free label as its price and hides the price note.
		assertEquals(string(R.string.IDS_GRC_BUTTON_FREE_M_NO_PAY), text(d, R.id.app_price));
		assertFalse(shown(d.findViewById(R.id.txt_price_alert)));
		assertEquals("120", text(d, R.id.like_count));
		ImageView icon = (ImageView) d.findViewById(R.id.app_icon);
		// The icon is loaded asynchronously and must replace default_icon.
		assertTrue(waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_icon));
		CustomTextView desc = (CustomTextView) d.findViewById(R.id.textDescription);
		assertEquals("Crop, rotate and retouch your photos.", desc.getText().toString());
		// A one-line description stays within six lines, so no More button is shown.
		assertEquals(6, desc.getMaxLines());
		assertFalse(shown(d.findViewById(R.id.btnDescriptionMore)));
		// Photo Editor has two screenshots, so the thumbnail strip has two cells.
		assertEquals(2, cells(d.findViewById(R.id.ScreenshotThumbnail)).getChildCount());
		// The newest two of three comments; Bob Lee writes anonymously.
		assertEquals("(3)", text(d, R.id.commentCount));
		assertEquals("My favourite editor.", text(d.findViewById(R.id.comment_1), R.id.txtComment));
		assertEquals("Chen Wei", text(d.findViewById(R.id.comment_1), R.id.txtCommentName));
		assertEquals(string(R.string.IDS_GRC_BODY_ANONYMOUS), text(d.findViewById(R.id.comment_2), R.id.txtCommentName));
		assertTrue(shown(d.findViewById(R.id.btnCommentMore)));
		// All three friends have the app.
		assertEquals("(3)", text(d, R.id.friendCount));
		ViewGroup faces = (ViewGroup) d.findViewById(R.id.friends);
		// One face for each of the three friends who have the app.
		assertEquals(3, faces.getChildCount());
		assertEquals("Alice Kim", text(faces.getChildAt(0), R.id.friend_name));
		assertEquals(string(R.string.IDS_GRC_BODY_ANONYMOUS), text(faces.getChildAt(1), R.id.friend_name));
		assertTrue(shown(d.findViewById(R.id.btnFriendMore)));
	}

	@Test
	public void longDescriptionFoldsToSixLinesWithMoreAndLess() {
		AppDetail d = openDetail("109", "Sheet Pro");
		CustomTextView desc = (CustomTextView) d.findViewById(R.id.textDescription);
		View more = d.findViewById(R.id.btnDescriptionMore);
		assertTrue(waitUntil(() -> shown(more)));
		// The eight-line description is folded to six lines and More is shown. More lifts the
		// limit to at least eight, and a tap on the text folds it back to six.
		assertEquals(8, desc.getLineCount());
		assertEquals(6, desc.getMaxLines());
		more.performClick();
		assertTrue(desc.getMaxLines() >= 8);
		desc.performClick();
		assertEquals(6, desc.getMaxLines());
	}

	@Test
	public void paidPricesShowTheirUnitAndThePriceNote() {
		AppDetail krw = openDetail("116", "Unit Converter");
		assertEquals("KRW 1,200", text(krw, R.id.app_price));
		// A paid price shows its unit, and the price note appears.
		assertTrue(shown(krw.findViewById(R.id.txt_price_alert)));
		AppDetail usd = openDetail("102", "Pro Camera");
		assertEquals("USD 1.99", text(usd, R.id.app_price));
	}

	@Test
	public void friendStripAsksToSignInOrSaysNoFriends() {
		AppDetail signedOut = openDetail("101", "Photo Editor");
		// Signed out, no_login is shown and the friend faces and count are hidden.
		assertTrue(shown(signedOut.findViewById(R.id.no_login)));
		assertFalse(shown(signedOut.findViewById(R.id.friends)));
		assertFalse(shown(signedOut.findViewById(R.id.friendCount)));
		signIn();
		// None of the friends has Unit Converter.
		AppDetail none = openDetail("116", "Unit Converter");
		assertTrue(shown(none.findViewById(R.id.no_friends)));
		assertFalse(shown(none.findViewById(R.id.no_login)));
		assertFalse(shown(none.findViewById(R.id.btnFriendMore)));
	}

	@Test
	public void screenshotsPhone() {
		screenshots();
	}

	/** Tapping the second thumbnail opens the full images there; a tap closes them. */
	private void screenshots() {
		AppDetail d = openDetail("101", "Photo Editor");
		// Taps the second of the two thumbnails.
		cells(d.findViewById(R.id.ScreenshotThumbnail)).getChildAt(1).performClick();
		Intent intent = started(d);
		ArrayList<ScreenShotVo> shots = intent.getParcelableArrayListExtra("screenshot");
		// Both screenshots travel in the intent, and the gallery opens on the one tapped, index 1.
		assertEquals(2, shots.size());
		ScreenShot screen = Robolectric.buildActivity(ScreenShot.class, intent).setup().get();
		SliderGallery gallery = (SliderGallery) screen.findViewById(R.id.gallery);
		assertEquals(2, gallery.getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertFalse(shown(screen.findViewById(R.id.NoResult)));
		ImageView image = (ImageView) gallery.getSelectedView().findViewById(999001);
		assertTrue(waitUntil(() -> image.getDrawable() instanceof BitmapDrawable));
		// A tap on the selected image finishes the ScreenShot activity.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void likePhone() {
		like();
	}

	/** One like per app: the count goes up, lists show it, and a second like says so. */
	private void like() {
		String listUrl = listUrl();
		// Reading the list here leaves it in the cache. The later read must still show 121.
		assertEquals(120, likesInList(listUrl)); // now cached
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btn_like).performClick();
		// The count rises from 120 to 121 once the server answers.
		assertTrue(waitUntil(() -> "121".equals(text(d, R.id.like_count))));
		assertEquals(string(R.string.IDS_GRC_POP_YOU_LIKE_THIS_APP), latestToast());
		assertEquals(121, server.getLikeCount("101"));
		assertEquals(121, likesInList(listUrl));
		// Lets the first like finish before the second tap.
		settle(Duration.ofMillis(600));
		d.findViewById(R.id.btn_like).performClick();
		// A second like only shows a toast. After a second, the server count and the shown count
		// are both still 121.
		assertEquals(string(R.string.IDS_GRC_POP_YOU_ALREADY_LIKE_THIS_APPLICATION), latestToast());
		settle(Duration.ofSeconds(1));
		assertEquals(121, server.getLikeCount("101"));
		assertEquals("121", text(d, R.id.like_count));
	}

	@Test
	public void likeIsKeptPerAppOnTheDevice() {
		openDetail("101", "Photo Editor").findViewById(R.id.btn_like).performClick();
		assertTrue(waitUntil(() -> server.getLikeCount("101") == 121));
		settle(Duration.ofMillis(300));
		// A new AppDetail for the same app still refuses a second like, so the like outlives the
		// activity. App 103 can still be liked (60 to 61) while 101 stays at 121.
		AppDetail again = openDetail("101", "Photo Editor");
		again.findViewById(R.id.btn_like).performClick();
		assertEquals(string(R.string.IDS_GRC_POP_YOU_ALREADY_LIKE_THIS_APPLICATION), latestToast());
		AppDetail other = openDetail("103", "Retro Lens");
		other.findViewById(R.id.btn_like).performClick();
		assertTrue(waitUntil(() -> "61".equals(text(other, R.id.like_count))));
		assertEquals(121, server.getLikeCount("101"));
	}

	@Test
	public void downloadPhone() {
		download();
	}

	/** With a market app the link opens there and the download is counted. */
	private void download() {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.photoeditor"));
		// Registers a market app for this market URI. Download then starts exactly that intent and
		// the server counts one download.
		handledBy(market, "com.example.market");
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btn_download).performClick();
		Intent opened = started(d);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(market.getData(), opened.getData());
		assertTrue(waitUntil(() -> server.getDownloadCount("101") == 1));
	}

	@Test
	public void downloadWithoutMarketOffersTheDownloadPage() {
		String page = "http://localhost:" + server.getPort() + "/share/101";
		// Only a browser is registered for the share page. Download first shows a dialog and
		// starts nothing until the positive button is pressed. Opening the page is not counted as
		// a download.
		handledBy(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), "com.example.browser");
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btn_download).performClick();
		assertNull(started(d));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent opened = started(d);
		assertEquals(Uri.parse(page), opened.getData());
		settle(Duration.ofMillis(500));
		assertEquals(0, server.getDownloadCount("101"));
	}

	@Test
	public void downloadWithoutMarketOrDownloadPageIsUnableToAccess() {
		// With no handler registered at all, nothing starts and the unable-to-access toast is
		// shown.
		AppDetail d = openDetail("147", "Concert Tickets");
		d.findViewById(R.id.btn_download).performClick();
		assertNull(started(d));
		assertEquals(string(R.string.IDS_GRC_POP_UNABLE_TO_ACCESS_APPLICATION_CHECK_IF_SAMSUNG_APPS_OR_OTHER_MARKET_APPLICATIONS_ARE_INSTALLED_PROPERLY),
				latestToast());
	}

	@Test
	public void sharePhone() {
		share();
	}

	/** Share goes to the app's own chooser, with the share dialog theme, for title and share_url. */
	private void share() {
		AppDetail d = openDetail("101", "Photo Editor");
		d.findViewById(R.id.btn_share).performClick();
		// Share starts the app's own ChooserActivityExt with ACTION_CHOOSER, not the platform
		// chooser.
		Intent chooser = started(d);
		ComponentName chooserActivity = new ComponentName(app, ChooserActivityExt.class);
		assertEquals(chooserActivity, chooser.getComponent());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(string(R.string.IDS_GRC_OPT_SHARE_VIA), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The SEND intent inside the chooser carries the app title as subject and the server's
		// share URL as text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Photo Editor", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://localhost:" + server.getPort() + "/share/101", send.getStringExtra(Intent.EXTRA_TEXT));
		try {
			// The chooser activity's declared theme must be Theme_Share_Dialog.
			ActivityInfo info = app.getPackageManager().getActivityInfo(chooserActivity, 0);
			assertEquals(R.style.Theme_Share_Dialog, info.getThemeResource());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The cells of a HorizontalGridView. */
	static ViewGroup cells(View grid) {
		// A HorizontalGridView's first child holds its cells.
		return (ViewGroup) ((ViewGroup) grid).getChildAt(0);
	}

	/** Lets an activity of another package handle the intent. */
	void handledBy(Intent intent, String pkg) {
		// Registers a ResolveInfo for this intent, naming an activity pkg + ".Main" in package
		// pkg, so startActivity finds a handler for it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void anAppDetailKeepsItsDownloadAddressThroughAParcel() {
		// Sets both download addresses, writes them to a Parcel, rewinds it to position 0 and
		// reads it back through CREATOR, so both fields must be written and read in the same
		// order.
		AppDetailVo vo = new AppDetailVo();
		vo.setMarket_url("market://details?id=com.example.photoeditor");
		vo.setMarket_download_url("http://localhost/apk/photoeditor.apk");
		Parcel parcel = Parcel.obtain();
		vo.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AppDetailVo back = AppDetailVo.CREATOR.createFromParcel(parcel);
		assertEquals("market://details?id=com.example.photoeditor", back.getMarket_url());
		assertEquals("http://localhost/apk/photoeditor.apk", back.getMarket_download_url());
	}

	/** The image cache behind the detail's icons, when the network fails. */
	@Test
	public void imagesCutOffAreNotKeptAndRetriesKeepTheirLook() throws Exception {
		CacheManager cache = CacheManager.getInstance(app);
		// A stream that yields 100 zero bytes and then throws. The partial data must not be left
		// under "cut".
		cache.putInputStreamToDisk("cut", new InputStream() {
			int sent;

			public int read() throws IOException {
				if (sent++ < 100)
					return 0;
				throw new IOException("connection reset");
			}
		});
		assertFalse(cache.isExist("cut"));

		// An icon with its reflection asked for while the server is down comes with it once the server is back.
		int port = server.getPort();
		// The port is kept, so a new StubServer can come back on it and the same URL works again.
		server.stop();
		Bitmap[] loaded = new Bitmap[1];
		// The nanoTime query makes the URL new, so no earlier cache entry can answer it.
		Uri icon = Uri.parse("http://localhost:" + port + "/img/icons/101.png?" + System.nanoTime());
		// The callback stores the bitmap, so the test can wait for it after the server restarts.
		cache.getBitmap(cache.getNewID(), icon, 0, 0, true, false, true, (id, uri, bitmap) -> loaded[0] = bitmap);
		settle(Duration.ofMillis(200));
		server = new StubServer(port);
		server.start();
		assertTrue(waitUntil(() -> loaded[0] != null));
		// The reflection adds a quarter of the icon's height: 72 + 72 / 4 = 90.
		assertEquals(72 + 72 / 4, loaded[0].getHeight());
	}

	/** The photo apps list as AppsList asks for it. */
	static String listUrl() {
		try {
			// The same list URL AppsList builds for the photo apps, so this read and the list
			// share one cache entry.
			return OpenApiHelper.getInstance().getGetTypeAppListUrl("app", "2", "2", "1", "", "");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Photo Editor's like count in that list, as the app's network layer hands it to the list. */
	static int likesInList(String url) {
		String xml = new NetBaseAsyncTask().getHTTPGETData(url, 5000, 5000, 1, "test").mReturnStr;
		// Without DOTALL, "." does not match line breaks, so the idx and like elements must be on
		// one line. The lazy .*? takes the first like after idx 101.
		Matcher m = Pattern.compile("<idx>101</idx>.*?<like>(\\d+)</like>").matcher(xml);
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** A thumbnail once downloaded is drawn again at once when its cell is bound anew. */
	@Test
	public void aThumbnailShownOnceIsDrawnAgainAtOnce() {
		AppDetail d = openDetail("101", "Photo Editor");
		HorizontalGridView strip = (HorizontalGridView) d.findViewById(R.id.ScreenshotThumbnail);
		ImageView shown = (ImageView) cells(strip).getChildAt(0).findViewById(R.id.thumbnail_image);
		// Waits until the first thumbnail has replaced its placeholder with the downloaded image.
		assertTrue(waitUntil(() -> shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.ssugest_banner_detail));
		// Binds a new view for position 0 through the strip's mAdapter field. It must show the
		// image at once, without the placeholder.
		View again = ReflectionHelpers.<ListAdapter>getField(strip, "mAdapter").getView(0, null, strip);
		assertNotEquals(R.drawable.ssugest_banner_detail, shadowOf(((ImageView) again.findViewById(R.id.thumbnail_image)).getDrawable()).getCreatedFromResId());
	}
}
