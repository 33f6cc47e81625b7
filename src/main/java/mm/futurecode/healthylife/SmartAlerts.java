/*
 * The app's preferences and notifications: prefs is the app's own private preferences file, allowed
 * tells whether a notification may be posted, and notify posts one on the given channel, creating
 * the channel first.
 */
package mm.futurecode.healthylife;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class SmartAlerts {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }
    /** POST_NOTIFICATIONS must be granted on API 33 and above, and notifications enabled for the app. */
    static boolean allowed(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
    /** Creating a channel that already exists only updates its name, so it is done on every call. */
    static void notify(Context c, String channel, int id, String title, String text) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(channel, title, NotificationManager.IMPORTANCE_DEFAULT));
        m.notify(id, new Notification.Builder(c, channel).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title).setContentText(text).setAutoCancel(true).build());
    }
}
