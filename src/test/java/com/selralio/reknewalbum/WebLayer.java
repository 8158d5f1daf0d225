package com.selralio.reknewalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Launches MainActivity under Robolectric as Android launches it, and talks to its bridge as the
 * web layer does: a message to the "androidBridge" interface, and the page's answers read from the
 * JavaScript that the bridge evaluates. Tests and Start use it with @Config(shadows = {...SHADOWS}).
 */
final class WebLayer {
  static final Class<?>[] SHADOWS = { RecordingWebView.class, NoServiceWorkers.class };

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final MessageHandler androidBridge;
  private int nextCallbackId;

  WebLayer() {
    final var webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    RecordingWebView.evaluated.clear();
    showSystemBars();
    final var launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
      .getJavascriptInterface("androidBridge");
  }

  /** A phone's status bar (24 dp) and three-button navigation bar (48 dp), which Robolectric leaves out. */
  private static void showSystemBars() {
    final var systemUi = "org.robolectric.shadows.SystemUi";
    final var statusBar = ReflectionHelpers.loadClass(WebLayer.class.getClassLoader(), systemUi + "$StatusBarBehavior");
    final var navigationBar = ReflectionHelpers.loadClass(WebLayer.class.getClassLoader(), systemUi + "$NavigationBarBehavior");
    final var ui = ReflectionHelpers.loadClass(WebLayer.class.getClassLoader(), systemUi);
    ReflectionHelpers.callInstanceMethod(
      ReflectionHelpers.callStaticMethod(ui, "systemUiForDefaultDisplay"),
      "setBehavior",
      ClassParameter.from(statusBar, ReflectionHelpers.getStaticField(ui, "STANDARD_STATUS_BAR")),
      ClassParameter.from(navigationBar, ReflectionHelpers.getStaticField(ui, "THREE_BUTTON_NAVIGATION"))
    );
  }

  /** Posts a call as the web layer does and gives back its callbackId without waiting. */
  String send(String pluginId, String methodName, String options) {
    final var callbackId = String.valueOf(++nextCallbackId);
    androidBridge.postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}"
    );
    return callbackId;
  }

  /** Posts a call and waits for what the page gets back: {success, data} or {success, error}. */
  JSONObject call(String pluginId, String methodName, String options) {
    return reply(send(pluginId, methodName, options));
  }

  /** Waits, running the main looper, for the page's answer to the given call. */
  JSONObject reply(String callbackId) {
    final var deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      final var found = replies(callbackId);
      if (!found.isEmpty()) return found.get(0);
      idle();
    }
    throw new AssertionError("no answer to call " + callbackId + " in " + RecordingWebView.evaluated);
  }

  /** Every answer that the page has had for the given callbackId, oldest first. */
  List<JSONObject> replies(String callbackId) {
    final var found = new ArrayList<JSONObject>();
    for (final var script : scripts("window.Capacitor.fromNative(")) {
      final var message = json(script.substring(script.indexOf('(') + 1, script.length() - 1));
      if (callbackId.equals(message.optString("callbackId"))) found.add(message);
    }
    return found;
  }

  /** The data of each window event of that name that the page has had, oldest first. */
  List<JSONObject> windowEvents(String eventName) {
    final var found = new ArrayList<JSONObject>();
    for (final var script : scripts("window.Capacitor.triggerEvent(\"" + eventName + "\", \"window\", ")) {
      found.add(json(script.substring(script.indexOf(", \"window\", ") + 12, script.length() - 1)));
    }
    return found;
  }

  /** Runs what the main looper holds now, and gives the plug-ins' thread a moment. */
  void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static List<String> scripts(String prefix) {
    final var found = new ArrayList<String>();
    synchronized (RecordingWebView.evaluated) {
      for (final var script : RecordingWebView.evaluated) {
        if (script.startsWith(prefix)) found.add(script);
      }
    }
    return found;
  }

  private static JSONObject json(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      throw new AssertionError(text, e);
    }
  }

  /** Keeps every script that the bridge evaluates, where ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> evaluated = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (evaluated) {
        evaluated.add(script);
      }
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric has no service worker controller; the bridge only hands it a client. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
