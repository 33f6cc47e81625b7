/*
 * Checks a JSON update feed over HTTPS and, when the feed lists a higher version code for this
 * package, offers the update and then downloads and verifies the APK before handing it to the
 * system installer. check fetches the feed on a background thread and validates its fields. On the
 * UI thread it shows a one-time notification and a dialog whose positive button calls download.
 * download streams the file into the cache while hashing it, then checks the hash, package name,
 * version and signing certificates before renaming the file and starting an install intent. Both
 * flows share the busy flag, so only one network job runs at a time.
 */
package mm.futurecode.healthylife;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class Updates {
    // Empty means updates are completely disabled until a verified HTTPS feed is configured.
    static String FEED = "";
    /**
     * Claimed with compareAndSet before a worker thread starts and cleared in that thread's
     * finally, so a second check or download while one runs returns without doing anything.
     */
    static final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Returns an open connection only after a 200 response and otherwise disconnects and throws;
     * the caller must disconnect the returned connection.
     */
    static HttpURLConnection connect(String url) throws Exception {
        URL u = new URL(url);
        // Rejects any scheme other than https and any URL whose authority carries user info.
        if (!"https".equals(u.getProtocol()) || u.getUserInfo() != null) throw new IOException("HTTPS required");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below instead of reaching
        // another host.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000); c.setReadTimeout(15000);
        // getResponseCode sends the request and waits for the reply, so connect blocks and is only
        // called from worker threads.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new IOException("HTTP"); }
        return c;
    }
    /**
     * Buffers the whole feed body in memory and parses it as one JSON object; the connection is
     * disconnected even when parsing throws.
     */
    static JSONObject feed() throws Exception {
        HttpURLConnection c = connect(FEED);
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The size is checked after each write, so a body of exactly 65536 bytes is
                // accepted and anything larger is rejected.
                if (output.size() > 65536) throw new IOException("size");
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally { c.disconnect(); }
    }
    /**
     * manual marks a user-started check; only then are the "no server", "up to date" and failure
     * toasts shown, so automatic checks stay silent.
     */
    static void check(MainActivity app, boolean manual) {
        if (FEED.isEmpty()) {
            if (manual) message(app, "Update server မချိတ်ဆက်ရသေးပါ။");
            return;
        }
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                JSONObject j = feed(); long newCode = j.getLong("versionCode");
                // The metadata is validated only when a newer versionCode is offered; an equal or
                // lower code skips these checks.
                if (newCode > version(app)) {
                    if (!app.getPackageName().equals(j.getString("packageName"))) throw new IOException("metadata");
                    // Requires exactly 64 hex digits in either case, the length of a hex SHA-256
                    // digest; download compares it case-insensitively.
                    if (!j.getString("sha256").matches("[a-fA-F0-9]{64}"))
                        throw new IOException("metadata");
                    if (!"https".equals(Uri.parse(j.getString("apkUrl")).getScheme()))
                        throw new IOException("metadata");
                    app.runOnUiThread(() -> {
                        if (app.isFinishing() || app.isDestroyed()) return;
                        SharedPreferences updatePrefs = SmartAlerts.prefs(app);
                        // Holds the highest version code already notified, so the notification
                        // fires once per new version, while the dialog still appears on every
                        // check that finds it.
                        long alerted = updatePrefs.getLong("update_notified", 0);
                        if (alerted < newCode && SmartAlerts.allowed(app)) {
                            SmartAlerts.notify(app, "healthy_life_updates", 83,
                                    "App Update ရရှိပါပြီ",
                                    "Version အသစ်ကို App ထဲမှ ရယူနိုင်ပါသည်။");
                            updatePrefs.edit().putLong("update_notified", newCode).apply();
                        }
                        new AlertDialog.Builder(app).setTitle("App Update ရရှိပါပြီ")
                                .setMessage("Version " + j.optString("versionName", String.valueOf(newCode)) + " ကို ရယူမလား?")
                                .setNegativeButton("နောက်မှ", null)
                                .setPositiveButton("Update ရယူမယ်", (d, w) -> download(app, j)).show();
                    });
                } else if (manual) message(app, "လက်ရှိ Version သည် နောက်ဆုံးဖြစ်သည်။");
            } catch (Exception e) {
                // A network error, a missing JSON key and a metadata mismatch all end here; busy
                // is still cleared in finally.
                if (manual) message(app, "Update စစ်ဆေး၍ မရပါ။ နောက်မှ ပြန်စမ်းပါ။");
            } finally { busy.set(false); }
        }).start();
    }
    /**
     * Returns the installed version code, using the long form from API 28 and the int field below
     * that.
     */
    static long version(Context c) throws Exception {
        PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }
    /**
     * Callable from any thread; the toast is skipped if the activity is finishing or destroyed by
     * the time it runs.
     */
    static void message(MainActivity app, String text) {
        app.runOnUiThread(() -> { if (!app.isFinishing() && !app.isDestroyed()) Toast.makeText(app, text, Toast.LENGTH_LONG).show(); });
    }

    @SuppressWarnings("deprecation")
    static void download(MainActivity app, JSONObject j) {
        // Without install permission the user is sent to this app's unknown-sources settings and
        // has to press Update again; busy is not claimed on this path.
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(app)
                    .setMessage("Android တွင် ဤ App မှ Update ထည့်သွင်းခွင့် ပြုပါ။ ထို့နောက် Update ကို ပြန်နှိပ်ပါ။")
                    .setPositiveButton("Settings", (dialog, which) -> app.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + app.getPackageName()))))
                    .setNegativeButton("နောက်မှ", null).show();
            return;
        }
        // A press while a check or download is running is ignored.
        if (!busy.compareAndSet(false, true)) return;
        message(app, "Update ဖိုင် ရယူနေပါသည်။");
        new Thread(() -> {
            // Bytes land in incoming first, and stable is only written by renaming a file that has
            // passed every check below.
            File incoming = new File(app.getCacheDir(), "update-incoming.apk");
            File stable = new File(app.getCacheDir(), "verified-update.apk");
            // Any failure in the download or the checks falls to the catch; finally deletes
            // incoming, which no longer exists after a successful rename, and clears busy.
            try {
                HttpURLConnection c = connect(j.getString("apkUrl"));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(incoming)) {
                    byte[] b = new byte[65536]; int n; long total = 0;
                    // The limit is tested before the write, so a download over 100 MiB stops
                    // without writing that chunk; each chunk is written and hashed together, so
                    // the digest covers exactly the bytes on disk.
                    while ((n = in.read(b)) != -1) { total += n; if (total > 100 * 1024 * 1024) throw new IOException("size"); out.write(b, 0, n); digest.update(b, 0, n); }
                } finally { c.disconnect(); }
                StringBuilder hex = new StringBuilder();
                // one & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff"; Locale.US
                // keeps the hex digits ASCII.
                for (byte one : digest.digest()) hex.append(String.format(Locale.US, "%02x", one & 0xff));
                if (!hex.toString().equalsIgnoreCase(j.getString("sha256"))) throw new IOException("hash");

                PackageManager pm = app.getPackageManager();
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageInfo archive = pm.getPackageArchiveInfo(incoming.getAbsolutePath(), flags);
                PackageInfo current = pm.getPackageInfo(app.getPackageName(), flags);
                if (archive == null || !app.getPackageName().equals(archive.packageName)) throw new IOException("package");
                long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
                // The archive must carry exactly the feed's versionCode and still be above the
                // installed one; with installed 11 and feed 12, an archive coded 12 passes and one
                // coded 13 fails.
                if (archiveCode != j.getLong("versionCode") || archiveCode <= version(app)) throw new IOException("version");
                // The downloaded APK must be signed by exactly the same certificates as the installed app.
                Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
                Signature[] installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? current.signingInfo.getApkContentsSigners() : current.signatures;
                // The comparison uses sets, so certificate order does not matter; a missing or
                // empty signer list is rejected.
                if (signers == null || installed == null || signers.length == 0
                        || !new HashSet<>(Arrays.asList(signers)).equals(new HashSet<>(Arrays.asList(installed))))
                    throw new IOException("signer");
                // A leftover file from an earlier update is removed so the rename can take its
                // place; a failed delete aborts.
                if (stable.exists() && !stable.delete()) throw new IOException("delete");
                if (!incoming.renameTo(stable)) throw new IOException("rename");
                app.runOnUiThread(() -> {
                    if (app.isFinishing() || app.isDestroyed()) return;
                    try {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        // The installer reads the file through a content URI whose authority is
                        // the package name plus ".updates", and the read-permission flag lets it
                        // open that URI.
                        Uri uri = Uri.parse("content://" + app.getPackageName() + ".updates/apk");
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); app.startActivity(install);
                    } catch (Exception ignored) { message(app, "Install ဖွင့်၍ မရပါ။"); }
                });
            } catch (Exception e) { message(app, "Update ဖိုင် သို့မဟုတ် လက်မှတ် မကိုက်ညီပါ။"); }
            finally { incoming.delete(); busy.set(false); }
        }).start();
    }
}
