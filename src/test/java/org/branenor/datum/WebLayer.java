package org.branenor.datum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android's launcher does, then calls its plugins as the web layer does. */
final class WebLayer {

  final ActivityController<? extends Activity> controller;
  final BridgeActivity activity;
  final Bridge bridge;
  final WebView webView;
  private int callbackId;

  WebLayer() throws Exception {
    // The bridge refuses to start without a WebView package on the device.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);

    // The launcher starts whatever the manifest's MAIN/LAUNCHER entry names.
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcherActivity =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    controller = Robolectric.buildActivity(launcherActivity, launch).setup();
    activity = (BridgeActivity) controller.get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
  }

  /** Posts a plugin call to the bridge and returns its callback id. */
  String post(String pluginId, String methodName, String options) throws Exception {
    String id = String.valueOf(++callbackId);
    JSONObject message = new JSONObject()
        .put("callbackId", id)
        .put("pluginId", pluginId)
        .put("methodName", methodName)
        .put("options", new JSONObject(options));
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage(message.toString());
    settle();
    return id;
  }

  /** Calls a plugin method and returns what the bridge sent back to the page. */
  JSONObject call(String pluginId, String methodName, String options) throws Exception {
    String id = post(pluginId, methodName, options);
    JSONObject answer = lastAnswer();
    if (answer == null || !id.equals(answer.getString("callbackId"))) {
      throw new AssertionError("no answer to " + methodName + ": " + answer);
    }
    return answer;
  }

  /** Lets the plugin thread, then the main thread, finish what they were handed. */
  void settle() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Forgets what was last sent to the page, so that lastAnswer shows whether anything follows. */
  void forget() {
    webView.evaluateJavascript("", null);
  }

  /** The last answer the bridge sent to the page, window.Capacitor.fromNative({...}), or null. */
  JSONObject lastAnswer() throws Exception {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }
}
