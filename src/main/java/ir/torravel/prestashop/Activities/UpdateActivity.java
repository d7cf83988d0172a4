/*
 * Shows the update message from the shop's version info, with an Update button that opens the
 * given link outside the app. Unless the update is forced, a Continue button resumes the start-up
 * path. All state comes from the inherited shopInfo: onCreate copies its version info into
 * versionInfo, and every later method reads that copy. When the update is forced, Continue is
 * hidden and Back at start-up ends the whole task, so the link is the only way forward. Over an
 * active home screen, Continue and Back both just close this screen.
 */
package ir.torravel.prestashop.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.StartupRouter;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.CoreClasses.WebServiceCore;
import ir.torravel.prestashop.G;

/**
 * Offers a new version of the app. Reads StartupRouter.shopInfo.data.version_info, set by the
 * splash (start-up) or by ApiActivity (version check from the drawer).
 */
public class UpdateActivity extends StartupRouter {
    private WebServiceCore.VersionInfo versionInfo;

    private boolean isForced() {
        // Only a force value of exactly 1 counts; a missing versionInfo reads as not forced.
        return versionInfo != null && versionInfo.force == 1;
    }

    private void openUpdateLink() {
        // versionInfo is not null here, because the button gets its listener only after onCreate
        // has set it.
        if (ToolsCore.isNullOrWhiteSpace(versionInfo.link)) {
            ToolsCore.operationFailed();
            return;
        }
        try {
            // The link is trimmed before parsing. If no app can open it, a failure is reported and
            // the screen stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.link.trim())));
        } catch (ActivityNotFoundException e) {
            ToolsCore.operationFailed();
        }
    }

    /**
     * Goes on the way the splash would after this screen: welcome, forced login, then the home
     * screen. Opened over a running home screen (version check), it only closes.
     */
    private void goOn() {
        if (MainActivity.isActive) {
            finish();
            return;
        }
        // shopInfo may be null here. Data is then null, which skips the welcome and login steps
        // and goes straight to the home screen.
        WebServiceCore.GetShopInfoData data = shopInfo == null ? null : shopInfo.data;
        if (data != null && data.welcome != null) {
            openWelcome();
            finish();
            return;
        }
        if (data != null && data.force_login == 1) {
            // StartupRouter.onActivityResult takes the result (request code 1).
            openLogin();
            // Unlike the other branches, this one does not finish the screen, so the login result
            // can come back to it.
            return;
        }
        openMain();
        finish();
    }

    @Override
    public void onBackPressed() {
        // A required update at start-up leaves no way into the app.
        if (isForced() && !MainActivity.isActive) finishAffinity();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any missing step in the chain closes the screen before the layout is set, so later code
        // reads versionInfo without further checks.
        if (shopInfo == null || shopInfo.data == null || shopInfo.data.version_info == null) {
            finish();
            return;
        }
        versionInfo = shopInfo.data.version_info;

        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_update);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("New version"));

        TextView messageLabel = findViewById(R.id.updateLabelMessage);
        HomeLayoutBuilder.setStyledText(messageLabel, versionInfo.message);
        messageLabel.setTypeface(HomeLayoutBuilder.loadFont(this));

        Button updateButton = findViewById(R.id.updateButtonUpdate);
        updateButton.setText(Tr.trans("Update"));
        updateButton.setTypeface(HomeLayoutBuilder.loadFont(this));
        // Both colours are HTML colour strings from the app configuration, converted by
        // ToolsCore.fromHtml.
        updateButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        updateButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        updateButton.setOnClickListener(view -> openUpdateLink());

        Button continueButton = findViewById(R.id.updateButtonContinue);
        // The button is hidden rather than disabled, so a forced update offers only the Update
        // button.
        if (isForced()) {
            continueButton.setVisibility(View.GONE);
        } else {
            continueButton.setText(Tr.trans("Continue"));
            continueButton.setTypeface(HomeLayoutBuilder.loadFont(this));
            HomeLayoutBuilder.styleButton(continueButton, true);
            continueButton.setOnClickListener(view -> goOn());
        }
    }
}
