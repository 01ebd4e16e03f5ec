/*
 * Drives MainActivity under Robolectric through what a user meets: the first load, links and going
 * back, offline and lost network, the popup menu, cache clearing, file upload and the back key.
 * Each test calls launch(), which starts the activity and keeps it and its WebView. Tests that
 * care about the network call setOnline first, before launch or before the connectivity broadcast.
 * Page events come from calling, by hand, the WebViewClient and WebChromeClient that the activity
 * registered. Results are read back as view visibility, label text, the last URL the shadow
 * WebView recorded, toasts and dialogs.
 */
package com.jalbenor.lianhg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * HOME is the page launch is expected to load first. GOODS is a second page on the same site,
     * used as a link target and as the current page for reloads.
     */
    static final String HOME = "http://www.shop.example/wap.php";
    static final String GOODS = "http://www.shop.example/goods.php?id=7";

    MainActivity activity;
    WebView web;

    /**
     * Sets what the shadow ConnectivityManager reports as the active network. Online gives a
     * connected Wi-Fi network; offline gives null, so getActiveNetworkInfo returns null.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    void launch() {
        // setup() takes the activity through create, start and resume, so any load it asks for on
        // start is already recorded when launch returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webwap_wv);
    }

    ShadowWebView shadowWeb() {
        return shadowOf(web);
    }

    /**
     * The shadow WebView only records loads and fires no page events, so tests call these client
     * callbacks themselves to act out a page's life.
     */
    WebViewClient client() {
        return shadowWeb().getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowWeb().getWebChromeClient();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The status-bar tint: a view that SystemBarTintManager adds to the decor view. */
    static boolean decorHasTint(ViewGroup decor, int color) {
        // Looks only at direct children of the decor view. It is true when a visible child has a
        // ColorDrawable background whose ARGB int equals color exactly, alpha included.
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child.getBackground() instanceof ColorDrawable && child.getVisibility() == View.VISIBLE
                    && ((ColorDrawable) child.getBackground()).getColor() == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchOpensHomePageUnderTitleBar() {
        launch();
        assertEquals(HOME, shadowWeb().getLastLoadedUrl());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The resolved blue_main colour must show up as a visible tinted child of the decor.
        assertTrue(decorHasTint(decor, activity.getResources().getColor(R.color.blue_main)));

        // A page start on the home URL leaves the left button hidden; the next test clicks that
        // button to go back.
        client().onPageStarted(web, HOME, null);
        assertEquals(View.INVISIBLE, visibility(R.id.menu_left_bt));
        // Progress below 100 shows as waiting text with the percentage: 40 gives the 40% message,
        // and 100 removes the label (GONE).
        chrome().onProgressChanged(web, 40);
        assertEquals("正在加载40%，请稍后...", text(R.id.load_waiting_tv));
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, visibility(R.id.load_waiting_tv));
        // The title bar is expected to keep only the text before " - ", and to fall back to a
        // fixed name when the title is null.
        chrome().onReceivedTitle(web, "首页 - 商城网");
        assertEquals("首页", text(R.id.menu_title));
        chrome().onReceivedTitle(web, null);
        assertEquals("商城", text(R.id.menu_title));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void browseLoadsLinksInsideTheAppAndGoesBack() {
        setOnline(true);
        launch();
        // True means the WebView does not follow the link itself. The activity loads GOODS through
        // loadUrl, which the shadow records, and shows the left button away from the home page.
        assertTrue(client().shouldOverrideUrlLoading(web, GOODS));
        assertEquals(GOODS, shadowWeb().getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.menu_left_bt));

        // Two history entries give the shadow WebView a page to go back to before the left button
        // is clicked; the click must call goBack exactly once.
        shadowWeb().pushEntryToHistory(HOME);
        shadowWeb().pushEntryToHistory(GOODS);
        activity.findViewById(R.id.menu_left_bt).performClick();
        assertEquals(1, shadowWeb().getGoBackInvocations());

        // A link back to HOME hides the left button again; the return value is not checked here.
        client().shouldOverrideUrlLoading(web, HOME);
        assertEquals(View.INVISIBLE, visibility(R.id.menu_left_bt));
    }

    @Test
    public void offlineShowsTheErrorPanel() {
        setOnline(false);
        launch();
        // Offline, nothing is loaded at launch. The title shows the failure text, and the error
        // panel replaces the WebView, which is INVISIBLE rather than GONE.
        assertNull(shadowWeb().getLastLoadedUrl());
        assertEquals("访问失败", text(R.id.menu_title));
        assertEquals(View.VISIBLE, visibility(R.id.neterror_ll));
        assertEquals(View.INVISIBLE, web.getVisibility());

        // a link tapped offline
        client().shouldOverrideUrlLoading(web, GOODS);
        // The tapped link is not loaded either, so the last loaded URL stays null.
        assertNull(shadowWeb().getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.neterror_ll));

        // reload while offline
        activity.findViewById(R.id.reload_iv).performClick();
        // Reload while still offline loads nothing and tells the user with a toast instead.
        assertNull(shadowWeb().getLastLoadedUrl());
        assertEquals("网络仍不可用，请再确认您的网络状态！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkLossShowsErrorPanelAndReloadLoadsAgain() {
        setOnline(true);
        launch();
        // Makes GOODS the current page, so a later reload has a target.
        client().onPageStarted(web, GOODS, null);

        setOnline(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so the looper must be idled before
        // the error panel is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.neterror_ll));
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("访问失败", text(R.id.menu_title));

        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Loading about:blank first means the final GOODS can only come from the reload click, not
        // from anything the reconnect broadcast loaded.
        web.loadUrl("about:blank");
        activity.findViewById(R.id.reload_iv).performClick();
        assertEquals(GOODS, shadowWeb().getLastLoadedUrl());
    }

    PopupWindow openMenu() {
        activity.findViewById(R.id.menu_right_bt).performClick();
        // Gives the latest popup window Robolectric saw shown, which is the menu the click opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void menuOpensUnderTitleBarAndShareClosesIt() {
        launch();
        PopupWindow menu = openMenu();
        assertTrue(menu.isShowing());
        View items = menu.getContentView();
        assertEquals(View.VISIBLE, items.findViewById(R.id.clear_cache_ll).getVisibility());
        assertEquals(View.VISIBLE, items.findViewById(R.id.check_version_ll).getVisibility());
        // Tapping share is expected to dismiss the whole menu.
        items.findViewById(R.id.share_commision_ll).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void clearCacheAsksThenClearsAndReloads() throws Exception {
        setOnline(true);
        launch();
        client().onPageStarted(web, GOODS, null);
        // A real file in the app's cache dir, with its modification time set 60 s back. It must
        // survive a cancel and be gone after OK.
        File cached = new File(activity.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        cached.setLastModified(System.currentTimeMillis() - 60000);

        openMenu().getContentView().findViewById(R.id.clear_cache_ll).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.clear_dialog_cancel_button).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(cached.exists());
        assertFalse(shadowWeb().wasClearCacheCalled());

        // The OK click goes to the same confirm object captured before, so this second menu click
        // is expected to show that same dialog instance again.
        openMenu().getContentView().findViewById(R.id.clear_cache_ll).performClick();
        web.loadUrl("about:blank");
        confirm.findViewById(R.id.clear_dialog_ok_button).performClick();
        assertTrue(shadowWeb().wasClearCacheCalled());
        assertFalse(cached.exists());
        // After clearing, the current page, GOODS, is loaded again; about:blank just before makes
        // that visible.
        assertEquals(GOODS, shadowWeb().getLastLoadedUrl());
        assertFalse(confirm.isShowing());
    }

    /**
     * Builds a file-chooser callback that stores what it receives in received[0]. The outer array
     * lets the anonymous class hand a value back to the test.
     */
    ValueCallback<Uri[]> pick(Uri[][] received) {
        return new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };
    }

    @Test
    public void fileUploadHandsPickedFilesToThePage() {
        launch();
        // received starts non-null, as {Uri.EMPTY}, so a later null or new array proves the
        // callback was really called.
        Uri[][] received = { { Uri.EMPTY } };
        // True means the activity handles the chooser; it is expected to start an ACTION_CHOOSER
        // intent for a result.
        assertTrue(chrome().onShowFileChooser(web, pick(received), null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // receiveResult passes the result to the activity as an activity result; a single picked
        // file arrives as the intent's data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] { photo }, received[0]);
    }

    @Test
    public void fileUploadCancelledOrSeveralFiles() {
        launch();
        Uri[][] received = { { Uri.EMPTY } };
        chrome().onShowFileChooser(web, pick(received), null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick must still answer the callback, with null, which overwrites the
        // {Uri.EMPTY} start value.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");
        // Several files arrive as ClipData with two items and no data URI; both must reach the
        // page, in order.
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        chrome().onShowFileChooser(web, pick(received), null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[] { first, second }, received[0]);
    }

    @Test
    public void backKeyTwiceExits() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows a warning toast. A second press, right
        // after it here, finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按返回键退出应用！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
