/*
 * Builds the floating action buttons shown in the activity's mainSocialContainer from a list of
 * LayoutCore.Fab entries, which is cached in a static field and persisted as JSON. refreshFabs
 * gets the list from getFabs, which decodes the "fabs" preference on first use. Entry 0 becomes
 * the main button and the remaining entries go into mainSocialInnerContainer. With one entry the
 * main button runs its own action; with more, it fades the inner container in and out, and each
 * inner button runs its own action. A click maps the fab's action string to a phone call, a
 * contact request, an in-app or browser link, or a share chooser.
 */
package ir.torravel.prestashop.Classes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.google.gson.reflect.TypeToken;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.ImageCore;
import ir.torravel.prestashop.CoreClasses.LayoutCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

import java.util.ArrayList;
import java.util.HashMap;

public class FabController {
    /**
     * Static, so every FabController shares this list. Null means it is not loaded yet, and
     * saveFabs replaces it so later refreshes skip decoding.
     */
    private static ArrayList<LayoutCore.Fab> cachedFabs = null;
    /**
     * Converted from dp once per controller. The vertical margin uses half of this value, so each
     * fab gets 8dp left and right and 4dp top and bottom.
     */
    private final int marginPx = ToolsCore.dpToPx(8);
    private final int paddingPx = ToolsCore.dpToPx(6);
    private ApiActivity activity;

    public FabController(ApiActivity activity) {
        this.activity = activity;
    }

    /**
     * bindAction only decides whether the fab's own click action is bound. The background is
     * applied either way.
     */
    private View createFabView(LayoutCore.Fab fab, boolean bindAction, ViewGroup parent) {
        View view;
        // A size below 1, including 0 when the entry sets none, falls back to 56dp. For example,
        // size 0 gives 56dp and size 40 gives 40dp. Width and height are equal, so the oval
        // background is drawn as a circle.
        int fabSizeDp = fab.size < 1 ? 56 : fab.size;
        int fabSizePx = ToolsCore.dpToPx(fabSizeDp);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fabSizePx, fabSizePx);

        // An image URL takes precedence over the icon text. An image object whose url is null or
        // empty falls through to the text button.
        if (fab.image != null && !ToolsCore.isNullOrEmpty(fab.image.url)) {
            ImageButton imageButton = new ImageButton(activity);
            view = imageButton;
            ImageLoader.loadImage(activity, fab.image.url, imageButton);
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            // The parent is passed only for inflation with attachToRoot false, so nothing is added
            // here and the caller adds the view. The layout params set below replace whatever
            // inflation produced.
            AppCompatButton button = (AppCompatButton) activity.getLayoutInflater().inflate(R.layout.no_foreground_button, parent, false);
            view = button;
            button.setText(fab.icon);
            button.setTextColor(ToolsCore.fromHtml(fab.color_fg));
        }

        layoutParams.setMargins(marginPx, marginPx / 2, marginPx, marginPx / 2);
        view.setLayoutParams(layoutParams);
        // Without a background colour the content fills the whole size. With one, the 6dp padding
        // keeps the image or text inside the circle.
        if (ToolsCore.isNullOrEmpty(fab.color_bg)) {
            view.setPadding(0, 0, 0, 0);
        } else {
            view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        }
        // refreshFabs passes false for the main fab when there are several entries, because it
        // installs the toggle listener on that button instead.
        if (bindAction)
            bindClickAction(view, fab);
        // The oval is set even when color_bg is empty. Its colour is then whatever fromHtml
        // returns for that value.
        applyBackgroundColor(view, fab);
        return view;
    }

    /**
     * The view only becomes INVISIBLE when the animation ends. Until then it stays VISIBLE, and
     * the toggle in refreshFabs reads that state on the next click.
     */
    private void fadeOut(View view) {
        view.animate()
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private void applyBackgroundColor(View view, LayoutCore.Fab fab) {
        // A new drawable is made per view, so fabs never share one background instance.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ToolsCore.fromHtml(fab.color_bg));
        view.setBackground(circle);
    }

    private void openFabLink(LayoutCore.Fab fab, int linkType) {
        String url;
        // When customer_centric is 1, "&id=" and the customer id are appended to the link. For
        // example, link "x?p=1" with customer 42 gives "x?p=1&id=42". Any other value uses the
        // link unchanged.
        url = fab.customer_centric == 1 ? fab.link + "&id" + "=" + G.getCookie().id_customer : fab.link;
        // bindClickAction passes linkType 1 for in-app links and 0 for browser links.
        ToolsCore.openLink(activity, url, linkType, fab.name);
    }

    public static void saveFabs(ArrayList<LayoutCore.Fab> fabs) {
        // The cache is updated before writing, so getFabs returns the new list at once. The views
        // change only when refreshFabs runs again.
        cachedFabs = fabs;
        HashMap<String, String> values = new HashMap<>();
        values.put("fabs", ToolsCore.jsonEncode(fabs));
        G.saveToPreferences(values);
    }

    private static ArrayList<LayoutCore.Fab> getFabs() {
        // Decoded only while the cache is null. If decoding yields null, the cache stays null and
        // the next call reads the preference again.
        if (cachedFabs == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(G.getContext());
            cachedFabs = ToolsCore.jsonDecode(pref.getString("fabs", null), new TypeToken<ArrayList<LayoutCore.Fab>>() {
            }.getType());
        }
        return cachedFabs;
    }

    private void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before animating, so the fade starts from fully transparent whatever
        // alpha a previous run left.
        view.setAlpha(0f);
        view.animate()
                .alpha(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void bindClickAction(View view, LayoutCore.Fab fab) {
        view.setOnClickListener(v -> {
            int action;
            // The action string is first turned into a code, and the code then picks the
            // behaviour. An unknown string gives -1, which matches no case, so the click does
            // nothing.
            switch (fab.action) {
                case "call":
                    action = 0;
                    break;
                case "contact":
                    action = 1;
                    break;
                case "url_app":
                    action = 2;
                    break;
                case "url_browser":
                    action = 3;
                    break;
                case "url_share":
                    action = 4;
                    break;
                default:
                    action = -1;
            }
            switch (action) {
                case 0:
                    // The fab's content field supplies the number passed to the call helper.
                    ToolsCore.makePhoneCall(activity, fab.content);
                    break;
                case 1:
                    activity.requestContact(fab.name);
                    break;
                case 2:
                    openFabLink(fab, 1);
                    break;
                case 3:
                    openFabLink(fab, 0);
                    break;
                case 4:
                    // Body and link are joined with CRLF. For example, body "Look" and link "L"
                    // give "Look\r\nL".
                    String text = fab.share_body + "\r\n" + fab.link;
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fab.share_subject);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(shareIntent, Tr.trans("Share using...")));
                    break;
            }
        });
    }

    public void refreshFabs() {
        LinearLayout fabContainer = activity.findViewById(R.id.mainSocialContainer);
        LinearLayout innerFabContainer = activity.findViewById(R.id.mainSocialInnerContainer);
        ArrayList<LayoutCore.Fab> fabs = getFabs();
        // A missing or empty list hides the whole container and returns before any old buttons are
        // removed.
        if (fabs == null || fabs.size() == 0) {
            fabContainer.setVisibility(View.GONE);
            return;
        }
        // Previous buttons are cleared so repeated refreshes don't stack duplicates. removeViews
        // keeps child 0 of the outer container, and when that is the only child it removes
        // nothing.
        innerFabContainer.removeAllViews();
        fabContainer.removeViews(1, fabContainer.getChildCount() - 1);
        // The main fab binds its own action only when it is the sole entry.
        View mainFab = createFabView(fabs.get(0), fabs.size() == 1, fabContainer);
        fabContainer.addView(mainFab);
        fabContainer.setVisibility(View.VISIBLE);
        if (fabs.size() == 1) return;
        mainFab.setOnClickListener(v -> {
            if (innerFabContainer.getVisibility() == View.VISIBLE) {
                fadeOut(innerFabContainer);
            } else {
                fadeIn(innerFabContainer);
            }
        });
        // Each entry is inserted at index 0, so later entries come first. For fabs A, B, C the
        // inner container's children end up in the order C, B.
        for (int i = 1; i < fabs.size(); i++)
            innerFabContainer.addView(createFabView(fabs.get(i), true, innerFabContainer), 0);
    }
}
