/*
 * Runs the UpdateApp Cordova plugin inside a Robolectric-built MainActivity and checks each
 * action's answer and side effects: started intents, dialogs, toasts, permission requests and the
 * downloaded file. launch takes the PluginManager from CordovaActivity's appView field. execute
 * calls the plugin with a JSONArray of arguments and catches the single PluginResult through an
 * anonymous CallbackContext. Download tests serve bytes from a loopback HttpServer and use await
 * to pump the main looper while the download thread works. Storage paths are steered by setting
 * the all-files-access app op or by faking SDK_INT as 29.
 */
package com.jalsaro.cordova.plugin.updateapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.jalsaro.app.yimiaojianguanjitong_biaozhunban.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    private static final String PACKAGE = "com.jalsaro.app.yimiaojianguanjitong_biaozhunban";

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private PluginManager pluginManager;

    @Before
    public void launch() throws Exception {
        // Registers an external storage dir so the activity has an external cache dir where
        // update.apk can be written and read back.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup drives the activity through create, start and resume, so Cordova has built its web
        // view and plugin manager by the time get returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        // appView cannot be reached from this package, so it is read through reflection.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        pluginManager = ((CordovaWebView) appView.get(activity)).getPluginManager();
    }

    /** Runs an action of the plugin that Cordova created for UpdateApp and gives back what it answered. */
    private PluginResult execute(String action, Object... args) throws Exception {
        // Uses a one-element array because the anonymous callback cannot assign a local; if the
        // plugin never calls sendPluginResult, the method returns null.
        PluginResult[] answer = new PluginResult[1];
        // Each vararg becomes one JSONArray element, so execute("update") passes an empty array
        // and execute("update", "") passes one empty string.
        pluginManager.getPlugin("UpdateApp").execute(action, new JSONArray(Arrays.asList(args)),
                new CallbackContext("UpdateApp", null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answer[0] = result;
                    }
                });
        return answer[0];
    }

    private static void assertAnswer(PluginResult.Status status, PluginResult answer) {
        // getStatus returns an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), answer.getStatus());
    }

    /** Runs the main looper until the download thread has done what the test waits for. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 rounds of 50 ms, about ten seconds, then gives up silently and leaves
        // the following asserts to report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Work posted to the main thread, such as dialog dismissal, toasts or starting the
            // installer, runs only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle flushes anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setAllFilesAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // The MANAGE_EXTERNAL_STORAGE app op for this uid and package decides whether the plugin
        // sees all-files access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, PACKAGE, mode);
    }

    @Test
    public void getVersionAnswersVersionNameCodeAndBuildType() throws Exception {
        PluginResult answer = execute("getVersion");

        assertAnswer(PluginResult.Status.OK, answer);
        // The expected answer joins version name, version code and build type with commas.
        assertEquals("v1.1.57,157,release", answer.getStrMessage());
    }

    @Test
    public void openUrlFileViewsTheUrlAndNeedsOne() throws Exception {
        assertAnswer(PluginResult.Status.OK, execute("openUrlFile", "https://example.org/manual.pdf"));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/manual.pdf", view.getDataString());

        // With no URL argument, the action fails and starts no activity.
        assertAnswer(PluginResult.Status.ERROR, execute("openUrlFile"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void loadedPluginAllowsNavigationAndBridgeAccess() {
        String url = "https://example.org/";
        // Before UpdateApp is loaded, nothing allows the URL; getPlugin loading it is what makes
        // both checks pass.
        assertFalse(pluginManager.shouldAllowNavigation(url));
        assertFalse(pluginManager.shouldAllowBridgeAccess(url));

        pluginManager.getPlugin("UpdateApp");

        assertTrue(pluginManager.shouldAllowNavigation(url));
        assertTrue(pluginManager.shouldAllowBridgeAccess(url));
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // Random bytes from a fixed seed give identical content on every run, which is compared
        // against the saved file.
        byte[] apk = new byte[5000];
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
            // OK comes back at once while the download carries on off the main thread, so await
            // waits until an installer intent is queued.
            assertAnswer(PluginResult.Status.OK, execute("update", url));
            await(() -> shadowActivity.peekNextStartedActivity() != null);
        } finally {
            server.stop(0);
        }

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载中...", shadowOf(dialog).getMessage().toString());
        // The progress dialog has been dismissed by the time the installer starts.
        assertFalse(dialog.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalCacheDir(), "update.apk").toPath()));
        Intent install = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content URI combines the package name, the FileProvider authority suffix and the
        // update path, so the installer reads the cached file without a raw file path.
        assertEquals("content://" + PACKAGE + ".com_jalsaro_cordova_plugin_updateapp_FileProvider/update/update.apk",
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly these two flags are expected: a new task, and read access to the provider URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void updateNeedsANonEmptyUrl() throws Exception {
        PluginResult empty = execute("update", "");
        assertAnswer(PluginResult.Status.ERROR, empty);
        assertTrue(empty.getStrMessage().contains("0长字符串"));
        assertAnswer(PluginResult.Status.ERROR, execute("update"));

        // Neither the empty nor the missing URL shows a dialog or creates update.apk.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(activity.getExternalCacheDir(), "update.apk").exists());
    }

    @Test
    public void updateFromARefusedPortToastsTheFailure() throws Exception {
        int port;
        // Binding to port 0 and closing again yields a loopback port that is very likely unused,
        // so the download's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }

        assertAnswer(PluginResult.Status.OK, execute("update", "http://127.0.0.1:" + port + "/app.apk"));
        // String.valueOf turns a null text, before any toast has appeared, into a string so
        // startsWith cannot throw.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("安装新版本app失败！"));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("安装新版本app失败！错误信息"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void updateOpensAllFilesAccessSettingsAndReportsTheirResult() throws Exception {
        // While the app op is errored, update opens the all-files-access settings screen for this
        // package instead of downloading.
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        execute("update", "");
        Intent settings = shadowActivity.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        // Delivering the settings result with access still errored makes the plugin toast that the
        // permission was not obtained.
        shadowActivity.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("存储权限获取失败2", ShadowToast.getTextOfLatestToast());

        execute("update", "");
        settings = shadowActivity.getNextStartedActivity();
        // Access is granted before the result arrives, so the same handling now toasts success.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowActivity.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("存储权限获取成功2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateWithAllFilesAccessOpensNoSettings() throws Exception {
        // With the app op left unchanged, the plugin finds access already present, only toasts,
        // and starts no activity.
        execute("update", "");

        assertEquals("本身就具有权限，无须获取", ShadowToast.getTextOfLatestToast());
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void updateOnAndroid10RequestsTheLackingStoragePermissions() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Faking SDK 29 sends update down the runtime storage-permission path; finally restores
        // the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            execute("update", "");
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // 999 is the request code used by PermissionManager.
            assertEquals(999, request.requestCode);

            shadowOf(activity.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Relaunching builds a new activity whose shadow has no recorded requests, so a null
            // last request proves that, with both permissions granted, nothing is asked for.
            launch();
            execute("update", "");
            assertNull(shadowActivity.getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
