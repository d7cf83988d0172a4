/*
 * Shows the shop's first-use welcome pages in a pager, then continues start-up. A Next button
 * advances one page at a time and reads Start on the last page. The position label shows "n /
 * total" only when there is more than one page. Back steps to the previous page before leaving the
 * screen. Finishing, whether from the last page or because there are no pages, marks first use as
 * passed in the cookie and writes it. It then opens the login screen when the shop forces login,
 * or the home screen otherwise.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.StartupRouter;
import ir.torravel.prestashop.CoreClasses.CookieCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.productlist.WelcomePagerAdapter;

/**
 * First-use pages (StartupRouter.shopInfo.data.welcome), then the home screen.
 */
public class WelcomeActivity extends StartupRouter {
    private ViewPager pager;
    private WelcomePagerAdapter adapter;
    private Button nextButton;
    private TextView positionLabel;

    /**
     * True on the final page, e.g. with 3 pages the current item 2 is >= 2. With a single page it
     * is true from the start, so the button reads Start at once.
     */
    private boolean isLastPage() {
        return pager.getCurrentItem() >= adapter.getCount() - 1;
    }

    private void updateControls() {
        nextButton.setText(isLastPage() ? Tr.trans("Start") : Tr.trans("Next"));
        // Label only with two or more pages, e.g. "2 / 3" on the middle page; a single page leaves
        // it blank.
        if (adapter.getCount() > 1)
            positionLabel.setText(ToolsCore.displayDigits((pager.getCurrentItem() + 1) + " / " + adapter.getCount()));
        else
            positionLabel.setText("");
    }

    private void onNextClicked() {
        // A page change fires onPageSelected, which refreshes the button text and label.
        if (isLastPage()) finishWelcome();
        else pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /**
     * The pages are shown once: the cookie remembers it. Then start-up goes on as the splash would:
     * forced login, else the home screen.
     */
    private void finishWelcome() {
        CookieCore.Cookie cookie = G.getCookie();
        cookie.user_preferences.first_use_passed = true;
        // Written before navigating, so the pages are skipped on later starts even if login is
        // still pending.
        cookie.write();
        if (shopInfo != null && shopInfo.data != null && shopInfo.data.force_login == 1) {
            // StartupRouter.onActivityResult takes the result (request code 1).
            openLogin();
            // This screen is not finished here, so it is still present when the login result
            // arrives.
            return;
        }
        openMain();
        // Finished after opening home, so Back from home does not return to the welcome pages.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back turns the pages back first.
        if (pager != null && pager.getCurrentItem() > 0) pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any missing level or an empty page list means there is nothing to show.
        if (shopInfo == null || shopInfo.data == null || shopInfo.data.welcome == null
                || shopInfo.data.welcome.pages == null || shopInfo.data.welcome.pages.size() == 0) {
            // Nothing to show: go on at once.
            if (shopInfo != null && shopInfo.data != null) {
                // With shop data present, the flag is still set and start-up goes on.
                finishWelcome();
                return;
            }
            // Without shop data the screen closes without marking first use or opening another
            // screen.
            finish();
            return;
        }
        // Runs before setContentView so the inflated layout picks up what it sets.
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_welcome);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Welcome"));

        pager = findViewById(R.id.welcomePager);
        adapter = new WelcomePagerAdapter(this, shopInfo.data.welcome.pages);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });

        positionLabel = findViewById(R.id.welcomeLabelPosition);
        HomeLayoutBuilder.applyDefaultTextColor(positionLabel);
        nextButton = findViewById(R.id.welcomeButtonNext);
        nextButton.setTypeface(HomeLayoutBuilder.loadFont(this));
        nextButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        nextButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        nextButton.setOnClickListener(view -> onNextClicked());
        // ViewPager does not call onPageSelected for the initial page, so the controls are set
        // once by hand.
        updateControls();
    }
}
