/*
 * Answers device questions. Vendor and build checks read Build fields and Android system
 * properties. Properties are read through a getprop subprocess, and lines that match are cached in
 * propCache. DeX checks read flags from a tracker fetched as a named system service from the
 * application context. getScale combines that DeX check with a notebook's scale, and the locale
 * check looks only at the country of the system's primary locale.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import app.ui2.ActivityLifecycleTracker;
import app.ink.Notebook;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public final class DeviceUtils {
    public static float getScale(Context context, Notebook nb) {
        // The scale is 1 when isDexModeNoExternal reports DeX without an external display,
        // otherwise it is the notebook's scale field.
        return
                scaleFor(
                        nb,
                        isDexModeNoExternal(context)
                );
    }

    // In DeX mode without external display the scale is 1, otherwise the notebook's scale
    public static float scaleFor(Notebook note, boolean isDexModeNoExternal) {
        return isDexModeNoExternal ? 1.0f : note.scale;
    }

    public static boolean isEmui() {
        // Matches Huawei devices, or any device whose EMUI version property starts with
        // "EmotionUI_3." ignoring case, for example "emotionui_3.1".
        return isHuawei() ||
                hasSystemProperty(1, "ro.build.version.emui", "EmotionUI_3.");
    }

    /**
     * Keyed by property name. It holds only a getprop line that matched on the first lookup, and
     * later calls compare against that line without starting a process.
     */
    public static final HashMap<String, String> propCache = new HashMap<String, String>();

    /**
     * Mode 0 needs an exact match ignoring case, and mode 1 a prefix match ignoring case; any
     * other mode never matches. Failures are printed and return false.
     */
    public static boolean hasSystemProperty(int mode, String propNameToCheck, String value) {
        if (!propCache.containsKey(propNameToCheck)) {
            Process p = null;
            try {
                Runtime runtime = Runtime.getRuntime();
                // getprop prints the named property's value, and each output line is tested in
                // turn.
                p = runtime.exec("getprop " + propNameToCheck);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                String line = null;

                boolean propEquals = false;
                while ((line = reader.readLine()) != null) {
                    switch (mode) {
                        case 0:
                            propEquals = line.equalsIgnoreCase(value);
                            break;
                        case 1:
                            propEquals = line.toLowerCase(Locale.ROOT).startsWith(
                                    value.toLowerCase(Locale.ROOT));
                            break;
                        default:
                    }
                    // Stops at the first matching line, so line stays non-null only after a match.
                    if (propEquals) {
                        break;
                    }
                }
                // When no line matched, the loop ran to end of stream with line null, so nothing
                // is cached and the next call runs getprop again.
                if (line != null) {
                    propCache.put(propNameToCheck, line);
                }
                return propEquals;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (p != null) {
                    // Destroying the process in finally runs on the success path and after an
                    // exception alike.
                    p.destroy();
                }
            }
        } else {
            // The cached line is used in place of a fresh getprop run. With mode 0 and value "CN",
            // a cached "cn" matches.
            boolean propEquals = false;
            switch (mode) {
                case 0:
                    propEquals = value.equalsIgnoreCase(propCache.get(propNameToCheck));
                    break;
                case 1:
                    propEquals = propCache.get(propNameToCheck).toLowerCase(Locale.ROOT).startsWith(
                            value.toLowerCase(Locale.ROOT));
                    break;
                default:
            }
            return propEquals;
        }

        return false;
    }

    public static boolean isKindleFire() {
        // Requires manufacturer "Amazon" plus either a model starting with "KF" or the product
        // name "Kindle Fire".
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (Build.MODEL.startsWith("KF") ||
                Build.PRODUCT.equalsIgnoreCase("Kindle Fire"));
    }

    public static boolean hasPcFeature(Context context) {
        boolean hasPcFeature = false;
        PackageManager pm = context.getPackageManager();
        // FEATURE_PC exists from API 27, so older releases query the same feature by its string
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            hasPcFeature = pm.hasSystemFeature(PackageManager.FEATURE_PC);
        } else {
            // The constant was added in API 27, so use the literal here
            hasPcFeature = pm.hasSystemFeature("android.hardware.type.pc");
        }
        return hasPcFeature;
    }

    public static boolean isDexMode(Context context) {
        Context app = context.getApplicationContext();
        //noinspection ResourceType
        ActivityLifecycleTracker tracker =
                (ActivityLifecycleTracker)app.getSystemService("DeXCompatibilityManager");
        // A missing tracker service counts as not in DeX.
        return tracker != null && tracker.isSemDesktopMode;
    }

    public static boolean isHuawei() {
        // The manufacturer must be HUAWEI, and then either the bamboo licence property equals
        // "liszt" or the model is one of the two listed.
        return  (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") &&
                (hasSystemProperty(0, "ro.bamboo.license", "liszt") ||
                        Build.MODEL.equalsIgnoreCase("CMR-AL19") ||
                        Build.MODEL.equalsIgnoreCase("CMR-W19")));
    }

    /**
     * Premium licence of the device. No licence source is reachable from this code, so the check
     * refuses: add-ons stay behind their purchase.
     */
    public static boolean hasPremiumLicense() {
        return false;
    }

    public static boolean isHuaweiChina() {
        // Adds the condition that the region property equals "CN" ignoring case.
        return isHuawei() && hasSystemProperty(0, "ro.product.locale.region", "CN");
    }

    public static boolean isDexModeNoExternal(Context context) {
        Context app = context.getApplicationContext();
        //noinspection ResourceType
        ActivityLifecycleTracker tracker =
                (ActivityLifecycleTracker)app.getSystemService("DeXCompatibilityManager");
        // Like isDexMode, but also requires the tracker's isSmartphone flag to be false.
        return tracker != null && tracker.isSemDesktopMode && !tracker.isSmartphone;
    }

    public static boolean isChineseLocale() {
        Locale device;
        // From Android N the configuration holds a locale list, and its first entry is the primary
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            device = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            device = Resources.getSystem().getConfiguration().locale;
        }

        Locale CHINA = new Locale("zh", "CN");
        Locale MACAU = new Locale("zh", "MO");
        Locale TAIWAN = new Locale("zh", "TW");
        Locale HONG_KONG = new Locale("zh", "HK");

        // Only country codes are compared, so en_TW returns true and zh_SG returns false.
        return (device.getCountry().equals(CHINA.getCountry()) ||
                device.getCountry().equals(MACAU.getCountry()) ||
                device.getCountry().equals(TAIWAN.getCountry()) ||
                device.getCountry().equals(HONG_KONG.getCountry()));
    }
}
