/*
 * Static helpers that each ask an Android system service or resource one question: storage state,
 * foreground state, Wi-Fi name and reachability, location providers, network binding and
 * connectivity, screen, notch and bar sizes, APK version names and ordering, and starting the
 * package installer. No mutable state is shared between calls. Each method works only from the
 * Context, Window, path or strings it is given, except installNewApp, which takes the application
 * context from EESmartAppContext.
 */
package com.talleto.skin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.pelbero.kernel.base.EESmartAppContext;
import com.pelbero.kernel.goballog.GobalLogger;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

/**
 * 系统相关的工具：存储、网络、屏幕、版本与安装
 */
public class SystemUtils {

    /**
     * getWIFISSID returns this in place of null whenever the WifiManager, its connection info or
     * the SSID is missing.
     */
    public static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * 外部存储是否可用
     */
    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 应用是否不在前台
     */
    public static boolean isRunBackGroup(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null. In that case, or when no entry's process name equals the package
        // name, control falls through to true, so an unlisted process counts as background. Only
        // IMPORTANCE_FOREGROUND counts as front; any other importance returns true.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * 当前连接的Wi-Fi名字，去掉引号；读不到时返回"<unknown ssid>"，不会返回null
     */
    public static String getWIFISSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return UNKNOWN_SSID;
        }
        // The platform wraps a name that decodes as UTF-8 in double quotes, so a network reported
        // as "Lab" with quotes becomes Lab. Every quote character is removed, including any inside
        // the name.
        return info.getSSID().replace("\"", "");
    }

    /**
     * 设备地址1秒内是否能ping通
     */
    public static boolean pingWiFiIp(String ip) {
        try {
            // getByName resolves a host name when one is given rather than a literal address.
            // isReachable then waits at most 1000 ms. Any failure, such as an unknown host, is
            // logged and reported as false.
            return InetAddress.getByName(ip).isReachable(1000);
        } catch (Exception e) {
            GobalLogger.M_GOBAL_LOGGER.logMessage("pingWiFiIp error =" + e.toString());
            return false;
        }
    }

    /**
     * 位置服务是否打开
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as on. A missing
        // LocationManager counts as off.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 设备的Wi-Fi不能上网：isNet为true时解除绑定，请求走默认的可上网的网络；
     * 为false时把进程绑定到Wi-Fi，请求都发给设备
     */
    public static void bindWifiBandInMainPreviewView(Context context, boolean isNet) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        if (isNet) {
            // Binding to null clears any earlier binding, so sockets and lookups go back to the
            // system's default network.
            connectivityManager.bindProcessToNetwork(null);
            return;
        }
        // Binds to the first network whose capabilities include Wi-Fi transport. If none is found,
        // the process keeps whatever binding it had. Capabilities can be null for a network that
        // has gone away, so such entries are skipped.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectivityManager.bindProcessToNetwork(network);
                return;
            }
        }
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetWorkConnect(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network. That case and a missing
        // manager both give false.
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 屏幕的真实高度，包括导航栏
     */
    public static int getRealScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the whole display, system bars included. getScreenHeight instead
        // reads the resources' display metrics, which can leave them out.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * 刘海的高度，没有刘海时为0
     */
    public static float queryNotchLength(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null until the decor view is attached, so calling this before
            // the window is shown yields 0. Cutout data exists only from Android P; older versions
            // always get 0.
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                // The top safe inset is in pixels and is widened to float.
                return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }

    /**
     * 状态栏的高度
     */
    public static float getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks up the framework's own dimension by name in the system resources. getIdentifier
        // returns 0 when no such resource exists, which gives a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 是否有导航栏
     */
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        // A missing framework resource (id 0) is treated as no navigation bar.
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return resourceId > 0 && resources.getBoolean(resourceId);
    }

    /**
     * 隐藏导航栏，滑动后自动再隐藏
     */
    public static void hideNavigationBar(Window window) {
        // With IMMERSIVE_STICKY, a swipe shows the bar only briefly and it hides again without the
        // app resetting the flags.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isScreenLanspace(Context context) {
        // Only landscape gives true; portrait and undefined orientations give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        // Pixels from the resources' display metrics, which follow the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 安装包的版本名，读不出时返回null
     */
    public static String getVersionNameFromApk(Context context, String apkPath) {
        // Flags 0 ask only for basic package data from the archive. A missing or unreadable file
        // gives a null PackageInfo and so null.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return packageInfo == null ? null : packageInfo.versionName;
    }

    /**
     * 比较点分的版本号，例如1.2.10比1.2.9大；version1较旧时返回负数，相同返回0，较新返回正数。
     * null或空的版本当作最旧
     */
    public static int compareVersion(String version1, String version2) {
        // A null or empty version becomes an empty list of parts, so every position reads 0. For
        // example, null against 0.1 gives -1, and null against 0 gives 0.
        String[] parts1 = TextUtils.isEmpty(version1) ? new String[0] : version1.split("\\.");
        String[] parts2 = TextUtils.isEmpty(version2) ? new String[0] : version2.split("\\.");
        // Missing trailing parts count as 0. So 1.0 and 1.0.0 are equal, while 1.0 against 1.0.1
        // gives -1 at the third position.
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int v2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;
            // Parts compare as numbers, not text: for 1.10 against 1.9 the second parts are 10 and
            // 9, so the result is 1. Only -1, 0 or 1 is ever returned.
            if (v1 != v2) {
                return v1 < v2 ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        // Keeps only the leading digits by removing everything from the first non-digit to the
        // end. So 10beta reads 10, while a part starting with a letter, or the empty part in 1..2,
        // reads 0.
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * 通过文件提供者打开安装界面
     */
    public static void installNewApp(String path) {
        // This is the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK is required
        // to start the installer from it.
        Context context = EESmartAppContext.getContext();
        File apk = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N, handing a file Uri to another app throws FileUriExposedException. So a
        // FileProvider content Uri is used instead, with read permission granted to the installer.
        // The authority must match a FileProvider the app declares, or getUriForFile throws
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(apk);
        } else {
            uri = FileProvider.getUriForFile(context, CameraConstances.providerAuthority, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
