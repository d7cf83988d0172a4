/*
 * Shows a multi-choice dialog of the configured notification topics, with boxes pre-checked from
 * the topic ids saved in the cookie's user preferences. On OK it rebuilds the saved list, calls
 * topic() to subscribe or unsubscribe each configured topic, and writes the cookie.
 * setLanguageTopics subscribes to the topic for the current language and unsubscribes from the
 * topics of every other known language. Every topic change goes through topic(), which ignores the
 * IllegalStateException thrown when no Firebase app exists.
 */
package ir.torravel.prestashop.CoreClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.G;

import java.util.ArrayList;

public class NotificationTopicCore {
    /**
     * Returns without a dialog when the topic list is null or empty.
     */
    public static void askUserTopics(Activity activity, boolean first_use) {
        if (first_use && G.getConfiguration().subscribe_on_first_use == 0) return; // return when selection on first use is disabled
        if (G.getConfiguration().notification_topics == null || G.getConfiguration().notification_topics.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = Tr.trans("Please select your favorite topics.");
        if (first_use) message += " " + Tr.trans("You can change them at any time in your account.");
        builder.setTitle(message);
        int n = G.getConfiguration().notification_topics.size();
        CookieCore.Cookie cookie = G.getCookie();

        // Without a non-empty saved topic list, every box starts unchecked.
        boolean hasSavedTopics = (cookie.user_preferences.subscribed_notification_topics != null && cookie.user_preferences.subscribed_notification_topics.size() > 0);
        String[] topicNames = new String[n];
        boolean[] selected = new boolean[n];
        for (int i = 0; i < n; i++) {
            String topicId = G.getConfiguration().notification_topics.get(i).id;
            topicNames[i] = G.getConfiguration().notification_topics.get(i).name;
            selected[i] = (hasSavedTopics && cookie.user_preferences.subscribed_notification_topics.contains(topicId));
        }
        // The listener writes into the same selected array that the OK handler reads later, so the
        // handler sees the user's final checks. Cancel only dismisses the dialog and leaves the
        // cookie untouched.
        builder.setMultiChoiceItems(topicNames, selected, (dialogInterface, i, isChecked) -> selected[i] = isChecked);
        builder.setPositiveButton(Tr.trans("OK"), (dialogInterface, i) -> {
            // The saved list is replaced rather than edited, so unchecked topics drop out and each
            // configured topic is explicitly subscribed or unsubscribed.
            cookie.user_preferences.subscribed_notification_topics = new ArrayList<>();
            for (int j = 0; j < selected.length; j++) {
                String topicId = G.getConfiguration().notification_topics.get(j).id;
                if (selected[j]) {
                    cookie.user_preferences.subscribed_notification_topics.add(topicId);
                    topic(topicId, true);
                }
                else topic(topicId, false);
            }
            // The cookie is written once, after the whole loop, so the saved list is stored only
            // when complete.
            cookie.write();
        });
        builder.setNegativeButton(Tr.trans("Cancel"), (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
        // change background color of alert dialog
        if (alert.getWindow() != null) alert.getWindow().setBackgroundDrawableResource(android.R.color.white);

        // change font of title
        int textViewId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        // getIdentifier returns 0 when no such id exists, so the title is styled only if the
        // platform provides it.
        if (textViewId > 0) {
            TextView tv = alert.findViewById(textViewId);
            if (tv != null) {
                tv.setTypeface(HomeLayoutBuilder.loadFont(activity));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // Turning off single-line mode lets the longer first-use message wrap instead of
                // being cut off.
                tv.setSingleLine(false);
            }
        }
    }

    /**
     * Subscribes to the current language's topic and unsubscribes from the other languages' topics.
     */
    public static void setLanguageTopics() {
        CookieCore.Cookie cookie = G.getCookie();
        // With no current language code, nothing is subscribed or unsubscribed.
        if (cookie.lang_iso_code == null) return;
        topic("lang_" + cookie.lang_iso_code, true);
        ArrayList<LocalizationCore.Language> languages = G.getLocalization().languages;
        if (languages == null) return;
        for (LocalizationCore.Language language : languages) {
            // For example, with a current code of "en" and known languages "en" and "de",
            // "lang_en" is subscribed above and only "lang_de" is unsubscribed here.
            if (!language.iso_code.equals(cookie.lang_iso_code)) topic("lang_" + language.iso_code, false);
        }
    }

    /**
     * Google's topic server is outside. Without a Firebase app in the process (no push
     * configuration), getInstance throws; the choice is then only kept in the cookie.
     */
    private static void topic(String topic, boolean subscribe) {
        // The subscribe and unsubscribe calls return Firebase tasks that are not awaited here, so
        // a failure after the call starts is not reported to the caller.
        try {
            if (subscribe) FirebaseMessaging.getInstance().subscribeToTopic(topic);
            else FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        } catch (IllegalStateException e) {
            // no Firebase app
        }
    }

    class NotificationTopic {
        String id;
        String name;
    }
}
