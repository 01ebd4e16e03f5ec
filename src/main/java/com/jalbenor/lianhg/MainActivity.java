/*
 * Hosts a mobile shop site in a single WebView and wraps it with native controls: a title bar, a
 * network-error panel, a popup menu, file uploads and an in-app update flow. A connectivity
 * receiver and the WebView callbacks share netState, flush_state and currentUrl to decide whether
 * the page or the error panel is shown and what the reload button loads. File-chooser requests
 * from the page start a picker activity, and onActivityResult hands the picked Uris back to the
 * stored callback. The update path runs check_update, checkHttp, check_over, the confirm button,
 * downloadApk, down, update and matchesInstalledPackage, with the installer started only after the
 * signature check passes.
 */
package com.jalbenor.lianhg;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * The activity is the click listener for the title buttons, the reload image, every dialog button
 * and the popup menu items; onClick dispatches on the view id.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private Context myContext = null;
    private HttpHandler handler;
    private WebView myWebView = null;
    private LinearLayout view_back = null;
    private TextView myTitle = null;
    private LinearLayout neterror_ll = null;
    private TextView loading_Wait_tv;
    /**
     * Static and shared: onCreate sets it from isNetworkAvailable, the receiver updates it, and
     * the page callbacks and the reload button read it.
     */
    public static boolean netState = false;
    private MyInfoBroadcast myInfoBroadcast = null;
    private ImageView reload_bt = null;
    /**
     * Each navigation callback overwrites this, so the reload button and the cache-clear action
     * reload the last page the WebView reached.
     */
    private static String currentUrl = "http://www.shop.example/wap.php";
    private PopupWindow mPopuWindow = null;
    private LinearLayout clear_cache_ll = null, check_version_ll = null, share_commision_ll = null;
    private View title_seprator_view = null;
    private Dialog clear_Dialog = null, set_Dialog = null, prompt_Dialog = null;
    private TextView setDialog_title_tv = null, setDialog_promptinfo_tv = null, setDialog_confirm_bt = null,
            setDialog_cancel_bt = null;
    private TextView clearDialog_title_tv = null, clearDialog_promptinfo_tv = null, clearDialog_confirm_bt = null,
            clearDialog_cancel_bt = null;
    private TextView prompt_title_tv = null, prompt_info_tv = null, prompt_button_tv = null;
    Class<?> c = null;
    Object obj = null;
    Field field = null;
    int statusBarHeightId = 0;
    /**
     * Pixel height of the status bar; it stays 0 if the reflective lookup in onCreate throws.
     */
    int sbar = 0;
    /**
     * Set only when the update dialog is confirmed; update() builds the APK path from it, so
     * update() depends on that confirm step having run first.
     */
    private File myfile = null;

    /**
     * True while a page load is under way with the network up. It is set when a load starts and
     * cleared at 100% progress or when the error panel is shown. The receiver switches to the
     * error panel only while this is true.
     */
    private boolean flush_state = false;
    /**
     * Window for the double back press that exits: a second press must come less than this many
     * milliseconds after the first.
     */
    private long mWaitTime = 2000;
    private long mTochTime = 0;
    private ProgressDialog dialog;

    /**
     * The two request codes tell onActivityResult whether to answer the single-Uri callback or the
     * Uri-array callback.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final int FILECHOOSER_RESULTCODE_V5 = 2;
    private ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    private boolean update_flag = false;
    private boolean download_over = false;
    /**
     * Created in check_update, filled by check_over, and read when the update dialog's confirm
     * button supplies the download URL.
     */
    private ApkInfo myApkinfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 通过反射读取系统状态栏高度
        try {
            // Reads the integer id of the platform's internal status_bar_height dimension through
            // reflection and converts it to pixels. Any failure is printed and leaves sbar at 0.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            statusBarHeightId = Integer.parseInt(field.get(obj).toString());
            sbar = getResources().getDimensionPixelSize(statusBarHeightId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // 支持4.4沉浸模式
        if (Build.VERSION.SDK_INT > 18) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(getResources().getColor(R.color.blue_main));
        }

        myContext = this;

        // Listens for connectivity changes for as long as the activity lives. Both onKeyDown and
        // onDestroy unregister it and set the field to null, so the second of them skips the call;
        // unregistering a receiver twice throws IllegalArgumentException.
        myInfoBroadcast = new MyInfoBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myInfoBroadcast, intentFilter);

        myTitle = (TextView) findViewById(R.id.menu_title);

        view_back = (LinearLayout) findViewById(R.id.menu_left_bt);
        view_back.setOnClickListener(this);
        findViewById(R.id.menu_right_bt).setOnClickListener(this);
        neterror_ll = (LinearLayout) findViewById(R.id.neterror_ll);
        reload_bt = (ImageView) findViewById(R.id.reload_iv);
        reload_bt.setOnClickListener(this);
        myWebView = (WebView) findViewById(R.id.webwap_wv);

        // 创建对话框并设置样式主题
        View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_prompt, null);
        prompt_title_tv = (TextView) promptView.findViewById(R.id.prompt_dialog_title);
        prompt_info_tv = (TextView) promptView.findViewById(R.id.prompt_dialog_info);
        prompt_button_tv = (TextView) promptView.findViewById(R.id.prompt_dialog_button);
        prompt_button_tv.setOnClickListener(this);
        // The three dialogs are built once and reused; callers set the prompt dialog's title,
        // message and button text before each show.
        prompt_Dialog = new Dialog(this, R.style.selfdefine_dailog_style);
        prompt_Dialog.setContentView(promptView);
        prompt_Dialog.setCanceledOnTouchOutside(false);

        View checkView = LayoutInflater.from(this).inflate(R.layout.check_version, null);
        setDialog_title_tv = (TextView) checkView.findViewById(R.id.set_dialog_title);
        setDialog_promptinfo_tv = (TextView) checkView.findViewById(R.id.set_dialog_info);
        setDialog_confirm_bt = (TextView) checkView.findViewById(R.id.set_dialog_ok_button);
        setDialog_confirm_bt.setOnClickListener(this);
        setDialog_cancel_bt = (TextView) checkView.findViewById(R.id.set_dialog_cancel_button);
        setDialog_cancel_bt.setOnClickListener(this);
        set_Dialog = new Dialog(this, R.style.selfdefine_dailog_style);
        set_Dialog.setContentView(checkView);
        set_Dialog.setCanceledOnTouchOutside(false);

        View clearView = LayoutInflater.from(this).inflate(R.layout.dialog_clear_cache, null);
        clearDialog_title_tv = (TextView) clearView.findViewById(R.id.clear_dialog_title);
        clearDialog_promptinfo_tv = (TextView) clearView.findViewById(R.id.clear_dialog_info);
        clearDialog_confirm_bt = (TextView) clearView.findViewById(R.id.clear_dialog_ok_button);
        clearDialog_confirm_bt.setOnClickListener(this);
        clearDialog_cancel_bt = (TextView) clearView.findViewById(R.id.clear_dialog_cancel_button);
        clearDialog_cancel_bt.setOnClickListener(this);
        clear_Dialog = new Dialog(this, R.style.selfdefine_dailog_style);
        clear_Dialog.setContentView(clearView);
        clear_Dialog.setCanceledOnTouchOutside(false);

        loading_Wait_tv = (TextView) findViewById(R.id.load_waiting_tv);

        // JavaScript and DOM storage are enabled for the site; wide viewport with overview mode
        // fits the page to the screen width, and zoom is turned off.
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        WebChromeClient wvcc = new WebChromeClient() {
            // For Android 3.0-
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.i("appdebug", "openFileChooser==3.0");
                // Forwards with an empty accept type; that value is never read, because the
                // two-argument overload always asks for images.
                openFileChooser(uploadMsg, "");

            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.i("appdebug", "openFileChooser==3.0+");
                // While an earlier request still waits for its result, a new one is ignored;
                // onActivityResult clears the field so the next request can start a picker.
                if (mUploadMessage != null)
                    return;

                mUploadMessage = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // This older path accepts images only, while the 5.0+ path below accepts any MIME
                // type.
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            // For Android 4.1+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.i("appdebug", "openFileChooser==4.1+");
                openFileChooser(uploadMsg, acceptType);
            }

            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Any earlier callback is replaced without a check; onActivityResult answers only
                // the one stored last.
                mUploadMessageForAndroid5 = filePathCallback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE_V5);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d("appdebug", "onReceivedTitle == " + title);
                // Keeps the text before the first " - ", e.g. "Cart - Store" gives "Cart". Because
                // index must be > 0, a title that starts with " - " is kept whole. A null, empty
                // or literal "null" title gives the default "商城" (mall).
                int index = 0;
                String tempTitle = "商城";
                if (title != null && !title.isEmpty() && !title.equals("null")) {
                    index = title.indexOf(" - ");
                    if (index > 0) {
                        tempTitle = title.substring(0, index);
                    } else {
                        tempTitle = title;
                    }
                }
                myTitle.setText(tempTitle);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d("appdebug", "onProgressChanged == " + newProgress);

                // At 100% the load counts as done: flush_state is cleared, so later network loss
                // no longer swaps in the error panel, and the waiting text is hidden.
                if (newProgress == 100) {
                	flush_state = false;
                    if (loading_Wait_tv.getVisibility() == View.VISIBLE) {
                        loading_Wait_tv.setVisibility(View.GONE);
                    }
                } else {
                    // The percentage is updated only while the text is visible. Nothing in this
                    // class makes it visible again once hidden, so it tracks only the first page
                    // load.
                    if (loading_Wait_tv.getVisibility() == View.VISIBLE) {
                    	loading_Wait_tv.setText("正在加载" + newProgress + "%，请稍后...");
                    }
                }
            }
        };

        myWebView.setWebChromeClient(wvcc);

        myWebView.setWebViewClient(new WebViewClient() {
            // 当前页面点击链接后仍在当前WebView中跳转
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                Log.d("appdebug", "shouldOverrideUrlLoading == " + loadUrl);
                // Recorded before the network check so that, when offline, the reload button later
                // retries this exact link.
                currentUrl = loadUrl;
                if (netState) {
                    // Loads the link in this same WebView and returns true so the WebView does not
                    // load it a second time. The back button is hidden only on the home page URL.
                    view.loadUrl(loadUrl);
                    if (loadUrl.equals("http://www.shop.example/wap.php")) {
                        view_back.setVisibility(View.INVISIBLE);
                    } else {
                    	view_back.setVisibility(View.VISIBLE);
                    }

                    flush_state = true;
                    neterror_ll.setVisibility(View.INVISIBLE);
                    myWebView.setVisibility(View.VISIBLE);
                } else {
                    // Offline: the title shows "访问失败" (access failed), the page is hidden and the
                    // error panel with the reload button is shown.
                    myTitle.setText("访问失败");
                    flush_state = false;
                    myWebView.setVisibility(View.INVISIBLE);
                    neterror_ll.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String loadUrl) {
                // Takes the URL the WebView actually finished on; after a redirect this can differ
                // from the one clicked.
                currentUrl = loadUrl;
                String title = view.getTitle();
                int index = 0;
                String tempTitle = "商城";
                Log.d("appdebug", "onPageFinished title = " + title);
                if (title != null && !title.isEmpty() && !title.equals("null")) {
                    index = title.indexOf(" - ");
                    if (index > 0) {
                        tempTitle = title.substring(0, index);
                    } else {
                        tempTitle = title;
                    }
                }
                myTitle.setText(tempTitle);

                super.onPageFinished(view, loadUrl);
            }

            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("appdebug", "onPageStarted == ");
                // Repeats the show/hide logic of shouldOverrideUrlLoading for loads that do not
                // pass through it, such as the first loadUrl, goBack and reloads.
                currentUrl = url;
                if (netState) {

                    if (url.equals("http://www.shop.example/wap.php")) {
                        view_back.setVisibility(View.INVISIBLE);
                    } else {
                    	view_back.setVisibility(View.VISIBLE);
                    }

                    flush_state = true;
                    neterror_ll.setVisibility(View.INVISIBLE);
                    myWebView.setVisibility(View.VISIBLE);
                } else {
                    myTitle.setText("访问失败");
                    flush_state = false;
                    myWebView.setVisibility(View.INVISIBLE);
                    neterror_ll.setVisibility(View.VISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }
        });

        // From API 19, cached content is used whenever present, even if stale, and the network is
        // used only on a cache miss.
        if (Build.VERSION.SDK_INT >= 19) {
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // The starting state comes from a direct query, so the first load does not depend on the
        // receiver having already run.
        netState = isNetworkAvailable();

        if (netState) {
            flush_state = true;
            myWebView.loadUrl("http://www.shop.example/wap.php");
        } else {
            myTitle.setText("访问失败");
            // With no network at start, the loading text would otherwise stay on screen, since no
            // progress callback arrives to hide it.
            loading_Wait_tv.setVisibility(View.GONE);
            myWebView.setVisibility(View.INVISIBLE);
            neterror_ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes, depth-first, every file and directory under dir whose last-modified time is earlier
     * than beforeTime, and returns how many deletions succeeded. For dir containing sub/a.txt, the
     * recursion deletes a.txt (1) and the loop then deletes sub once it is empty (2). A null or
     * non-directory dir returns 0. If listFiles returns null, the loop throws, the exception is
     * printed, and the count so far is returned.
     */
    private int clearCacheFolder(File dir, long beforeTime) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    // first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, beforeTime);
                    }

                    // then delete the files and subdirectories in this dir
                    // only empty directories can be deleted, so subdirs have to be done first
                    if (child.lastModified() < beforeTime) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Exit needs two back presses. At t=10000 the first press shows a toast and stores the
        // time; a press at 11500 (1500 < 2000) unregisters the receiver and finishes; a press at
        // 12500 instead shows the toast again. Because mTochTime starts at 0, the first press
        // always toasts. The back key never walks WebView history; the left title button does
        // that.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((KeyEvent.KEYCODE_BACK == keyCode)) {
                long mNowTime = System.currentTimeMillis();
                if ((mNowTime - mTochTime) >= mWaitTime) {
                    Toast.makeText(this, "再按返回键退出应用！", Toast.LENGTH_SHORT).show();
                    mTochTime = mNowTime;
                } else {
                    if (myInfoBroadcast != null) {
                        unregisterReceiver(myInfoBroadcast);
                        myInfoBroadcast = null;
                    }
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Skipped when the back-key exit has already unregistered the receiver.
        if (myInfoBroadcast != null) {
            unregisterReceiver(myInfoBroadcast);
            myInfoBroadcast = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menu_left_bt:
                // Does nothing on the first page of history; the button is hidden on the home URL
                // anyway.
                if (myWebView.canGoBack()) {
                    myWebView.goBack();
                }
                break;
            case R.id.menu_right_bt:
                showPopupWindow();
                break;
            case R.id.reload_iv:
                // netState is kept current by the receiver, so the reload button works as soon as
                // connectivity returns; nothing reloads on its own.
                if (netState) {
                    myWebView.loadUrl(currentUrl);
                } else {
                    Toast.makeText(this, "网络仍不可用，请再确认您的网络状态！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.set_dialog_ok_button:
                set_Dialog.dismiss();
                // The APK is saved at the root of external storage. myApkinfo must already hold
                // the download URL; that is the case because check_over shows this dialog only
                // after filling it. update() later rebuilds the same path from myfile and
                // ApkInfo.apkName, so both file names must stay equal.
                myfile = Environment.getExternalStorageDirectory();
                String path = myfile.getPath();
                String myAppPath = path + "/ZhongBZhCh.apk";
                downloadApk(myApkinfo.getDownLoadUrl(), myAppPath);
                break;
            case R.id.set_dialog_cancel_button:
                set_Dialog.dismiss();
                break;
            case R.id.clear_dialog_ok_button:
                // Clears the WebView's cache including disk files, then deletes every entry in the
                // app cache directory older than now, then reloads the current page so it is
                // fetched again.
                myWebView.clearCache(true);
                clearCacheFolder(this.getCacheDir(), System.currentTimeMillis());
                myWebView.loadUrl(currentUrl);
                clear_Dialog.dismiss();
                break;
            case R.id.clear_dialog_cancel_button:
                clear_Dialog.dismiss();
                break;
            case R.id.prompt_dialog_button:
                prompt_Dialog.dismiss();
                break;
            case R.id.clear_cache_ll:
                // The popup items exist only in the view inflated by showPopupWindow, so
                // mPopuWindow is always set when these cases run.
                mPopuWindow.dismiss();
                clear_Dialog.show();
                break;
            case R.id.check_version_ll:
                mPopuWindow.dismiss();

                check_update();

                break;
            case R.id.share_commision_ll:
                mPopuWindow.dismiss();
                break;
        }
    }

    /**
     * 当前网络是否可用
     */
    public boolean isNetworkAvailable() {
        // Returns true if any network reports CONNECTED. It returns false when the connectivity
        // service is missing or the network list is null or empty.
        ConnectivityManager connectivityManager = (ConnectivityManager) myContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on each connectivity broadcast. Any available active network sets netState to true,
     * whatever its type. A null active network sets it to false. A non-null network that is not
     * available leaves the previous value unchanged.
     */
    private class MyInfoBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cManager.getActiveNetworkInfo();

            if (info != null && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netState = true;
                } else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    netState = true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    netState = true;
                } else {
                    netState = true;
                }
            }
            if (info == null) {
                netState = false;
            }

            // Switches to the error panel only when a load is in progress; a lost connection after
            // a page has finished leaves that page on screen.
            if (flush_state && (netState == false)) {
                myTitle.setText("访问失败");
                flush_state = false;

                neterror_ll.setVisibility(View.VISIBLE);
                myWebView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressWarnings("deprecation")
	private Drawable getDrawable() {
        final ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
        bgdrawable.getPaint().setColor(getResources().getColor(android.R.color.transparent));
        return bgdrawable;
    }

    /**
     * 显示右上角点击后弹出的菜单
     */
    private void showPopupWindow() {
        // Each tap inflates and shows a new popup, 240 px wide, anchored just below the title
        // separator; the item listeners are attached again every time.
        title_seprator_view = findViewById(R.id.title_seprator_view);
        LinearLayout root = (LinearLayout) LayoutInflater.from(MainActivity.this).inflate(R.layout.popup_morefunction,
                null);
        mPopuWindow = new PopupWindow(root, 240, LayoutParams.WRAP_CONTENT);
        mPopuWindow.setBackgroundDrawable(getDrawable());
        mPopuWindow.setOutsideTouchable(true);
        mPopuWindow.setFocusable(true);

        clear_cache_ll = (LinearLayout) root.findViewById(R.id.clear_cache_ll);
        clear_cache_ll.setOnClickListener(this);
        check_version_ll = (LinearLayout) root.findViewById(R.id.check_version_ll);
        check_version_ll.setOnClickListener(this);
        share_commision_ll = (LinearLayout) root.findViewById(R.id.share_commision_ll);
        share_commision_ll.setOnClickListener(this);

        mPopuWindow.showAsDropDown(title_seprator_view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A result with no waiting callback is dropped.
            if (null == mUploadMessage)
                return;
            // A cancelled pick or missing data still calls back with null; the WebView expects an
            // answer, and clearing the field afterwards lets the next chooser request go through.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else if (requestCode == FILECHOOSER_RESULTCODE_V5) {
            if (null == mUploadMessageForAndroid5)
                return;
            // Stays null when the user cancels. With a multi-select the Uris come from ClipData;
            // when a single data string is present, it replaces any list built from ClipData.
            Uri[] results = null;
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // 多选时从ClipData中取出所有文件
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[] { Uri.parse(dataString) };
                }
            }
            mUploadMessageForAndroid5.onReceiveValue(results);

            mUploadMessageForAndroid5 = null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Collects the installed version, then asks the version server; check_over continues the flow
     * when the reply arrives.
     */
    private void check_update() {
        Toast.makeText(this, "正在获取版本信息，请稍后...", Toast.LENGTH_LONG).show();
        this.myApkinfo = new ApkInfo();
        // 获取本地的版本信息
        try {
            // If the package lookup fails, the old version fields keep their defaults of 0 and
            // null.
            PackageInfo pkg = this.getApplication().getPackageManager()
                    .getPackageInfo(this.getApplication().getPackageName(), 0);
            myApkinfo.setOldVersionCode(pkg.versionCode);
            myApkinfo.setOldVersionName(pkg.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 查询最新的版本信息
        String queryUrl = getSharedPreferences("settings", MODE_PRIVATE).getString("version_server",
                "http://203.0.113.10:82") + "/zhongbanginterface/versions.php?f_apkname=" + ApkInfo.APP_NAME;
        checkHttp(queryUrl);
    }

    private void checkHttp(String getUrl) {
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, getUrl, new RequestCallBack<String>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {// 返回结果
                String result = responseInfo.result;
                check_over(result);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(HttpException error, String msg) {// 返回错误
                // Any transport error, such as no network or an unreachable host, leads to the
                // same "version check failed" prompt.
                prompt_title_tv.setText("版本检测");
                prompt_info_tv.setText("版本检测失败，请确保您的网络可用，如仍有问题请联系客服处理！");
                prompt_button_tv.setText("好的");
                prompt_Dialog.show();
            }
        });
    }

    private void check_over(String result) {
        try {
            Log.i("appdebug", "result = " + result);
            // The reply must be a JSON object with an int ResultCode, where 0 means success, and
            // the string fields f_versionname, f_versioncode (parsed as an int), f_remark and
            // f_downdress. A non-zero code, a missing field or a bad number shows the same failure
            // prompt and stops.
            JSONObject object = new JSONObject(result);
            int rescode = object.getInt("ResultCode");
            if (rescode != 0) {
                prompt_title_tv.setText("版本检测");
                prompt_info_tv.setText("版本检测失败，请反馈客服处理！");
                prompt_button_tv.setText("好的");
                prompt_Dialog.show();
                return;
            } else {
                // 保存最新的版本信息
                myApkinfo.setNewVersionName(object.getString("f_versionname"));
                myApkinfo.setNewVersionCode(Integer.parseInt(object.getString("f_versioncode")));
                myApkinfo.setChangeInfo(object.getString("f_remark"));
                myApkinfo.setDownLoadUrl(object.getString("f_downdress"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            prompt_title_tv.setText("版本检测");
            prompt_info_tv.setText("版本检测失败，请反馈客服处理！");
            prompt_button_tv.setText("好的");
            prompt_Dialog.show();
            return;
        }

        // 判断是否需要更新
        if (this.myApkinfo.getOldVersionCode() != this.myApkinfo.getNewVersionCode()) {
            update_flag = true;
            setDialog_promptinfo_tv
                    .setText("当前版本：" + myApkinfo.getOldVersionName() + "\r\n" + "最新版本：" + myApkinfo.getNewVersionName()
                            + "\r\n" + "更新说明：" + myApkinfo.getChangeInfo());
            set_Dialog.show();
        } else {
            prompt_title_tv.setText("版本检测");
            prompt_info_tv.setText("当前已是最新版本，无需更新！");
            prompt_button_tv.setText("好的");
            prompt_Dialog.show();
        }
    }

    /**
     * Builds a fresh progress dialog for each download, showing 0–100 percent. It cannot be
     * dismissed by back or outside touches; its only button cancels the transfer through the
     * stored handler.
     */
    private void initDialog() {
        download_over = false;

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setTitle("下载提示");
        dialog.setMax(100);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        dialog.setMessage("正在下载，请稍后...");
        dialog.show();
    }

    private void downloadApk(String srcUrl, String target) {
        HttpUtils http = new HttpUtils();
        // The returned handler is kept so the progress dialog's cancel button can stop this
        // transfer.
        handler = http.download(srcUrl, target, false, true, new RequestCallBack<File>() {

            @Override
            public void onStart() {
                initDialog();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

                // Multiplying before dividing keeps integer precision: 512000 of 2048000 bytes
                // gives 51200000 / 2048000 = 25.
                dialog.setProgress((int) (current * 100 / total));
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                download_over = true;
                dialog.setMessage("下载成功！");
                down();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the dialog stays open with the error message; the cancel button is
                // the way to close it.
                dialog.setMessage("下载失败！失败信息：" + msg);
            }

        });
    }

    private void down() {
        // Posts the dismissal and install step to the current thread's Looper, so they run after
        // the success callback has returned.
        new Handler().post(new Runnable() {
            public void run() {
                dialog.dismiss();
                update();
            }
        });
    }

    public void update() {
        // The file is rebuilt from the storage root saved at confirm time and ApkInfo.apkName; it
        // must match the download target built in onClick.
        File apkFile = new File(myfile, ApkInfo.apkName);
        if (!matchesInstalledPackage(apkFile)) {
            // A file that fails the check is deleted and the installer is never started.
            apkFile.delete();
            prompt_title_tv.setText("版本检测");
            prompt_info_tv.setText("安装包校验失败，请反馈客服处理！");
            prompt_button_tv.setText("好的");
            prompt_Dialog.show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private boolean matchesInstalledPackage(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds the installed ("old") version from PackageManager next to the server's ("new")
     * version, change notes and download URL for one update check.
     */
    private class ApkInfo {
        private int newVersionCode;
        private int oldVersionCode;
        private String newVersionName;
        private String oldVersionName;
        private String changeInfo;
        private String downLoadUrl;

        /**
         * APP_NAME is sent as the f_apkname query value; apkName is the file name update() expects
         * the download to have been saved under.
         */
        private static final String APP_NAME = "ZhongBangZhongChou";
        private static final String apkName = "ZhongBZhCh.apk";

        public String getDownLoadUrl() {
            return downLoadUrl;
        }

        public void setDownLoadUrl(String downLoadUrl) {
            this.downLoadUrl = downLoadUrl;
        }

        public int getNewVersionCode() {
            return newVersionCode;
        }

        public void setNewVersionCode(int newVersionCode) {
            this.newVersionCode = newVersionCode;
        }

        public int getOldVersionCode() {
            return oldVersionCode;
        }

        public void setOldVersionCode(int oldVersionCode) {
            this.oldVersionCode = oldVersionCode;
        }

        public String getNewVersionName() {
            return newVersionName;
        }

        public void setNewVersionName(String newVersionName) {
            this.newVersionName = newVersionName;
        }

        public String getOldVersionName() {
            return oldVersionName;
        }

        public void setOldVersionName(String oldVersionName) {
            this.oldVersionName = oldVersionName;
        }

        public String getChangeInfo() {
            return changeInfo;
        }

        public void setChangeInfo(String changeInfo) {
            this.changeInfo = changeInfo;
        }
    }
}
