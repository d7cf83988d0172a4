/*
 * Application subclass holding process-wide state. The web service settings are public statics,
 * and cached cookie, localization and configuration objects are mirrored as JSON strings in the
 * default SharedPreferences. Each setter replaces the cached object and writes its JSON. Each
 * getter decodes from preferences on first use and otherwise creates an empty object, so these
 * getters never return null. instance is set in onCreate and is the context for every preference
 * access. onCreate also creates the notification channel that FBMessagingService posts to.
 */
package ir.torravel.prestashop;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LocalizationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;

import java.util.HashMap;
import java.util.Map;

public class G extends Application {

    /**
     * These three are read from preferences by loadAppSettings and written back by
     * saveAppSettings.
     */
    public static String appId;
    public static String wsUrl;
    public static String wsKey;

    public static boolean forceHttps;
    public static boolean forceHttp;
    public static boolean stripWww;
    public static boolean addWww;

    private static G instance;
    private static CookieCore.Cookie cookie;
    private static LocalizationCore.Localization localization;
    private static ConfigurationCore.Configuration configuration;

    /**
     * Runs only on API 26 and above, where channels exist. The id "channel_id" must match the one
     * the notification builder uses, or the notifications are not shown there.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "channel_id";
            String name = "default channel";
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The cache is updated before the write, so later getConfiguration calls in this process see
     * the new value even if the preference write fails.
     */
    public static void setConfiguration(ConfigurationCore.Configuration configuration) {
        G.configuration = configuration;
        HashMap<String, String> objects = new HashMap<>();
        objects.put("configuration", ToolsCore.jsonEncode(configuration));
        saveToPreferences(objects);
    }

    public static void setCookie(CookieCore.Cookie cookie) {
        G.cookie = cookie;
        HashMap<String, String> objects = new HashMap<>();
        objects.put("cookie", ToolsCore.jsonEncode(cookie));
        saveToPreferences(objects);
    }

    public static void setLocalization(LocalizationCore.Localization localization) {
        G.localization = localization;
        HashMap<String, String> objects = new HashMap<>();
        objects.put("localization", ToolsCore.jsonEncode(localization));
        saveToPreferences(objects);
    }

    public static void saveFirebaseId(String firebaseId) {
        HashMap<String, String> objects = new HashMap<>();
        objects.put("firebase_id", firebaseId);
        saveToPreferences(objects);
    }

    /**
     * apply() commits in the background. Any exception, such as one from a null instance before
     * onCreate, is swallowed and leaves preferences unchanged while the setters' in-memory values
     * stand.
     */
    public static void saveToPreferences(HashMap<String, String> pairs) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(instance).edit();
            for (Map.Entry<String, String> pair : pairs.entrySet())
                editor.putString(pair.getKey(), pair.getValue());
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Decoding runs only while the cache is null. If nothing is stored or decoding yields null, an
     * empty Configuration is created but not saved, so the next process start decodes again.
     */
    public static ConfigurationCore.Configuration getConfiguration() {
        if (configuration == null) {
            configuration = ToolsCore.jsonDecode(PreferenceManager.getDefaultSharedPreferences(instance).getString("configuration", null), ConfigurationCore.Configuration.class);
            if (configuration == null)
                configuration = new ConfigurationCore().new Configuration();
        }
        return configuration;
    }

    public static Context getContext() {
        return instance;
    }

    public static CookieCore.Cookie getCookie() {
        if (cookie == null) {
            cookie = ToolsCore.jsonDecode(PreferenceManager.getDefaultSharedPreferences(instance).getString("cookie", null), CookieCore.Cookie.class);
            if (cookie == null)
                cookie = new CookieCore().new Cookie();
        }
        return cookie;
    }

    public static LocalizationCore.Localization getLocalization() {
        if (localization == null) {
            localization = ToolsCore.jsonDecode(PreferenceManager.getDefaultSharedPreferences(instance).getString("localization", null), LocalizationCore.Localization.class);
            if (localization == null)
                localization = new LocalizationCore().new Localization();
        }
        return localization;
    }

    /**
     * Checks only the in-memory cache, not preferences. It is true in a new process until
     * getCookie or setCookie runs, even if a cookie is stored.
     */
    public static boolean isCookieMissing() {
        return cookie == null;
    }

    public static boolean hasCustomerDisplay() {
        return !ToolsCore.isNullOrEmpty(getCookie().context_customer_display);
    }

    /**
     * Only an is_rtl value of exactly 1 counts as right-to-left.
     */
    public static boolean isRtl() {
        return getLocalization().is_rtl == 1;
    }

    /**
     * Overwrites all three statics, and any missing key sets its field to null.
     */
    public static void loadAppSettings() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(instance);
        appId = sharedPref.getString("app_id", null);
        wsUrl = sharedPref.getString("ws_url", null);
        wsKey = sharedPref.getString("ws_key", null);
    }

    public static String getFirebaseId() {
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("firebase_id", null);
    }

    /**
     * Editor.putString with a null value removes that key, so saving a null field deletes the
     * stored setting.
     */
    public static void saveAppSettings() {
        HashMap<String, String> objects = new HashMap<>();
        objects.put("app_id", appId);
        objects.put("ws_url", wsUrl);
        objects.put("ws_key", wsKey);
        saveToPreferences(objects);
    }

    /**
     * instance must be set before loadAppSettings, because it opens preferences through instance.
     * Settings are loaded only when at least one of the three is null or empty, and then all three
     * are replaced.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        instance = this;
        if (ToolsCore.isNullOrEmpty(appId)
                || ToolsCore.isNullOrEmpty(wsUrl)
                || ToolsCore.isNullOrEmpty(wsKey)
        )
            loadAppSettings();
        createNotificationChannel();
    }
}
