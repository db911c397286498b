package com.allatro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Foreground Service que mantiene vivo el WebSocket del servidor de mensajes.
 * Independiente del lifecycle de WebView.
 *
 *   - Canal 1 (allatro_fg, importancia LOW): notificaci\u00f3n persistente "Conexion activa".
 *   - Canal 2 (allatro_msg, importancia HIGH): notificaci\u00f3n de mensajes nuevos con
 *     sonido + luz + vibraci\u00f3n, siempre con el mismo id.
 *
 * Iniciado por AllatroConnectionPlugin.start(...) desde el WebView.
 * Se detiene con AllatroConnectionPlugin.stop().
 */
public class AllatroConnectionService extends Service {
    private static final String TAG = "AllatroConn";
    private static final String CHANNEL_FG  = "allatro_fg";
    private static final String CHANNEL_MSG = "allatro_msg";
    private static final int FG_NOTIF_ID = 1001;

    // ID FIJO para las notificaciones de mensajes \u2192 cada nueva notificaci\u00f3n
    // REEMPLAZA a la anterior en la bandeja (1 entrada que se actualiza
    // con el contador de pendientes), y el contador del launcher icon refleja
    // el mismo n\u00famero.
    private static final int MSG_NOTIF_ID = 2001;

    // Contador de mensajes no le\u00eddos acumulado mientras la notificaci\u00f3n no se cierre.
    // Se resetea a 0 en clearMessageNotifications() y en setForegroundState(true).
    private static int unreadCount = 0;

    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_RECEIVER_TAG = "receiver_tag";
    public static final String EXTRA_WS_URL = "ws_url";

    // Cuando la UI est\u00e1 visible (foreground), el WS sigue vivo en background pero
    // NO debe crear notificaciones de mensajes.
    //
    // El plugin propaga el estado con setForegroundState(visible). Empezamos en false
    // (asumimos app cerrada/background hasta que se diga lo contrario).
    private static boolean appInForeground = false;

    private WebSocket socket;
    private OkHttpClient http;
    private boolean stopping = false;
    private String token;
    private String receiverTag;
    private String wsUrl;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String newToken = intent != null ? intent.getStringExtra(EXTRA_TOKEN) : token;
        String newTag = intent != null ? intent.getStringExtra(EXTRA_RECEIVER_TAG) : receiverTag;
        String newWsUrl = intent != null ? intent.getStringExtra(EXTRA_WS_URL) : wsUrl;
        if (newWsUrl == null) newWsUrl = "wss://relay.example/ws";

        // \u00bfLlegaron los mismos params? Si s\u00ed lo mantenemos. Si difieren, reconectar.
        boolean sameParams = newToken != null && newToken.equals(token)
                          && newTag != null   && newTag.equals(receiverTag)
                          && newWsUrl.equals(wsUrl);

        ensureChannels();
        startForeground(FG_NOTIF_ID, buildPersistentNotification());

        if (sameParams && socket != null) {
            // Nada que cambiar: el servicio sigue conectado.
            return START_REDELIVER_INTENT;
        }

        // Params cambiaron (ej. cerr\u00f3 sesi\u00f3n, otro usuario, etc.) -> reconectar.
        if (socket != null) {
            try { socket.close(1000, "params changed"); } catch (Exception ignored) {}
            socket = null;
        }
        token = newToken; receiverTag = newTag; wsUrl = newWsUrl;
        if (token != null && receiverTag != null) connect();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopping = true;
        if (socket != null) {
            try { socket.close(1000, "service stopping"); } catch (Exception ignored) {}
            socket = null;
        }
        super.onDestroy();
    }

    // ===== Notification channels =====

    private void ensureChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL_FG) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_FG, "Conexion activa", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Sirve para mantener Allatro recibiendo mensajes en background.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_MSG) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_MSG, "Mensajes nuevos", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Te avisa cuando recibes un mensaje en Allatro.");
            ch.enableLights(true);  // Para el LED del tel\u00e9fono
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildPersistentNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_FG)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Allatro")
            .setContentText("Conexion activa")
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build();
    }

    // ===== WebSocket =====

    private void connect() {
        if (http == null) {
            http = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        }
        String url = wsUrl + "?token=" + token;
        Request req = new Request.Builder().url(url).build();
        socket = http.newWebSocket(req, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                Log.i(TAG, "WS open, subscribing to " + safe(receiverTag));
                JSONObject sub = new JSONObject();
                try {
                    sub.put("type", "subscribe");
                    sub.put("receiver_tag", receiverTag);
                    ws.send(sub.toString());
                } catch (Exception e) {
                    Log.w(TAG, "subscribe send failed: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject ev = new JSONObject(text);
                    String type = ev.optString("type");
                    if (!"message".equals(type)) return;
                    // Solo disparamos la notif de sistema cuando la app est\u00e1
                    // en background.
                    if (appInForeground) return;

                    // Acumular contador y mostrar/actualizar la notificaci\u00f3n. Cada
                    // mensaje REEMPLAZA la anterior en la bandeja (mismo MSG_NOTIF_ID),
                    // pero el n\u00famero de mensajes pendientes (unreadCount) va al alza y
                    // se refleja tanto en la notif como en el badge del launcher icon
                    // (via setNumber + updateLauncherBadge en showMessageNotification).
                    synchronized (AllatroConnectionService.class) {
                        unreadCount++;
                        showMessageNotification();
                    }
                } catch (Exception e) {
                    // Ignorar payloads malformados
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable err, Response response) {
                Log.w(TAG, "WS fail: " + err.getMessage());
                // Un socket ya reemplazado no debe tocar la conexion actual
                if (socket != ws) return;
                socket = null;
                if (!stopping) {
                    new Handler(getMainLooper()).postDelayed(() -> { if (!stopping && socket == null) connect(); }, 5000);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // OkHttp solo llama a onClosed cuando respondemos al cierre del servidor
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.i(TAG, "WS closed " + code + " " + reason);
                // Un socket ya reemplazado no debe tocar la conexion actual
                if (socket != ws) return;
                socket = null;
                if (!stopping) {
                    new Handler(getMainLooper()).postDelayed(() -> { if (!stopping && socket == null) connect(); }, 5000);
                }
            }
        });
    }

    private void showMessageNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Siempre mostramos el TOTAL de pendientes en la notif.
        String body = unreadCount == 1
                ? "Tienes 1 mensaje nuevo"
                : ("Tienes " + unreadCount + " mensajes nuevos");

        Notification notif = new NotificationCompat.Builder(this, CHANNEL_MSG)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Allatro")
            .setContentText(body)
            .setNumber(unreadCount)            // Contador en el icono del launcher
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // MSG_NOTIF_ID fijo -> la nueva REEMPLAZA a la anterior, el contador se
        // actualiza en vez de apilar entradas duplicadas.
        nm.notify(MSG_NOTIF_ID, notif);

        // Badge expl\u00edcito por broadcast, adem\u00e1s de setNumber().
        updateLauncherBadge(this, unreadCount);
    }

    /**
     * Cancela la notificaci\u00f3n de mensajes Y resetea el contador a 0
     * (para que la pr\u00f3xima notif empiece de nuevo, no acumule el total anterior).
     */
    public static synchronized void clearMessageNotifications(Context ctx) {
        unreadCount = 0;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(MSG_NOTIF_ID);
        updateLauncherBadge(ctx, 0);
    }

    /**
     * El WebView (UI) nos avisa si la app est\u00e1 visible o no. Se llama desde el
     * plugin v\u00eda setForegroundState(boolean). Si la UI est\u00e1 visible, tambi\u00e9n
     * reseteamos el badge y la notif (igual que clearMessageNotifications).
     */
    public static synchronized void setForegroundState(Context ctx, boolean visible) {
        appInForeground = visible;
        if (visible) {
            unreadCount = 0;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(MSG_NOTIF_ID);
            updateLauncherBadge(ctx, 0);
        }
    }

    /**
     * Best-effort badge del launcher mediante el broadcast
     * APPLICATION_MESSAGE_UPDATE; un count de 0 lo borra.
     */
    public static void updateLauncherBadge(Context ctx, int count) {
        try {
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            intent.putExtra("android.intent.extra.update_application_component_name",
                    ctx.getPackageName() + "/com.allatro.app.MainActivity");
            intent.putExtra("android.intent.extra.update_application_message_text",
                    count > 0 ? String.valueOf(count) : "");
            ctx.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "updateLauncherBadge failed: " + e.getMessage());
        }
    }

    private static String safe(String s) { return s == null ? "null" : (s.length() > 12 ? s.substring(0, 8) + "..." : s); }
}
