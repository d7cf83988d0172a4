/*
 * Startup screen that reads app id, web service address, key and splash look from the manifest
 * metadata, then asks the server for shop information. When the request fails, the web service
 * address is varied step by step (scheme, www prefix) and the request is retried. When that runs
 * out, retry and close buttons appear. A good answer stores localization, configuration and the
 * cookie data, then routes to the first screen that applies. If the main screen is already active,
 * the splash hands over to it at once.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.StartupRouter;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;

import java.util.HashMap;
import java.util.Locale;

/**
 * Splash activity
 */

public class SplashActivity extends StartupRouter {
    //region Properties
    /**
     * Web service url read from the app's metadata
     */
    private String wsUrl = null;
    //endregion

    //region Views
    private View splashContainer;

    /**
     * The image's scale type comes from the "splash_scale_type" metadata.
     */
    private ImageView splashImage;

    private ProgressBar progressBar;

    private Button retryButton, closeButton;
    //endregion

    //region Helpers
    /**
     * Method that extracts string from the bundle
     *
     * @param bundle Extras information provided to the app
     * @param key The value to extract
     * @return String value of the key
     */
    private String getMetaString(Bundle bundle, String key) {
        // A missing key gives an empty string, so the callers' "#" prefix makes "#", which is then
        // checked or passed to the color parser.
        Object o = bundle.get(key);
        return o == null ? "" : o.toString();
    }
    //endregion

    //region Methods
    /**
     * Method that parses shop information response
     *
     * @param responseJson Shop information response
     */
    private void showShopInfo(String responseJson) {
        WebServiceCore.GetShopInfoResponse rsp = ToolsCore.jsonDecode(responseJson, WebServiceCore.GetShopInfoResponse.class);
        if (rsp != null) {
            if (rsp.hasError) {
                showRetry();
                ToolsCore.displayErrors(this, rsp.errors);
                return;
            }

            if (rsp.data != null && !rsp.data.hasError) {
                // Localization, configuration and the cookie are updated before any screen opens.
                // shopInfo is set here because the open methods read it, for example
                // openLocaleChooser reads shopInfo.data.choose_locale.
                G.setLocalization(rsp.data.localization);
                G.setConfiguration(rsp.data.configuration);
                CookieCore.update(rsp);
                shopInfo = rsp;

                // Only the first match opens, in this order: locale chooser, update, welcome,
                // forced login, then main. The splash closes behind each but the forced login,
                // whose result it waits for.
                if (rsp.data.choose_locale != null) {
                    openLocaleChooser();
                    finish();
                    return;
                }
                if (rsp.data.version_info != null) {
                    openUpdate();
                    finish();
                    return;
                }
                if (rsp.data.welcome != null) {
                    openWelcome();
                    finish();
                    return;
                }
                if (rsp.data.force_login == 1) {
                    openLogin();
                    return;
                }

                openMain();
                finish();
                return;
            }

            if (rsp.data != null) {
                showRetry();
                ToolsCore.displayErrors(this, rsp.data.errors);
                return;
            }
        }

        // Reached when the JSON does not decode, or when there is no data and no top-level error.
        showRetry();
    }

    /**
     * Method that tries to get shop information
     */
    private void loadShopInfo() {
        // Returns the screen to its loading state, so a retry hides the buttons again.
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();

        params.put("version_name", ToolsCore.getVersionName(this));
        params.put("device_language", Locale.getDefault().getLanguage());
        G.loadAppSettings();
        // "is_first_use" is sent only when no locale has been chosen in ChooseLocaleActivity and
        // the cookie does not mark first use as passed.
        if (!ChooseLocaleActivity.localeChosen && !G.getCookie().user_preferences.first_use_passed) {
            params.put("is_first_use", "1");
        }
        // A null tag from sendRequest shows the retry buttons at once.
        if (RequestHelper.sendRequest(this, "get_shop_info", params) == null) {
            showRetry();
        }
    }

    /**
     * Method that shows retry button to the user
     */
    protected void showRetry() {
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }
    //endregion

    //region Helpers
    /**
     * Method that opens locale chooser activity
     */
    private void openLocaleChooser() {
        ChooseLocaleActivity.chooseLocaleData = shopInfo.data.choose_locale;
        Intent i = new Intent(this, ChooseLocaleActivity.class);
        startActivity(i);
    }
    //endregion

    //region Views Binding
    /**
     * Method that binds views of the page with their event handlers
     */
    protected void bindViews() {
        splashContainer = findViewById(R.id.splashContainer);

        splashImage = findViewById(R.id.splashImageView);

        progressBar = findViewById(R.id.splashProgressBar);

        retryButton = findViewById(R.id.splashButtonRetry);

        // Retry repeats the whole shop information request, and close ends the splash.
        retryButton.setOnClickListener(v -> loadShopInfo());

        closeButton = findViewById(R.id.splashButtonClose);

        closeButton.setOnClickListener(v -> finish());
    }
    //endregion

    //region API
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!success) {
            if (!G.forceHttp && G.wsUrl.contains("https://")) {
                G.forceHttp = true;

                loadShopInfo();
                return false;
            }
            if (!G.forceHttps && !G.wsUrl.contains("https://")) {
                G.forceHttps = true;

                loadShopInfo();
                return false;
            }
            if (!G.stripWww && G.wsUrl.contains("://www.")) {
                G.stripWww = true;

                loadShopInfo();
                return false;
            }
            if (!G.addWww && !G.wsUrl.contains("://www.")) {
                G.addWww = true;

                loadShopInfo();
                return false;
            }
            // If the address from the metadata differs from G.wsUrl, all four flags are cleared
            // and the metadata address is put back, but the user must press retry. On the next
            // failure the addresses match, so this step does not repeat.
            if (!ToolsCore.isNullOrEmpty(wsUrl) && !wsUrl.equals(G.wsUrl)) {
                G.forceHttp = false;
                G.forceHttps = false;
                G.stripWww = false;
                G.addWww = false;

                G.wsUrl = wsUrl;
                showRetry();
                return false;
            }

            showRetry();
            return false;
        }

        // A successful transport goes on to decode and route.
        showShopInfo(content);
        return true;
    }
    //endregion

    //region Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the main screen is already active, the splash opens main and closes before setting
        // any layout.
        if (MainActivity.isActive) {
            openMain();
            finish();
            return;
        }

        try {
            // Window features must be requested before setContentView. Failures here are ignored,
            // so a screen that cannot go full screen still loads.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }

        setContentView(R.layout.activity_splash);

        bindViews();
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            G.appId = metaData.getString("app_id");
            G.wsUrl = metaData.getString("ws_url");
            G.wsKey = metaData.getString("ws_key");
            G.saveAppSettings();
            // The metadata address is also kept here, apart from G.wsUrl, as the fallback that
            // handleResponse restores.
            wsUrl = metaData.getString("ws_url");

            // 1 gives CENTER_CROP and 2 gives FIT_XY. 0 or any other value gives FIT_CENTER.
            switch (metaData.getInt("splash_scale_type", 0)) {
                case 0:
                default:
                    splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;

                case 1:
                    splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;

                case 2:
                    splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
            }

            // The metadata colors are stored without "#". The progress color is applied only if it
            // parses as a valid color, while the background color is passed to fromHtml unchecked.
            String bgColor = "#" + getMetaString(metaData, "splash_color");
            splashContainer.setBackgroundColor(ToolsCore.fromHtml(bgColor));

            String pgColor = "#" + getMetaString(metaData, "progress_bar_color");
            if (ToolsCore.isHtmlColor(pgColor)) {
                progressBar.getIndeterminateDrawable().setColorFilter(ToolsCore.fromHtml(pgColor), PorterDuff.Mode.SRC_IN);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the metadata cannot be read, the error is printed and the shop request still runs
            // below.
            e.printStackTrace();
        }

        loadShopInfo();
    }
    //endregion
}
