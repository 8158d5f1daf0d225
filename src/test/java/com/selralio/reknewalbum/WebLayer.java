package com.selralio.reknewalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.media.MediaStoreProvider;

/**
 * Launches MainActivity under Robolectric as Android launches it, and talks to its bridge as the
 * web layer does: a message to the "androidBridge" interface, and the page's answers read from the
 * JavaScript that the bridge evaluates. It plays Android's and the user's part where the app hands
 * over to them. robolectric.properties gives the shadows below to every test and to Start.
 */
final class WebLayer {
  final MainActivity activity;
  final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
  private final MessageHandler androidBridge;
  private int nextCallbackId;
  private ShadowActivity.PermissionsRequest answeredPermissions;
  private ShadowActivity.IntentSenderRequest answeredConsent;

  WebLayer() {
    final var webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    RecordingWebView.evaluated.clear();
    Geocoding.places.clear();
    showSystemBars();
    final var launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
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
    return await(() -> {
      final var found = replies(callbackId);
      return found.isEmpty() ? null : found.get(0);
    });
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

  /**
   * Creates and resumes the next activity of that type that MainActivity started for a result, as
   * Android does, or gives null; others started before it are passed over.
   */
  <T extends Activity> ActivityController<T> openStarted(Class<T> type) {
    for (var started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
      started = shadowOf(activity).getNextStartedActivityForResult()) {
      if (started.intent.getComponent() != null && type.getName().equals(started.intent.getComponent().getClassName())) {
        return Robolectric.buildActivity(type, started.intent).setup();
      }
    }
    return null;
  }

  /** Destroys an activity from openStarted and hands its result back to MainActivity. */
  void close(ActivityController<? extends Activity> started) {
    final var closed = shadowOf(started.get());
    started.pause().stop().destroy();
    shadowOf(activity).receiveResult(started.getIntent(), closed.getResultCode(), closed.getResultIntent());
    idle();
  }

  /** Answers the last permission request as the system does once the user grants the given ones. */
  void answerPermissions(String... granted) {
    final var request = await(this::pendingPermissions);
    answeredPermissions = request;
    shadowOf(activity.getApplication()).grantPermissions(granted);
    final var results = new int[request.requestedPermissions.length];
    for (var i = 0; i < results.length; i++) {
      results[i] = List.of(granted).contains(request.requestedPermissions[i])
        ? PackageManager.PERMISSION_GRANTED
        : PackageManager.PERMISSION_DENIED;
    }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** Answers the media store's last consent screen (trash or favourite) as the user and the system do. */
  void answerConsent(boolean approve) {
    final var request = await(this::pendingConsent);
    answeredConsent = request;
    request.send();
    final var consent = shadowOf(activity.getApplication()).getNextStartedActivity();
    if (approve) media.approve(consent);
    shadowOf(activity).callOnActivityResult(
      request.requestCode,
      approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
      null
    );
  }

  /** The permission request that is not answered yet, or null. */
  ShadowActivity.PermissionsRequest pendingPermissions() {
    final var request = shadowOf(activity).getLastRequestedPermission();
    return request == answeredPermissions ? null : request;
  }

  /** The consent screen that is open and not answered yet, or null. */
  ShadowActivity.IntentSenderRequest pendingConsent() {
    final var request = shadowOf(activity).getLastIntentSenderRequest();
    return request == answeredConsent ? null : request;
  }

  /** Waits, running the main looper, for the app to ask the system for something or to answer the page. */
  <T> T await(Supplier<T> pending) {
    for (var i = 0; i < 2_000; i++) {
      final var request = pending.get();
      if (request != null) return request;
      idle();
    }
    throw new AssertionError("nothing came from the app; the page had " + RecordingWebView.evaluated);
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

  /** The geocoding backend: the places that the run gives, found near the asked coordinates. */
  @Implements(Geocoder.class)
  public static class Geocoding {
    static final List<Address> places = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
      return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
      final var found = new ArrayList<Address>();
      for (final var place : places) {
        if (found.size() < maxResults
          && Math.abs(place.getLatitude() - latitude) < 0.01
          && Math.abs(place.getLongitude() - longitude) < 0.01) {
          found.add(place);
        }
      }
      return found;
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
