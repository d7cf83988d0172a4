/*
 * Shows one button per language from chooseLocaleData. A tap stores that language's id and iso
 * code in the cookie, sets localeChosen and language topics, and starts SplashActivity again
 * before closing. When there is nothing to choose, onCreate takes the same exit at once.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.LocalizationCore;
import ir.torravel.prestashop.CoreClasses.NotificationTopicCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;

/**
 * First-use language chooser, opened by SplashActivity when get_shop_info carries choose_locale.
 * The choice goes into the cookie and start-up runs again in that language.
 */
public class ChooseLocaleActivity extends ApiActivity {
    /**
     * True once a language was chosen in this run; SplashActivity then stops sending is_first_use.
     */
    public static boolean localeChosen = false;
    /**
     * Set by SplashActivity before the start.
     */
    public static WebServiceCore.ChooseLocale chooseLocaleData;

    /**
     * Full-width styled buttons with an 8 dp bottom gap. The label falls back to the iso code when
     * the language has no name.
     */
    private void addLanguageButton(LinearLayout container, LocalizationCore.Language language) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(ToolsCore.isNullOrEmpty(language.name) ? language.iso_code : language.name);
        button.setTypeface(HomeLayoutBuilder.loadFont(this));
        HomeLayoutBuilder.styleButton(button, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, ToolsCore.dpToPx(8));
        button.setLayoutParams(params);
        button.setOnClickListener(view -> chooseLanguage(language));
        container.addView(button);
    }

    /**
     * Writes the cookie before goOn so the restarted splash already sends the new id_lang.
     */
    private void chooseLanguage(LocalizationCore.Language language) {
        CookieCore.Cookie cookie = G.getCookie();
        cookie.id_lang = language.id_lang;
        cookie.lang_iso_code = language.iso_code;
        cookie.write();
        goOn();
    }

    /**
     * Marks the choice as made and starts the splash again; it asks get_shop_info with the
     * cookie's id_lang.
     */
    private void goOn() {
        // Set before restarting, so the next splash run sees that the choice was made.
        localeChosen = true;
        // Called after the cookie write in chooseLanguage, so the topics follow the language just
        // chosen; on the empty path they follow the current one.
        NotificationTopicCore.setLanguageTopics();
        Intent intent = new Intent(this, SplashActivity.class);
        // A splash still under this screen is replaced by a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_choose_locale);
        // A title from the server wins over the translated default.
        String title = chooseLocaleData == null || ToolsCore.isNullOrEmpty(chooseLocaleData.title) ?
                Tr.trans("Choose your language") : chooseLocaleData.title;
        HomeLayoutBuilder.setupToolbarTitle(this, title);

        // Missing data, a missing list and an empty list are all treated alike.
        if (chooseLocaleData == null || chooseLocaleData.languages == null || chooseLocaleData.languages.size() == 0) {
            // Nothing to choose from: go on with the current language.
            goOn();
            return;
        }
        LinearLayout container = findViewById(R.id.chooseLocaleLanguagesContainer);
        for (LocalizationCore.Language language : chooseLocaleData.languages)
            addLanguageButton(container, language);
    }
}
