/*
 * Bridges the Flutter UI to the native VPN side. Calls on the nya/vpn method channel are
 * dispatched by name to start or stop NyaVpnService, request VPN consent, read or clear logcat,
 * measure delay through Libv2ray, list apps and report device details, while the nya/vpn/state
 * event channel forwards VpnState changes to Dart. Slow calls run on a cached thread pool and
 * reply on the UI thread. VPN consent is asynchronous: prepare stores the pending result and
 * onActivityResult answers it under request code 10. A link from the launching intent waits until
 * Dart takes it, and later links are pushed as link calls.
 */
package app.nya.nya;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import libv2ray.Libv2ray;

import unnamed.hf0;
import unnamed.ku0;
import unnamed.rm0;

public final class MainActivity extends FlutterActivity {
    /**
     * Cached pool used by background, so concurrent slow calls such as logs and measure do not
     * wait on each other.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Kept so onNewIntent can push links to Dart; while it is still null, onNewIntent forwards
     * nothing.
     */
    private MethodChannel channel;
    /**
     * Result of a prepare call waiting for the consent activity; answered and cleared in
     * onActivityResult.
     */
    private MethodChannel.Result pendingPrepare;
    /**
     * Link from the launching intent, handed out once by takeLink and then cleared.
     */
    private String pendingLink;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        setUpChannels(flutterEngine);
    }

    private void setUpChannels(FlutterEngine flutterEngine) {
        flutterEngine.getClass();
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        super.configureFlutterEngine(flutterEngine);
        Intent intent = getIntent();
        // The launching intent's link is held for takeLink instead of being pushed on the channel.
        pendingLink = intent != null ? intent.getDataString() : null;
        MethodChannel bridge = new MethodChannel(dartExecutor.getBinaryMessenger(), "nya/vpn");
        // The lambda cannot declare the handler's checked exceptions, so they are rethrown
        // unchecked through sneakyThrow.
        bridge.setMethodCallHandler((call, result) -> {
            try {
                handleMethodCall(call, result);
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        });
        this.channel = bridge;
        new EventChannel(dartExecutor.getBinaryMessenger(), "nya/vpn/state").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object args, EventChannel.EventSink events) {
                events.getClass();
                // Listeners are cleared before registering, so a fresh listen starts with only
                // this sink attached.
                VpnState.INSTANCE.clearListeners();
                VpnState.INSTANCE.listen(state -> emit(events, (Map) state));
            }

            @Override
            public void onCancel(Object args) {
                VpnState.INSTANCE.clearListeners();
            }

            // Sends each state map to the Dart stream; returns Unit as the Kotlin listener type
            // expects.
            public Unit emit(EventChannel.EventSink events, Map args) {
                args.getClass();
                events.success(args);
                return Unit.INSTANCE;
            }
        });
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        call.getClass();
        result.getClass();
        String method = call.method;
        // Names not matched by any case fall through to notImplemented below.
        switch (method) {
            case "status":
                result.success(VpnState.INSTANCE.snapshot());
                return;
            case "takeLink":
                result.success(this.pendingLink);
                // Cleared after reading, so the same link is delivered at most once.
                this.pendingLink = null;
                return;
            case "prepare":
                prepare(result);
                return;
            case "start": {
                Object obj = call.argument("profile");
                // getClass throws NullPointerException when the profile argument is missing.
                obj.getClass();
                String profile = (String) obj;
                // The profile is written on the UI thread before the service is started.
                File file = new File(getFilesDir(), "last_profile.json");
                Charset utf8 = StandardCharsets.UTF_8;
                utf8.getClass();
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    stream.write(profile.getBytes(utf8));
                } catch (Throwable error) {
                    // On a failed write the stream is closed, with a close failure added as
                    // suppressed, and the original error is rethrown.
                    CloseableKt.closeFinally(stream, error);
                    throw error;
                }

                // Closed here only on success; the catch path has already closed it.
                stream.close();
                NyaVpnService.Companion.start(this);
                result.success(true);
                return;
            }

            case "stop":
                NyaVpnService.Companion.stop(this);
                result.success(true);
                return;
            case "logs":
                background(result, () -> readLogs());
                return;
            case "measure":
                background(result, () -> {
                    long delay;
                    try {
                        // Any failure here, including a missing config or url, is caught and
                        // reported to Dart as a delay of -1 rather than an error.
                        NyaVpnService.Companion.prepareCore(this);
                        Object configValue = call.argument("config");
                        configValue.getClass();
                        String config = (String) configValue;
                        Object urlValue = call.argument("url");
                        urlValue.getClass();
                        delay = Libv2ray.measureOutboundDelay(config, (String) urlValue);
                    } catch (Throwable ignored) {
                        delay = -1L;
                    }

                    return delay;
                });
                return;
            case "coreVersion":
                // coreVersion and clearLogcat are static function references; the other background
                // tasks are lambdas.
                background(result, coreVersion);
                return;
            case "apps":
                background(result, () -> installedApps());
                return;
            case "setAutoBoot":
                // Stored in the same nya_native preference that BootReceiver reads at boot; apply
                // writes it asynchronously.
                getSharedPreferences("nya_native", MODE_PRIVATE).edit().putBoolean("autoBoot", hf0.a(call.arguments, true)).apply();
                result.success(true);
                return;
            case "openVpnSettings":
                startActivity(new Intent("android.settings.VPN_SETTINGS"));
                result.success(true);
                return;
            case "installApk": {
                String path = call.argument("path");
                // A missing path is passed on as an empty string, and installApk reports any
                // failure as false.
                if (path == null) {
                    path = "";
                }
                result.success(installApk(path));
                return;
            }

            case "clearLogs":
                background(result, clearLogcat);
                return;
            case "device":
                result.success(deviceInfo());
                return;
        }

        result.notImplemented();
    }

    /**
     * When consent is already held, prepare returns null and the call succeeds at once; otherwise
     * the system consent activity starts and the answer comes later in onActivityResult under
     * request code 10.
     */
    private final void prepare(MethodChannel.Result result) {
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            askNotifications();
            result.success(true);
        } else {
            pendingPrepare = result;
            startActivityForResult(intent, 10);
        }
    }

    private final void askNotifications() {
        // The runtime notification permission exists only from API 33; earlier versions and an
        // already granted permission skip the request, and its outcome is not awaited.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 11);
        }
    }

    /**
     * runInBackground turns any exception into a null reply and posts the reply to the UI thread,
     * where Flutter results are answered.
     */
    private final void background(MethodChannel.Result result, Function0<Object> task) {
        pool.execute(() -> runInBackground(task, this, result));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VPN consent request is handled; notifications are asked for whether or not
        // consent was given.
        if (requestCode == 10) {
            askNotifications();
            MethodChannel.Result pending = pendingPrepare;
            if (pending != null) {
                // Consent counts as given only when the activity returned RESULT_OK.
                pending.success(resultCode == RESULT_OK);
            }

            pendingPrepare = null;
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // Links arriving while the activity is running are pushed as a link call rather than
        // stored in pendingLink.
        String link = intent.getDataString();
        if (link != null) {
            MethodChannel bridge = channel;
            if (bridge != null) {
                bridge.invokeMethod("link", link, null);
            }
        }

    }

    /**
     * Returns one map per launchable app other than this one, with package, label and system flag,
     * sorted by label ignoring case, e.g. browser before Camera.
     */
    private final List<Map<String, Object>> installedApps() {
        PackageManager packageManager = this.getPackageManager();
        List<ApplicationInfo> installed = packageManager.getInstalledApplications(0);
        // only launchable apps other than this one
        List<ApplicationInfo> launchable = new ArrayList<>();
        for (ApplicationInfo info : installed) {
            // A package counts as launchable only when getLaunchIntentForPackage returns an intent
            // for it.
            if (!hf0.a(info.packageName, this.getPackageName()) && packageManager.getLaunchIntentForPackage(info.packageName) != null) {
                launchable.add(info);
            }
        }

        List<Map<String, Object>> apps = new ArrayList<>(launchable.size());
        for (ApplicationInfo info : launchable) {
            Map app = rm0.c(
                    new ku0[]{
                            new ku0("package", info.packageName),
                            new ku0("name", packageManager.getApplicationLabel(info).toString()),
                            new ku0("system", (info.flags & 1) != 0)
                    }
            );
            apps.add(app);
        }

        // Labels are lowercased with Locale.ROOT, so the order does not depend on the device
        // locale.
        Comparator byName = new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                Object nameA = ((Map) a).get("name");
                nameA.getClass();
                Comparable lowerA = ((String) nameA).toLowerCase(Locale.ROOT);
                Object nameB = ((Map) b).get("name");
                nameB.getClass();
                return lowerA.compareTo(((String) nameB).toLowerCase(Locale.ROOT));
            }
        };
        return CollectionsKt.sortedWith(apps, byName);
    }

    /**
     * API 30 and later use getInstallSourceInfo, older versions getInstallerPackageName; any
     * exception yields null, which deviceInfo reports as direct.
     */
    private final String installerPackage() {
        try {
            return Build.VERSION.SDK_INT >= 30 ? this.getPackageManager().getInstallSourceInfo(this.getPackageName()).getInstallingPackageName() : this.getPackageManager().getInstallerPackageName(this.getPackageName());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Opens a view intent for the file through the FileProvider authority packageName plus
     * .updates; false when the uri cannot be built or the activity cannot start.
     */
    private final boolean installApk(String path) {
        try {
            Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".updates", new File(path));
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive").addFlags(1);
            this.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private final Map<String, String> deviceInfo() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // A missing ANDROID_ID falls back to the fixed string nya, so all such devices share one
        // hwid.
        String androidId = Settings.Secure.getString(this.getContentResolver(), "android_id");
        if (androidId == null) {
            androidId = "nya";
        }

        String id = androidId;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The id is prefixed with nya: before hashing, so the hwid differs from a plain SHA-256 of
        // the id.
        byte[] input = ("nya:" + id).getBytes(StandardCharsets.UTF_8);
        input.getClass();
        byte[] hash = digest.digest(input);
        // the hardware id is the hex form of the first 16 bytes of the hash
        List<Byte> hashPrefix = new ArrayList<>(16);
        // SHA-256 gives 32 bytes; the loop stops after 16, so the hwid is 32 lowercase hex
        // characters.
        for (byte b : hash) {
            hashPrefix.add(b);
            if (hashPrefix.size() == 16) {
                break;
            }
        }

        // Empty separator, prefix and postfix with limit -1 join every byte with no truncation.
        String hwid = CollectionsKt.joinToString(hashPrefix, "", "", "", -1, "...", value -> formatByte(value));
        String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        String version = versionName == null ? "" : versionName;
        String[] abis = Build.SUPPORTED_ABIS;
        String primaryAbi = abis.length == 0 ? null : abis[0];
        // The first supported ABI maps to arm64 or x64; anything else, including an empty list, is
        // reported as armv7.
        String abi = hf0.a(primaryAbi, "arm64-v8a") ? "arm64" : (hf0.a(primaryAbi, "x86_64") ? "x64" : "armv7");
        // Only com.android.vending counts as play; any other installer or null counts as direct.
        String installer = hf0.a(this.installerPackage(), "com.android.vending") ? "play" : "direct";
        Object uiModeService = getSystemService("uimode");
        uiModeService.getClass();
        // tv is sent as the string true or false, since the returned map holds only strings.
        boolean isTv = ((UiModeManager) uiModeService).getCurrentModeType() == 4;
        return rm0.c(
                new ku0[]{
                        new ku0("hwid", hwid),
                        new ku0("os", "Android"),
                        new ku0("osVersion", Build.VERSION.RELEASE),
                        new ku0("model", Build.MANUFACTURER + " " + Build.MODEL),
                        new ku0("version", version),
                        new ku0("abi", abi),
                        new ku0("installer", installer),
                        new ku0("tv", String.valueOf(isTv))
                }
        );
    }

    /**
     * %02x on a Byte prints its unsigned value in two lowercase digits, e.g. -1 gives ff and 10
     * gives 0a.
     */
    private static final CharSequence formatByte(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    /**
     * Dumps the last 400 logcat lines in time format, keeping GoLog and NyaVpn at Info or above
     * and silencing all other tags; an exec failure is rethrown and becomes a null reply in
     * runInBackground.
     */
    private final String readLogs() {
        try {
            InputStream stream = Runtime.getRuntime()
                    .exec(new String[]{"logcat", "-d", "-v", "time", "-t", "400", "GoLog:I", "NyaVpn:I", "*:S"})
                    .getInputStream();
            stream.getClass();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192);
            return TextStreamsKt.readText(reader);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Static tasks passed to background for the coreVersion and clearLogs calls.
     */
    private static final Function0<Object> coreVersion = MainActivity::fetchCoreVersion;
    private static final Function0<Object> clearLogcat = MainActivity::runClearLogcat;

    private static final Object fetchCoreVersion() {
        return Libv2ray.checkVersionX();
    }

    /**
     * Waits for logcat -c to exit before replying true; a failure is rethrown and runInBackground
     * replies null.
     */
    private static final Object runClearLogcat() {
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
            return true;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A throwable from the task becomes a null reply instead of an error, and the reply is posted
     * to the UI thread.
     */
    private static final void runInBackground(Function0<Object> task, MainActivity mainActivity, MethodChannel.Result result) {
        Object obj;
        try {
            obj = task.invoke();
        } catch (Throwable ignored) {
            obj = null;
        }
        Object ret = obj;

        mainActivity.runOnUiThread(() -> result.success(ret));
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
