/*
 * Starts the package's launcher activity under Robolectric the way a home screen would, then
 * prints the URL its web view last loaded.
 */
package com.ralvirix.v2;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** 启动程序：像桌面启动器一样打开本包的启动Activity，并打印其webview加载的地址 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralvirix.v2");
		// The launch intent names the activity only as a class-name string, so it is loaded by
		// reflection and narrowed to Activity before Robolectric can build it.
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		System.out.println(shadowOf(webView).getLastLoadedUrl());
	}
}
