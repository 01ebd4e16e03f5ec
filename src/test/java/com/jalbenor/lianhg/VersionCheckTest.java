/*
 * Runs MainActivity's version check and update download under Robolectric against a local
 * VersionServer, over real HTTP. Before each test, the package bytes are written to a temporary
 * folder and served on a free port; the app's settings are then pointed at that address and the
 * activity is started. The server is stopped after each test. A test publishes a release by
 * writing the properties file the server reads, walks the menu as a user does, and idles the main
 * looper until the dialogs that the background requests lead to appear. Downloads are checked
 * against package archive info and app signatures set on the shadow PackageManager.
 */
package com.jalbenor.lianhg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import server.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    /**
     * Served as app.apk; a finished download must equal these bytes exactly.
     */
    static final byte[] PACKAGE = "a new package".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("app.apk"), PACKAGE);
        // Port 0 lets the OS pick a free port, read back through getAddress. The settings are
        // written before the activity is built, so the address is already there when it starts.
        server = VersionServer.start(0, folder.getRoot());
        pointAt("http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void pointAt(String versionServer) {
        // commit() writes synchronously, so the address is stored before the next check begins.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("version_server", versionServer).commit();
    }

    void release(String versionCode, String file) throws Exception {
        // The server quotes every value, so a versionCode of "two" arrives as a string that is not
        // a number. A code of 2 gets an update offer and 1 does not, which places the installed
        // code at 1.
        Files.write(folder.getRoot().toPath().resolve("ZhongBangZhongChou.properties"),
                ("f_versionname=2.0\nf_versioncode=" + versionCode + "\nf_remark=修复若干问题\nf_file=" + file + "\n")
                        .getBytes(StandardCharsets.UTF_8));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 s and fails with "timed out" after that. Each round idles the main
        // looper, so callbacks posted from the HTTP thread get to run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Menu, then check version, as a user does; answers the dialog that shows. */
    Dialog checkVersion() throws InterruptedException {
        activity.findViewById(R.id.menu_right_bt).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.check_version_ll).performClick();
        // Any showing latest dialog ends this wait, so a dialog from an earlier step must be
        // closed first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Gives the text of the one-button prompt and checks that its button closes it.
     */
    String promptAfterCheck() throws InterruptedException {
        Dialog prompt = checkVersion();
        String info = text(prompt, R.id.prompt_dialog_info);
        prompt.findViewById(R.id.prompt_dialog_button).performClick();
        assertFalse(prompt.isShowing());
        return info;
    }

    @Test
    public void versionCheckOffersUpdateOrSaysLatest() throws Exception {
        release("2", "app.apk");
        Dialog update = checkVersion();
        // The update dialog lists the current version, the new version and the remark, separated
        // by \r\n.
        assertEquals("当前版本：1.0\r\n最新版本：2.0\r\n更新说明：修复若干问题", text(update, R.id.set_dialog_info));
        update.findViewById(R.id.set_dialog_cancel_button).performClick();
        assertFalse(update.isShowing());

        release("1", "app.apk");
        assertEquals("当前已是最新版本，无需更新！", promptAfterCheck());
    }

    @Test
    public void versionCheckFailures() throws Exception {
        // no such app on the server: ResultCode 1
        assertEquals("版本检测失败，请反馈客服处理！", promptAfterCheck());
        // not the JSON the code reads
        release("two", "app.apk");
        assertEquals("版本检测失败，请反馈客服处理！", promptAfterCheck());
        // a server that does not answer
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is bound to a free port and closed at once, so nothing listens there and
            // the request fails as a network error.
            pointAt("http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals("版本检测失败，请确保您的网络可用，如仍有问题请联系客服处理！", promptAfterCheck());
    }

    File downloaded() {
        // The path, on external storage, where the update is expected to be saved.
        return new File(Environment.getExternalStorageDirectory(), "ZhongBZhCh.apk");
    }

    void setArchive(String signature) {
        // Makes the package manager report, for the downloaded path, an archive with this app's
        // package name and a single signature. Without this call, the archive counts as
        // unreadable.
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] { new Signature(signature) };
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloaded().getPath(), archive);
    }

    /** Check version, then OK in the update dialog; answers the progress dialog once the download ends. */
    ProgressDialog downloadUpdate() throws InterruptedException {
        Dialog update = checkVersion();
        // The count of shown dialogs taken before OK marks the index of the dialog the click
        // opens. The wait then ends when that ProgressDialog closes or shows a failure message,
        // and the last idle runs anything posted after that.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        int before = shown.size();
        update.findViewById(R.id.set_dialog_ok_button).performClick();
        waitFor(() -> shown.size() > before && shown.get(before) instanceof ProgressDialog
                && (!shown.get(before).isShowing() || message(shown.get(before)).startsWith("下载失败")));
        shadowOf(Looper.getMainLooper()).idle();
        return (ProgressDialog) shown.get(before);
    }

    static String message(Dialog progress) {
        return ((ShadowProgressDialog) shadowOf(progress)).getMessage().toString();
    }

    @Test
    public void updateDownloadsCheckedPackageAndOpensInstaller() throws Exception {
        release("2", "app.apk");
        setArchive("0a0b0c");
        // The installed app is given the same 0a0b0c signature, so the archive check passes.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature("0a0b0c") };

        ProgressDialog progress = downloadUpdate();
        assertEquals(100, progress.getProgress());
        assertArrayEquals(PACKAGE, Files.readAllBytes(downloaded().toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(downloaded()), install.getData());
    }

    @Test
    public void updateRejectsForeignOrUnreadablePackageAndReportsFailedDownload() throws Exception {
        release("2", "app.apk");
        // Only the app's own signature is set, with no archive info, so the package check must
        // fail.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature("0a0b0c") };
        // an archive the package manager cannot read
        downloadUpdate();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("安装包校验失败，请反馈客服处理！", text(prompt, R.id.prompt_dialog_info));
        // A package that fails the check is deleted, and no installer is started.
        assertFalse(downloaded().exists());
        prompt.findViewById(R.id.prompt_dialog_button).performClick();

        // other signatures
        setArchive("0d0e0f");
        downloadUpdate();
        assertEquals("安装包校验失败，请反馈客服处理！", text(ShadowDialog.getLatestDialog(), R.id.prompt_dialog_info));
        assertFalse(downloaded().exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // the package is not on the server
        ShadowDialog.getLatestDialog().dismiss();
        release("2", "missing.apk");
        ProgressDialog progress = downloadUpdate();
        // The failure text carries the HTTP status and reason that the client reports for the
        // missing file.
        assertEquals("下载失败！失败信息：404 Not Found", message(progress));
    }
}
