/*
 * Hosts a bundled HTML app in a WebView and exposes a bridge object that page scripts can use to
 * open the user page or start a self-update. FLAG records whether the home page is showing. It is
 * updated when a page finishes, when navigation is intercepted, by the bridge and by the back key.
 * The back key goes back through history on other pages, and on the home page it needs a second
 * press within two seconds to exit. An update creates a progress dialog on the UI thread,
 * downloads the package on a worker thread, and installs it only if its package name and
 * signatures match the installed app.
 */
package com.ralvirix.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

	private WebView myWebView;
	private WebSettings browser;
	
	/**
	 * Set to 1 when the loaded URL equals PROOT and 0 otherwise; onKeyDown uses it to choose
	 * between exiting and going back.
	 */
	private int FLAG = 1; // 程序状态标记，当前加载页面是否主页
	private String PROOT = "file:///android_asset/www/index.html";  //程序主页地址
	private long exitTime = 0;
	/**
	 * Created on the UI thread with the activity, so runnables posted from bridge calls, which
	 * WebView delivers off that thread, run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Created in doNewVersionUpdate, which must run before downFile shows it.
	 */
	private ProgressDialog  pBar;
	private static String path = "http://m.shop.example/app.apk";

	/**
	 * Set to 0 while no update is running; a failed download sets it back to 0.
	 */
	private int status = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//启用webview主页
		myWebView = findViewById(R.id.webView);
		browser = myWebView.getSettings();
		browser.setJavaScriptEnabled(true);
		browser.setSavePassword(false);
		browser.setSaveFormData(false);
		browser.setAppCacheEnabled(true);
		browser.setAllowFileAccess(true);
		browser.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		myWebView.setSaveEnabled(false); 
		browser.setBuiltInZoomControls(false);
		// Page scripts reach this activity's @JavascriptInterface methods under the name
		// android_obj.
		myWebView.addJavascriptInterface(this, "android_obj");
		CookieSyncManager.createInstance(this);
		myWebView.loadUrl(PROOT);
		myWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Uses exact string equality, so a home URL with a query or fragment counts as
				// another page.
				FLAG = url.equals(PROOT) ? 1 : 0;
					CookieSyncManager.getInstance().sync();
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{							
				// Every link is loaded in this same WebView, and returning true skips the default
				// handling.
				view.loadUrl(url);				
				if( url.equals(PROOT) ) 
				{
					FLAG = 1;
				} else {
					FLAG = 0;
				}
				return true;
			}
		});
	
	}
	@JavascriptInterface
	public void actionAct(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				myWebView.loadUrl("file:///android_asset/www/user/index.html");
				FLAG = 0;
			}
		});
	}
	@JavascriptInterface
	public void actionUpdate(){
		if(status==0)
		{   
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doNewVersionUpdate();
				}
			});
			// Set right after posting, so later calls are ignored until a failure resets it.
			status = 1;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if( FLAG==1 )
	        {
				// Example: presses at 10000 and 11500 ms are 1500 apart, which is within the
				// window, so the app exits; a second press at 12500 ms would show the toast again
				// instead.
				if ((System.currentTimeMillis() - exitTime) > 2000) {  
	                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();  
	                exitTime = System.currentTimeMillis();  
	            } else {  
		            this.deleteDatabase("webview.db");     
		            this.deleteDatabase("webviewCache.db");
		            CookieSyncManager.createInstance(this);
					CookieSyncManager.getInstance().startSync();
					CookieManager.getInstance().removeSessionCookie();
					this.finish();
					System.exit(0);  
	            }  
				return false;
	        } else {
	        	// If the current page is the home page, FLAG is set before going back so the next
	        	// press takes the exit path.
	        	if( myWebView.getUrl().equals(PROOT) ){
	        		FLAG = 1;
	        	}
	        	myWebView.goBack();
	        	return true;
	        }
		}
		return super.onKeyDown(keyCode, event);     
	}

	// 下载apk文件
	public void downFile(){
		pBar.show();
		new Thread(){
			public void run(){
				try {
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection)
							url.openConnection();
					conn.setConnectTimeout(5*1000);
					// getContentLength gives -1 when the server sends no length.
					pBar.setMax(conn.getContentLength());
					InputStream inStream = conn.getInputStream();
					File file = new File(Environment
							.getExternalStorageDirectory(),"ralvirix.apk");
					FileOutputStream fs = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len;
					int total = 0;
					BufferedInputStream bis = new BufferedInputStream(inStream);
					while( (len = bis.read(buffer)) != -1 ){
						fs.write(buffer, 0, len);
						total += len;
						// Runs on the worker thread once per chunk of up to 1024 bytes; total is
						// the byte count so far.
						pBar.setProgress(total);
					}
					fs.close();
					bis.close();
					inStream.close();
					if (matchesInstalledSignature(file)) {
						update(file); //安装文件
					} else {
						pBar.cancel();
						file.delete();
					}
				} catch (Exception e){
					e.printStackTrace();
					// Lets a later actionUpdate call start a new download.
					status = 0;
					pBar.cancel();
				}
			}
		}.start();
	}
	
	//校验下载的apk与当前程序包名和签名一致
	private boolean matchesInstalledSignature(File file){
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			// Missing signature data or a different package name rejects the archive.
			if (archive == null || archive.signatures == null
					|| installed.signatures == null
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			// Arrays.equals compares Signature objects one by one, so the count and order must
			// both match.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	
	//安装下载完成的apk文件
	private void update(File file){
		pBar.cancel();   //关闭进度条
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW with this MIME type passes the file to the system package installer.
		intent.setDataAndType(Uri.fromFile(file), 
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	//取得版本号
	public int getVerCode() {
		// Stays -1 if the package lookup throws.
		int verCode = -1;
		try {
			verCode = this.getPackageManager().getPackageInfo(
					"com.ralvirix.v2", 0).versionCode;
		}   catch (Exception e) {
			Log.e("doubao",e.getMessage());
		   }
			return verCode;
		}
	
	/**
	 * Runs on the UI thread through the handler, so the dialog is built there before the download
	 * thread starts.
	 */
	private void doNewVersionUpdate()
	{
		// 创建下载进度对话框
		pBar = new ProgressDialog(MainActivity.this);
        pBar.setTitle("正在下载");
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 
        downFile();
	}

}
