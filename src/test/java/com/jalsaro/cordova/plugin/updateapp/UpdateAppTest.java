package com.jalsaro.cordova.plugin.updateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalsaro.app.yimiaojianguanjitong_biaozhunban.MainActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    private static final String PACKAGE = "com.jalsaro.app.yimiaojianguanjitong_biaozhunban";

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private PluginManager pluginManager;

    @Before
    public void launch() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        pluginManager = ((CordovaWebView) appView.get(activity)).getPluginManager();
    }

    /** Runs an action of the plugin that Cordova created for UpdateApp and gives back what it answered. */
    private PluginResult execute(String action, Object... args) throws Exception {
        PluginResult[] answer = new PluginResult[1];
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
        assertEquals(status.ordinal(), answer.getStatus());
    }

    @Test
    public void getVersionAnswersVersionNameCodeAndBuildType() throws Exception {
        PluginResult answer = execute("getVersion");

        assertAnswer(PluginResult.Status.OK, answer);
        assertEquals("v1.1.57,157,release", answer.getStrMessage());
    }

    @Test
    public void openUrlFileViewsTheUrlAndNeedsOne() throws Exception {
        assertAnswer(PluginResult.Status.OK, execute("openUrlFile", "https://example.org/manual.pdf"));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/manual.pdf", view.getDataString());

        assertAnswer(PluginResult.Status.ERROR, execute("openUrlFile"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void loadedPluginAllowsNavigationAndBridgeAccess() {
        String url = "https://example.org/";
        assertFalse(pluginManager.shouldAllowNavigation(url));
        assertFalse(pluginManager.shouldAllowBridgeAccess(url));

        pluginManager.getPlugin("UpdateApp");

        assertTrue(pluginManager.shouldAllowNavigation(url));
        assertTrue(pluginManager.shouldAllowBridgeAccess(url));
    }
}
