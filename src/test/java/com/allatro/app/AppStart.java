package com.allatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs the app under Robolectric and plays the parts of the Android system, the web app
 * and the user. Reads lines "METHOD [JSON options]" (and "grant"/"deny" when asked for a permission)
 * from standard input and prints what the app answers and notifies. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static MainActivity activity;
    static ServiceController<AllatroConnectionService> service;
    static PermissionsRequest asked;
    static int callbacks, startIds;

    /** The system launches MainActivity, with a WebView installed for the bridge to check. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        service = null;
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the web app's bridge does; returns what the bridge sends back, or null once a permission is asked. */
    static String call(String method, String options) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AllatroConnection\",\"methodName\":\""
                + method + "\",\"options\":" + (options == null ? "{}" : options) + "}");
        CountDownLatch called = new CountDownLatch(1); // the plugin's thread has run the call
        activity.getBridge().execute(called::countDown);
        called.await();
        return answer(id);
    }

    /** Runs the system until the bridge answers callback id, or a permission is asked. */
    static String answer(String id) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            tick(10);
            String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                return null;
            }
        }
        throw new AssertionError("no answer to callback " + id);
    }

    /** The user's answer to the last permission request. */
    static String permit(boolean grant) {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, data));
        return answer(String.valueOf(callbacks));
    }

    /** One step of the system: starts or stops the service as asked, runs the main looper for ms of its clock. */
    static void tick(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AllatroConnectionService.class, i).create();
            service.withIntent(i).startCommand(0, ++startIds);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            lines.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        launch();
        System.out.println("MainActivity started; plugin AllatroConnection: " + (activity.getBridge().getPlugin("AllatroConnection") != null));
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, Notification> shown = new HashMap<>();
        int badges = 0;
        boolean askedUser = false;
        for (String line; !"\u0004".equals(line = lines.poll(100, TimeUnit.MILLISECONDS)); ) {
            if (line != null && !line.isBlank()) {
                String[] words = line.trim().split("\\s+", 2);
                try {
                    String result = askedUser ? permit(words[0].equals("grant"))
                        : call(words[0], words.length > 1 ? words[1] : null);
                    askedUser = result == null;
                    System.out.println(askedUser ? "permission asked: " + String.join(",", asked.requestedPermissions) + " (grant|deny)" : result);
                } catch (AssertionError e) {
                    System.out.println(e.getMessage());
                }
            }
            tick(100);
            Map<Integer, Notification> now = new HashMap<>();
            for (android.service.notification.StatusBarNotification s : shadowOf(nm).getActiveNotifications()) now.put(s.getId(), s.getNotification());
            for (Map.Entry<Integer, Notification> e : now.entrySet()) {
                Notification n = e.getValue();
                if (shown.get(e.getKey()) != n) System.out.println("notification " + e.getKey() + " " + n.getChannelId()
                    + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" number=" + n.number);
            }
            for (Integer id : shown.keySet()) if (!now.containsKey(id)) System.out.println("notification " + id + " cancelled");
            shown = now;
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (; badges < sent.size(); badges++) if ("android.intent.action.APPLICATION_MESSAGE_UPDATE".equals(sent.get(badges).getAction()))
                System.out.println("badge \"" + sent.get(badges).getStringExtra("android.intent.extra.update_application_message_text") + "\"");
        }
        if (service != null) service.destroy();
    }
}
