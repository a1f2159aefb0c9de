/*
 * Drives MainActivity under Robolectric, with each test getting a fresh launch from the package's
 * launch intent. The tests check the start page and JavaScript bridge, link handling in the web
 * view, the back key and the update download. Update tests point the activity's static path field
 * at a local HttpServer and call actionUpdate. They then idle the main looper until the progress
 * dialog closes and inspect the file at apk and any install intent started. sign() sets the
 * installed and downloaded package signatures so a test can choose whether the download matches.
 */
package com.ralvirix.v2;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieSyncManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * HOME is the page expected at start; USER is the page actionAct opens and the link used in
	 * the link tests.
	 */
	private static final String HOME = "file:///android_asset/www/index.html";
	private static final String USER = "file:///android_asset/www/user/index.html";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Path the tests expect the update to be written to; sign() registers archive info against
	 * this same path.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "ralvirix.apk");
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView web;

	// 像桌面启动器一样启动程序
	@Before
	public void launch() {
		// 影子类的CookieSyncManager实例跨测试保留，清掉它，由程序启动时自己创建
		ReflectionHelpers.setStaticField(ShadowCookieSyncManager.class, "sRef", null);
		// Also called in the middle of updateDiscardsForeignDownload to build a new activity after
		// sign() changes the signatures.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.ralvirix.v2");
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		webView = activity.findViewById(R.id.webView);
		web = shadowOf(webView);
	}

	/**
	 * Sends the key straight to onKeyDown; the tests read the returned boolean, which is false on
	 * the home page and true when the web view goes back.
	 */
	private boolean back() {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startsOnHomePageWithBridge() {
		assertEquals(HOME, web.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// "android_obj" is the name under which the activity itself is exposed to page scripts.
		assertSame(activity, web.getJavascriptInterface("android_obj"));
		assertEquals(1, activity.getVerCode());
	}

	@Test
	public void actionActOpensUserCentre() throws Exception {
		activity.actionAct();
		// Runs tasks posted to the main looper so the load has happened before the URL is read.
		ShadowLooper.idleMainLooper();
		assertEquals(USER, web.getLastLoadedUrl());
		assertTrue(back()); // 返回键后退，不提示退出
		// open throws IOException if an asset is missing, so these lines prove both pages ship in
		// the assets.
		activity.getAssets().open("www/index.html").close();
		activity.getAssets().open("www/user/index.html").close();
	}

	@Test
	public void linksLoadInWebViewAndSyncCookies() {
		// Fires the page-started and page-finished callbacks on the client the activity installed.
		web.performSuccessfulPageLoadClientCallbacks();
		// True means the client took the URL itself, and the next assert shows it loaded it in the
		// same web view.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, USER));
		assertEquals(USER, web.getLastLoadedUrl());
		ShadowLooper.idleMainLooper(); // onPageFinished 同步cookie
	}

	@Test
	public void backGoesBackOnLinkedPage() {
		// The shadow keeps its own history; pushing HOME then USER gives the web view a page to go
		// back to.
		web.pushEntryToHistory(HOME);
		web.getWebViewClient().shouldOverrideUrlLoading(webView, USER);
		web.pushEntryToHistory(USER);
		assertTrue(back());
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void backOnHomePageExitsOnSecondPress() {
		assertFalse(back());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The second press calls System.exit. A manager that throws from checkExit turns this into
		// a catchable exception so the test JVM survives, and the empty checkPermission allows
		// everything else, including the later reset to null.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back();
			fail("System.exit not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so the remaining tests run without it.
			System.setSecurityManager(null);
		}
		// finish was requested during that same second press.
		assertTrue(activity.isFinishing());
	}

	// 测试自带的更新服务器，只在127.0.0.1上提供下载
	private static HttpServer serve(byte[] body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Content length equals the body size, matching the final dialog progress checked in
			// updateInstallsMatchingApkOnce.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Overwrites the private static path on MainActivity so downloads hit this server.
		ReflectionHelpers.setStaticField(MainActivity.class, "path",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
		return server;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 seconds; each round idles the main looper so work
		// posted by the download thread runs.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("download did not finish in time", done.getAsBoolean());
	}

	// 给已安装的程序签名，并登记下载文件的包信息（代替设备上的apk解析器）
	private void sign(String archiveSignature) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The installed package gets signature "0a1b2c"; the download matches only when the
		// argument is the same string.
		pm.getInternalMutablePackageInfo("com.ralvirix.v2").signatures =
				new Signature[] {new Signature("0a1b2c")};
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.ralvirix.v2";
		archive.signatures = new Signature[] {new Signature(archiveSignature)};
		pm.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
	}

	@Test
	public void updateInstallsMatchingApkOnce() throws Exception {
		// 3000 bytes ("apk" repeated 1000 times).
		byte[] body = "apk".repeat(1000).getBytes();
		sign("0a1b2c");
		HttpServer server = serve(body);
		try {
			// 页面脚本在JavaScript桥线程上调用
			Thread bridge = new Thread(() -> {
				activity.actionUpdate();
				activity.actionUpdate();
			});
			bridge.start();
			bridge.join();
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			waitFor(() -> !dialog.isShowing());
			// Only one dialog was shown, so the second call started no second download.
			assertEquals(1, ShadowDialog.getShownDialogs().size());
			assertEquals(body.length, dialog.getProgress());
			assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void updateDiscardsForeignDownload() throws Exception {
		HttpServer server = serve("no apk".getBytes());
		try {
			// 先是解析不出的文件，再是签名不同的apk
			for (String signature : new String[] {null, "ffff"}) {
				if (signature != null) {
					sign(signature);
					launch();
				}
				activity.actionUpdate();
				// Runs just one queued main-thread task, which leaves the dialog shown while the
				// download is still pending.
				ShadowLooper.shadowMainLooper().runOneTask();
				ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
				assertTrue(dialog.isShowing());
				// Waits until the dialog is closed and the rejected file has been deleted.
				waitFor(() -> !dialog.isShowing() && !apk.exists());
				assertNull(shadowOf(app).getNextStartedActivity());
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void updateCanBeRetriedAfterFailedDownload() throws Exception {
		// serve sets path to a real port, and stopping the server at once makes the connection
		// fail.
		serve(new byte[0]).stop(0); // 服务器已停，下载失败
		for (int i = 0; i < 2; i++) {
			activity.actionUpdate();
			ShadowLooper.idleMainLooper();
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			waitFor(() -> !dialog.isShowing());
		}
		// Each attempt showed its own dialog, so a failed download does not block a retry.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
