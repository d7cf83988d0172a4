/*
 * Turns incoming Firebase messages into local notifications on the "channel_id" channel, and saves
 * and registers a refreshed token. The data payload supplies the title, text and an optional
 * large-icon URL. A notification payload overrides title and text and decides whether sound plays.
 * Tapping the notification opens InternalLauncherActivity with every data entry copied in as an
 * extra.
 */
package ir.torravel.prestashop;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.InternalLauncherActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FBMessagingService extends FirebaseMessagingService {

    /**
     * Formats the current time as hours, minutes, seconds and milliseconds and parses it as an
     * int; for example, 14:03:07.250 gives 140307250. The largest value, 235959999, fits in an
     * int. Ids repeat each day, and two messages in the same millisecond share an id, so the later
     * one replaces the earlier.
     */
    private static int generateNotificationId(){
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("HHmmssSSS", Locale.US).format(now));
    }

    /**
     * A blocking download that returns null on any exception. Decoding data that is not an image
     * also yields null, and the caller then skips the large icon.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String title = null;
        String text = null;
        String largeIconURL = null;
        Map<String, String> data = null;

        // Only the data payload is scanned and copied into the launch intent. A notification-only
        // message leaves data null, so the tap opens the launcher with no extras.
        if (remoteMessage.getData().size() > 0) {
            data = remoteMessage.getData();
            // messages carrying a "pushe" value are not shown here
            for (Map.Entry<String, String> entry : data.entrySet())
                if (entry.getValue().equals("pushe")) return;
            title = data.get("title") != null ? data.get("title") : null;
            text = data.get("text") != null ? data.get("text") : null;
            largeIconURL = data.get("large_icon_url") != null ? data.get("large_icon_url") : null;
        }
        // It defaults to false, so data-only messages play the default notification sound. With a
        // notification payload, sound plays only when that payload's sound value is exactly
        // "enabled".
        boolean mute = false;
        RemoteMessage.Notification remoteNotification = remoteMessage.getNotification();
        if (remoteNotification != null) {
            text = remoteNotification.getBody();
            title = remoteNotification.getTitle();
            mute = remoteNotification.getSound() == null || !remoteNotification.getSound().equals("enabled");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(G.getContext(), "channel_id");

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(title);
        builder.setContentText(text == null ? text = "" : text);
        builder.setAutoCancel(true);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        if (mute) builder.setSound(null);
        else try {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } catch (Exception ignored) {
        }

        if (largeIconURL != null && !largeIconURL.equals("")) {
            Bitmap bitmap = downloadBitmap(largeIconURL);
            if (bitmap != null) builder.setLargeIcon(bitmap);
        }

        Intent intent = new Intent(G.getContext(), InternalLauncherActivity.class);
        if (data != null)
            for (Map.Entry<String, String> entry : data.entrySet())
                intent.putExtra(entry.getKey(), entry.getValue());

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and extras.
        int notificationId = generateNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(G.getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The same id is used for the PendingIntent request code and the notification id.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * The token is stored before addDevice runs, so registration happens after the new id is
     * saved.
     */
    @Override
    public void onNewToken(String token) {
        G.saveFirebaseId(token);
        ToolsCore.addDevice();
    }
}
