/*
 * Exposes a Capacitor plugin through which the web layer starts and stops a background connection
 * service and reports whether the UI is visible. start checks the notification permission on
 * Android 13 and later, asks for it through the "notifications" alias when missing, and continues
 * in afterPermission. Both paths end in startServiceImpl, which checks the parameters and hands
 * them to the service in an Intent. Successful calls resolve with ok set to true.
 */
package com.allatro.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "AllatroConnection",
    permissions = {
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications")
    }
)
public class AllatroConnectionPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // Android 13+ requiere permiso POST_NOTIFICATIONS antes de notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The pending call is handed to afterPermission by name once the user answers;
                // returning here keeps the service from starting before the result is known.
                requestPermissionForAlias("notifications", call, "afterPermission");
                return;
            }
        }
        startServiceImpl(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // The state is read again because the user may have refused, in which case the call is
        // rejected and no service starts.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            call.reject("notifications_denied");
            return;
        }
        startServiceImpl(call);
    }

    private void startServiceImpl(PluginCall call) {
        String token = call.getString("token");
        String receiverTag = call.getString("receiverTag");
        String wsUrl = call.getString("wsUrl");

        // wsUrl is optional and is only put in the Intent when present, while token and
        // receiverTag must both be non-null.
        if (token == null || receiverTag == null) {
            call.reject("token and receiverTag are required");
            return;
        }

        Intent intent = new Intent(getContext(), AllatroConnectionService.class);
        intent.putExtra(AllatroConnectionService.EXTRA_TOKEN, token);
        intent.putExtra(AllatroConnectionService.EXTRA_RECEIVER_TAG, receiverTag);
        if (wsUrl != null) intent.putExtra(AllatroConnectionService.EXTRA_WS_URL, wsUrl);

        // From Android 8 (API 26) a background start must use startForegroundService, after which
        // the service has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }

        JSObject out = new JSObject();
        out.put("ok", true);
        // Resolves as soon as the Intent is sent, not when the socket actually connects.
        call.resolve(out);
    }

    /**
     * Limpia las notificaciones de mensaje sin detener el servicio.
     */
    @PluginMethod
    public void clearMessages(PluginCall call) {
        AllatroConnectionService.clearMessageNotifications(getContext());
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /**
     * Indica al servicio en background qu\u00e9 estado est\u00e1 viviendo la UI
     * (visible u oculta). Cuando visible=true el servicio NO crea notificaciones
     * de mensajes y limpia el contador/badge.
     * Cuando visible=false vuelve a avisar.
     */
    @PluginMethod
    public void setForegroundState(PluginCall call) {
        // A missing "visible" defaults to false, and Boolean.TRUE.equals also maps a null result
        // to false.
        Boolean visible = call.getBoolean("visible", false);
        AllatroConnectionService.setForegroundState(getContext(), Boolean.TRUE.equals(visible));
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), AllatroConnectionService.class);
        getContext().stopService(intent);
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }
}
