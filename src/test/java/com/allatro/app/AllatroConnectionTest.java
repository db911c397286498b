/*
 * Robolectric tests of the AllatroConnection plugin and its foreground service, driven through
 * AppStart's static helpers: call posts bridge messages, and tick starts or stops the service and
 * advances the main looper clock. A MockWebServer plays the relay, and the relaySide listener
 * records each opened socket in sockets and each received text or close in frames, so tests can
 * check what the relay saw and in what order. Each test launches a fresh MainActivity in setUp,
 * and tearDown destroys any service still running.
 */
package com.allatro.app;

import static com.allatro.app.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllatroConnectionTest {
    /**
     * The exact first frame the app must send on each new connection; it is compared as a whole
     * string, so key order and spacing matter.
     */
    static final String SUBSCRIBE = "{\"type\":\"subscribe\",\"receiver_tag\":\"alice\"}";
    /**
     * A fragment of a successful bridge answer, matched with contains because the answer arrives
     * wrapped in the JavaScript the bridge evaluates.
     */
    static final String OK = "\"success\":true,\"data\":{\"ok\":true}";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final MockWebServer relay = new MockWebServer();
    final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
    /**
     * onClosing fires when the app's close frame arrives. Its code is recorded, and the listener
     * answers with 1000 so the close handshake completes on both sides.
     */
    final WebSocketListener relaySide = new WebSocketListener() {
        @Override public void onOpen(WebSocket ws, Response response) { sockets.add(ws); }
        @Override public void onMessage(WebSocket ws, String text) { frames.add(text); }
        @Override public void onClosing(WebSocket ws, int code, String reason) {
            frames.add("closed " + code);
            ws.close(1000, null);
        }
    };
    String url;

    @Before
    public void setUp() throws Exception {
        relay.start();
        // Turns the server's http URL into a ws one, keeping host, port and the /ws path.
        url = relay.url("/ws").toString().replace("http", "ws");
        launch();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        relay.shutdown();
    }

    /**
     * Enqueues one upgrade response per attempt so the next connection is answered as a WebSocket.
     * Returns the bridge answer, or null when the plugin asks for a permission first.
     */
    String start(String token) throws Exception {
        relay.enqueue(new MockResponse().withWebSocketUpgrade(relaySide));
        return call("start", "{\"token\":\"" + token + "\",\"receiverTag\":\"alice\",\"wsUrl\":\"" + url + "\"}");
    }

    /** Starts with token t1 and the permission held: the relay gets the connection and its subscribe. */
    void connect() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(start("t1").contains(OK));
        // The token travels as a query parameter on the WebSocket path.
        assertEquals("/ws?token=t1", relay.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(SUBSCRIBE, frames.poll(5, TimeUnit.SECONDS));
    }

    /** Connects with the UI hidden and the count at 0, whatever an earlier test left in the service's statics. */
    void connectWithNoMessages() throws Exception {
        connect();
        call("setForegroundState", "{\"visible\":false}");
        call("clearMessages", null);
    }

    /** The message notification and the last badge. */
    String shown() {
        // The text, count and channel of the message notification, plus the text of the last badge
        // broadcast. For example "Tienes 2 mensajes nuevos 2 allatro_msg, badge 2", or "none,
        // badge " after clearing.
        Notification n = shadowOf(nm).getNotification(2001);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.number + " " + n.getChannelId())
            + ", badge " + (sent.isEmpty() ? null : sent.get(sent.size() - 1).getStringExtra("android.intent.extra.update_application_message_text"));
    }

    void send(String payload, String expected) {
        sockets.peek().send(payload);
        // Ticks the looper 10 ms at a time until the expected state shows or 5 s of wall time
        // pass. On failure it reports the last state seen.
        for (long end = System.currentTimeMillis() + 5000; !expected.equals(shown()); tick(10)) {
            assertTrue(shown(), System.currentTimeMillis() < end);
        }
    }

    /** The relay closes the current socket; waits for the reconnect to be scheduled and checks that it is 5 s away. */
    void relayCloses() throws Exception {
        // poll removes the socket, so later peek and poll calls reach the socket of the reconnect.
        sockets.poll().close(1001, "relay restarting");
        assertEquals("closed 1000", frames.poll(5, TimeUnit.SECONDS));
        reconnectsIn5s();
    }

    /** Waits for the reconnect to be scheduled and checks that it is 5 s away. */
    void reconnectsIn5s() {
        // tick(0) handles service intents and runs due tasks without moving the clock. A zero
        // next-task time means nothing is scheduled yet.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); tick(0)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The next task's time minus the current uptime is the delay; 5000 means the reconnect
        // waits exactly 5 s.
        assertEquals(5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    @Test
    public void startsWithThePluginRegisteredAndAnswersTheWebApp() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("AllatroConnection"));
        assertTrue(call("setForegroundState", "{\"visible\":false}").contains(OK));
    }

    @Test
    public void startAsksForNotificationsAndNeedsTokenAndReceiverTag() throws Exception {
        // Without the permission, start only asks for it; the denial then comes back as the answer
        // to that same call.
        assertNull(start("t1"));
        assertTrue(permit(false).contains("\"error\":{\"message\":\"notifications_denied\"}"));
        // The permission is still not held, so it is asked again; once it is granted, the missing
        // receiverTag is reported.
        assertNull(call("start", "{\"token\":\"t1\"}"));
        assertTrue(permit(true).contains("\"error\":{\"message\":\"token and receiverTag are required\"}"));
        assertTrue(call("start", "{\"receiverTag\":\"alice\"}").contains("token and receiverTag are required"));
        assertNull(service);
        connect();
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void serviceConnectsSubscribesAndReconnects() throws Exception {
        connect();
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("allatro_fg").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("allatro_msg").getImportance());
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Conexion activa allatro_fg", fg.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + fg.getChannelId());
        assertTrue((fg.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(fg.contentIntent).getSavedIntent().getComponent().getClassName());

        // Repeats start with the same token while connected and without enqueuing a response. The
        // count of 2 below shows it opened no new connection.
        call("start", "{\"token\":\"t1\",\"receiverTag\":\"alice\",\"wsUrl\":\"" + url + "\"}");
        start("t2");
        assertEquals("/ws?token=t2", relay.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(2, relay.getRequestCount());
        // The old socket's close and the new subscribe can arrive in either order, so they are
        // compared as a set.
        assertEquals(Set.of("closed 1000", SUBSCRIBE), Set.of(frames.poll(5, TimeUnit.SECONDS), frames.poll(5, TimeUnit.SECONDS)));

        // Drops the t1 socket so relayCloses closes the t2 one.
        sockets.poll();
        relayCloses();
        // A refused upgrade (503) must also lead to a reconnect scheduled 5 s later.
        relay.enqueue(new MockResponse().setResponseCode(503).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        tick(5000);
        assertEquals("/ws?token=t2", relay.takeRequest(5, TimeUnit.SECONDS).getPath());
        relay.enqueue(new MockResponse().withWebSocketUpgrade(relaySide));
        reconnectsIn5s();
        tick(5000);
        assertEquals("/ws?token=t2", relay.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(SUBSCRIBE, frames.poll(5, TimeUnit.SECONDS));

        relayCloses();
        start("t3"); // within the 5 s: one connection with the new token, no second one when the wait ends
        assertEquals("/ws?token=t3", relay.takeRequest(5, TimeUnit.SECONDS).getPath());
        tick(5000);
        assertNull(relay.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopClosesTheConnectionForGood() throws Exception {
        connect();
        assertTrue(call("stop", null).contains(OK));
        assertNull(service);
        assertEquals("closed 1000", frames.poll(5, TimeUnit.SECONDS));
        // 10 s covers the 5 s reconnect delay twice, so any pending reconnect would have run.
        tick(10000);
        assertNull(relay.takeRequest(500, TimeUnit.MILLISECONDS));

        connect();
        // The first connection's socket was already closed by stop.
        sockets.poll();
        relayCloses();
        call("stop", null); // within the 5 s: the wait ends with no connection
        tick(10000);
        assertNull(relay.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messagesAreCountedInOneNotificationAndBadge() throws Exception {
        connectWithNoMessages();
        send("{\"type\":\"message\",\"id\":1}", "Tienes 1 mensaje nuevo 1 allatro_msg, badge 1");
        // A frame of another type and text that is not JSON must leave the count unchanged; the
        // next expected count of 2 proves it.
        sockets.peek().send("{\"type\":\"typing\"}");
        sockets.peek().send("not json");
        send("{\"type\":\"message\",\"id\":2}", "Tienes 2 mensajes nuevos 2 allatro_msg, badge 2");
        // Two notifications: the foreground one (1001) and the message one (2001).
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void clearMessagesResetsTheCountAndKeepsTheService() throws Exception {
        connectWithNoMessages();
        send("{\"type\":\"message\"}", "Tienes 1 mensaje nuevo 1 allatro_msg, badge 1");
        assertTrue(call("clearMessages", null).contains(OK));
        // Clearing cancels the message notification and sends a badge with empty text.
        assertEquals("none, badge ", shown());
        send("{\"type\":\"message\"}", "Tienes 1 mensaje nuevo 1 allatro_msg, badge 1");
    }

    @Test
    public void visibleUiGetsNoMessageNotifications() throws Exception {
        connectWithNoMessages();
        send("{\"type\":\"message\"}", "Tienes 1 mensaje nuevo 1 allatro_msg, badge 1");
        assertTrue(call("setForegroundState", "{\"visible\":true}").contains(OK));
        assertEquals("none, badge ", shown());
        sockets.peek().send("{\"type\":\"message\"}");
        // There is no change to wait for here, so a fixed pause gives the message time to arrive
        // before checking that nothing is shown.
        Thread.sleep(500);
        assertEquals("none, badge ", shown());
        // Options without visible count as hidden, so message notifications resume.
        call("setForegroundState", "{}");
        send("{\"type\":\"message\"}", "Tienes 1 mensaje nuevo 1 allatro_msg, badge 1");
    }
}
