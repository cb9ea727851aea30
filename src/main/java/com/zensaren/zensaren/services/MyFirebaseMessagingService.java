/*
 * Receives Firebase Cloud Messaging callbacks: a message with a notification part is shown as a
 * system notification, and a refreshed token is passed on to MainActivity.saveToken. For a
 * notification, the click action of the message becomes the action of the Intent that a tap
 * launches, and the title and body fill the notification. Every notification is posted with the
 * same ID, so a new one replaces the one before.
 */
package com.zensaren.zensaren.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.ui.activites.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    //METODO ENCARGADO DE INICIAR CUANDO SE RECIBA UNA NOTIFICACION (SEA FOREGROUND O BACKGROUND)
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }
        //Si hay mensajes de Notificacion.
        if (remoteMessage.getNotification() != null) {
            // The body goes through String.valueOf, so a message with no body shows the text
            // "null"; title and click action are passed as they are.
            sendNotification(remoteMessage.getNotification().getTitle(), String.valueOf(remoteMessage.getNotification().getBody()), remoteMessage.getNotification().getClickAction());
        }
    }



    //Invocado cuando se genera un nuevo token.
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        // Same request as the token fetch at start; the token is stored once the server answers.
        MainActivity.saveToken(new SettingsManager(this), token);
    }

    /**
     * Crea y muestra una notificacion simple con el payload del mensaje recibido
     */

    private void sendNotification(String messageTitle, String messageBody, String clickAction) {
        // The click action is used as an Intent action, so tapping opens whatever activity
        // declares that action in an intent filter.
        Intent intent = new Intent(clickAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // API 23 and later get an immutable PendingIntent; older versions, which lack that flag,
        // get a one-shot one that serves a single tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        // The channel ID comes from a string resource and is used both for the builder and for the
        // channel created below, so the two always match.
        String channelId = getString(R.string.general_notifications);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Desde Android O, es necesario crear el canal de notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists adds no second channel, so this can run
            // for every notification.
            NotificationChannel channel = new NotificationChannel(channelId,"Channel human readable title",NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Fixed ID 0: posting again replaces the earlier notification instead of stacking a new
        // one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
