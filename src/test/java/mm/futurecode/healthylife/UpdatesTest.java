package mm.futurecode.healthylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check, download and install hand-off from MainActivity's button, against the stand-in
 * feed host of stubs/ serving target/feed.
 * Conscrypt stays out of the JDK's HTTPS client, which fails with it on elliptic curves.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdatesTest {
    static final String PACKAGE = "mm.futurecode.healthylife", FAILED = "Update စစ်ဆေး၍ မရပါ။ နောက်မှ ပြန်စမ်းပါ။",
            MISMATCH = "Update ဖိုင် သို့မဟုတ် လက်မှတ် မကိုက်ညီပါ။";
    static final File DIR = new File("target/feed");
    static final byte[] APK = "the new version's APK".getBytes(StandardCharsets.UTF_8);
    static Process host;
    static String base;
    MainActivity app;

    @BeforeClass
    public static void startFeedHost() throws Exception {
        DIR.mkdirs();
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        host = new ProcessBuilder("stubs/feed-host", DIR.getPath(), String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        base = "https://localhost:" + port + "/";
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("localhost", port)) { break; } catch (Exception e) { if (tries > 100) throw e; Thread.sleep(100); }
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream in = new FileInputStream(DIR.getPath() + ".cert.pem")) {
            trusted.setCertificateEntry("feed", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Files.write(new File(DIR, "app.apk").toPath(), APK);
    }

    @AfterClass
    public static void stopFeedHost() { host.destroy(); }

    @Before
    public void start() { app = Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @After
    public void disable() { Updates.FEED = ""; }

    static String valid(long code) throws Exception {
        return "{\"versionCode\":" + code + ",\"versionName\":\"1.1\",\"packageName\":\"" + PACKAGE + "\",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK)) + "\",\"apkUrl\":\"" + base + "app.apk\"}";
    }

    /** Serves body as the feed (null: no such file) and presses the button, as a user would. */
    void check(String body) throws Exception {
        File file = new File(DIR, "feed.json");
        if (body == null) file.delete(); else Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        Updates.FEED = base + "feed.json";
        ShadowToast.reset();
        ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).performClick();
        settle();
    }

    /** Runs what the main thread has queued, such as a dialog button's click, waits for the worker and shows its result. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        while (Updates.busy.get()) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        settle();
    }

    NotificationManager notifications() { return app.getSystemService(NotificationManager.class); }

    @Test
    public void newerVersionOffersDialogAndNotifiesOncePerVersion() throws Exception {
        check(valid(2));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.1 ကို ရယူမလား?", shadowOf(offer).getMessage().toString());
        assertEquals("နောက်မှ", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Update ရယူမယ်", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue("not allowed: nothing posted", shadowOf(notifications()).getAllNotifications().isEmpty());

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        check(valid(2));
        assertEquals("healthy_life_updates", shadowOf(notifications()).getNotification(83).getChannelId());
        notifications().cancelAll();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        check(valid(2));
        assertNotSame(second, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue("second check: no second notification", shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void installedVersionIsUpToDate() throws Exception {
        check(valid(1));
        assertEquals("လက်ရှိ Version သည် နောက်ဆုံးဖြစ်သည်။", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedFeedsFailTheCheckWithoutDialog() throws Exception {
        String good = valid(2);
        String[] feeds = {
                good.replace(PACKAGE, "mm.futurecode.other"),
                good.replaceFirst("[0-9a-f](\",\"apkUrl)", "$1"),
                good.replace("https://", "http://"),
                good.replace("}", ",\"pad\":\"" + "x".repeat(65536) + "\"}"),
                null};
        for (int i = 0; i < feeds.length; i++) {
            check(feeds[i]);
            assertEquals("feed " + i, FAILED, ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull("automatic check stays silent", ShadowToast.getLatestToast());
    }

    static SigningInfo signedBy(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(hex)});
        return info;
    }

    /**
     * Installs this app signed by a1b2, sets what the downloaded APK parses to, presses Update on the
     * offer of feed and returns the last toast.
     */
    String download(String feed, long archiveCode, String archiveSigner) throws Exception {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        PackageInfo installed = pm.getPackageInfo(PACKAGE, PackageManager.GET_PROVIDERS | PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        installed.signingInfo = signedBy("a1b2");
        shadowOf(pm).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.setLongVersionCode(archiveCode);
        archive.signingInfo = signedBy(archiveSigner);
        shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "update-incoming.apk").getAbsolutePath(), archive);
        check(feed);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void withoutInstallPermissionUpdateOpensUnknownSourcesSettings() throws Exception {
        check(valid(2));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), settings.getData());
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void verifiedApkGoesToInstallerThroughProvider() throws Exception {
        download(valid(2), 2, "a1b2");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://" + PACKAGE + ".updates/apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        assertFalse(new File(app.getCacheDir(), "update-incoming.apk").exists());
    }

    @Test
    public void rejectedDownloadsAreNotInstalled() throws Exception {
        assertEquals("hash", MISMATCH, download(valid(2).replaceFirst("[0-9a-f]{64}", "0".repeat(64)), 2, "a1b2"));
        assertEquals("signer", MISMATCH, download(valid(2), 2, "c3d4"));
        assertEquals("version", MISMATCH, download(valid(2), 3, "a1b2"));
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
    }
}
