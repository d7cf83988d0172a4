/*
 * Drives the shop app's product page under Robolectric. It covers opening the page from a
 * home-page slider card, choosing combinations, the wish list and stock alerts, sharing, features,
 * attachments and video, reviews, price and stock rules, adding to the cart with customizations,
 * and the image pager. A page is reached by scrolling the home slider until the card's text is
 * attached, tapping it, then waiting until the page container is visible. This class's find skips
 * views that are not visible, and its tap settles after each click. Assertions check both the
 * screen and the stub shop's recorded state: cart lines, wish lists, alerts, customization values
 * and uploads.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.AddProductCommentActivity;
import ir.torravel.prestashop.Activities.AttachmentsActivity;
import ir.torravel.prestashop.Activities.FeaturesActivity;
import ir.torravel.prestashop.Activities.FullScreenImageActivity;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.OrderStep1Activity;
import ir.torravel.prestashop.Activities.ProductCommentsActivity;
import ir.torravel.prestashop.Activities.ProductPageActivity;
import ir.torravel.prestashop.Activities.ReplyProductCommentActivity;
import ir.torravel.prestashop.Activities.VideoViewActivity;
import ir.torravel.prestashop.Activities.WebViewActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.productlist.ImagePagerAdapter;
import ir.torravel.prestashop.productlist.ProductAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ProductPageTest extends AppHarness {
    /** Taps the card (the nearest clickable parent) that shows the text. */
    static void tapText(View root, String text) {
        // Uses this class's find, so text in views that are not visible never becomes the tap
        // target.
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** A tap as a finger gives it: a CustomButton takes clicks on its inner container. */
    static void tap(View v) {
        // Settles after the click, so the page's reaction is already on screen when tap returns.
        View inner = v.findViewById(R.id.customButtonContainer);
        (inner != null ? inner : v).performClick();
        settle();
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    static View find(View v, String text) {
        // Stops at any view that is not VISIBLE, so nothing inside a gone or invisible subtree is
        // matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    static <T extends View> T first(View v, Class<T> cls) {
        // Depth-first, checking the view itself before its children. Returns the first view of the
        // class, or null when there is none.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    /** The page as the app opens it: from the product card on the home page (its slider scrolled). */
    ProductPageActivity openFromHome(String name) {
        return openFrom(startApp(), name);
    }

    ProductPageActivity openFrom(MainActivity main, String name) {
        View root = main.getWindow().getDecorView();
        RecyclerView slider = first(root, RecyclerView.class);
        // Scrolls the first RecyclerView of the home screen one position at a time until the
        // card's text is attached, bounded by the item count. Only attached item views can be
        // found. If the text never appears, tapText's assertion fails.
        for (int i = 0; find(root, name) == null && i < slider.getAdapter().getItemCount(); i++) {
            slider.scrollToPosition(i);
            settle();
        }
        tapText(root, name);
        // follow yields the page once it has started; shown then waits until its content is ready.
        return shown(follow(main, ProductPageActivity.class));
    }

    static ProductPageActivity shown(ProductPageActivity page) {
        // The test treats the container turning VISIBLE as the page being ready, then settles to
        // run whatever that step posted.
        pumpUntil(() -> page.findViewById(R.id.productPageContainer).getVisibility() == View.VISIBLE);
        settle();
        return page;
    }

    static ViewPager pager(ProductPageActivity page) {
        // The image pager is the first child of the full-size container.
        return (ViewPager) ((ViewGroup) page.findViewById(R.id.productPageViewFullSizeContainer)).getChildAt(0);
    }

    static String shownImage(ProductPageActivity page) {
        ViewPager p = pager(page);
        // Reads the URL of the image the pager shows now, from its adapter by the current
        // position.
        return ((ImagePagerAdapter) p.getAdapter()).getImageUrl(p.getCurrentItem());
    }

    static String text(ProductPageActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNamePriceImagesDescriptionAndAvailability() {
        MainActivity main = startApp();
        ProductPageActivity page = openFrom(main, "Hummingbird printed t-shirt");
        List<String> t = textsOf(page);
        assertTrue(t.toString(), t.contains("Hummingbird printed t-shirt"));
        // The price is 80% of the old price, 22.00 × 0.8 = 17.60.
        assertEquals("$17.60", text(page, R.id.productPageLabelPrice));
        assertEquals("$22.00", text(page, R.id.productPageLabelOldPrice));
        assertEquals("In stock", text(page, R.id.productPageLabelAvailability));
        assertEquals("In stock: 20 items", text(page, R.id.productPageLabelQuantity));
        assertTrue(t.toString(), t.contains("Regular fit, round neckline, short sleeves. Made of extra long staple pima cotton."));
        // the default combination (S, white) shows its own image, the cover
        assertEquals(1, pager(page).getAdapter().getCount());
        assertTrue(shownImage(page), shownImage(page).contains("/img/p/1-"));
        tap(page, R.id.productPageButtonSwitchDescription);
        assertEquals(View.VISIBLE, page.findViewById(R.id.productPageLabelDescriptionContainer).getVisibility());
        // the page's product sliders keep no recycled item views of the home page's sliders
        RecyclerView homeSlider = first(main.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView slider = first(page.findViewById(R.id.productPageBottomContainer), RecyclerView.class);
        assertTrue(slider.getAdapter() instanceof ProductAdapter);
        // Different pools prove that the page's slider shares no recycled view holders with the
        // home slider.
        assertNotSame(homeSlider.getRecycledViewPool(), slider.getRecycledViewPool());
        // a description's videos, on one line or over several, each become their own play button
        TextView description = new TextView(page);
        new LinearLayout(page).addView(description);
        // Three video tags go in: one before a paragraph, one after a newline, and one whose
        // attributes are split over lines. Each src must become its own performClick call, and the
        // paragraph text must stay.
        WebView web = HomeLayoutBuilder.replaceTextWithVideoWebView(page, description, "<video src=\"/v/1.mp4\"></video>"
                + "<p>Between</p><video src=\"/v/2.mp4\"></video>\n<video\ncontrols src=\"/v/3.mp4\"></video>", "");
        // The HTML is read back from what the WebView was asked to load with a base URL.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        for (int i = 1; i <= 3; i++) assertTrue(html, html.contains("performClick('/v/" + i + ".mp4')"));
        assertTrue(html, html.contains("<p>Between</p>"));
    }

    /** Picks a size in the spinner and a colour swatch, as a finger would. */
    static void choose(ProductPageActivity page, int size, int color) {
        // The size spinner is the first Spinner in the combinations container, and the colour
        // swatches are its first RecyclerView. Choices are positions, so they follow the order the
        // options appear on screen.
        first(page.findViewById(R.id.productPageCombinationsContainer), Spinner.class).setSelection(size);
        settle();
        RecyclerView colors = first(page.findViewById(R.id.productPageCombinationsContainer), RecyclerView.class);
        // findViewHolderForAdapterPosition returns only holders that are laid out, which is why
        // the size choice is settled first.
        colors.findViewHolderForAdapterPosition(color).itemView.performClick();
        settle();
    }

    @Test
    public void choosingOptionsShowsThatCombination() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        choose(page, 2, 1); // L, black
        assertEquals("$19.36", text(page, R.id.productPageLabelPrice));
        assertEquals("Reference: demo_1_l_b", text(page, R.id.productPageLabelReference));
        assertEquals("In stock: 8 items", text(page, R.id.productPageLabelQuantity));
        // This combination has its own image, so the pager switches to it and the reset button
        // appears. Reset brings back all images, as the pager test shows.
        assertTrue(shownImage(page), shownImage(page).contains("/img/p/2-"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.productPageButtonResetImages).getVisibility());
    }

    static boolean has(List<int[]> pairs, int idProduct, int idProductAttribute) {
        // Each pair is product id first, combination id second.
        return pairs.stream().anyMatch(p -> p[0] == idProduct && p[1] == idProductAttribute);
    }

    @Test
    public void wishListAndStockAlertToggle() {
        MainActivity main = startApp();
        logIn("john@example.com", "secret123");
        ProductPageActivity page = openFrom(main, "Hummingbird printed t-shirt");
        CustomButton like = page.findViewById(R.id.productPageButtonLiked);
        CustomButton alert = page.findViewById(R.id.productPageButtonAlerted);
        assertEquals(View.GONE, alert.getVisibility()); // S, white is in stock
        choose(page, 1, 1); // M, black: none left
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The buttons change their icon glyph once the stub has answered, so the test waits on the
        // glyph and then checks the stub's lists for product 1, combination 5.
        tap(alert);
        pumpUntil(() -> alert.getIcon().equals("\uf0f3"));
        assertTrue(has(stub().state().alerts(1), 1, 5));
        tap(like);
        pumpUntil(() -> like.getIcon().equals("\ue812"));
        assertTrue(has(stub().state().wishList(1), 1, 5));
        // A second tap on each toggle removes the entry again, and the stub no longer holds it.
        tap(like);
        pumpUntil(() -> like.getIcon().equals("\ue813"));
        assertFalse(has(stub().state().wishList(1), 1, 5));
        tap(alert);
        pumpUntil(() -> alert.getIcon().equals("\ue815"));
        assertFalse(has(stub().state().alerts(1), 1, 5));
    }

    @Test
    public void shareTheImageCallTheShopAndCustomButtons() throws Exception {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        tap(page, R.id.productPageButtonShare);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1); // the product's image
        Intent chooser = waitForStarted(page);
        // The started intent is a chooser that wraps the real ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hummingbird printed t-shirt\nhttp"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, not a plain file path.
        assertEquals("ir.torravel.provider", image.getAuthority());
        // the pager's picture, fetched from the shop into the shared cache folder
        byte[] png = Files.readAllBytes(new File(page.getCacheDir(), "shared_images/product_image.png").toPath());
        // The cached file is checked by one header byte only: 'P' at index 1, as in the PNG
        // signature.
        assertEquals('P', png[1]);

        tap(page, R.id.productPageButtonCall);
        Intent dial = waitForStarted(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number comes from the stub shop's phone.
        assertEquals("tel:" + stub().state().shop().phone, dial.getDataString());

        tap(page, R.id.productPageCustomButton1); // opened in the app
        Intent web = waitForStarted(page);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Custom button 1 goes to WebViewActivity with its link in the "url" extra, while button 2
        // starts a browser view instead.
        assertTrue(web.getStringExtra("url").endsWith("/file/size-guide.pdf"));
        tap(page, R.id.productPageCustomButton2); // opened in the browser
        Intent browser = waitForStarted(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/file/delivery-and-returns"));
    }

    @Test
    public void featuresAttachmentsAndVideoOpenWithTheProductsData() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        tap(page, R.id.productPageButtonFeatures);
        FeaturesActivity features = follow(page, FeaturesActivity.class);
        List<String> t = textsOf(features);
        assertTrue(t.toString(), t.containsAll(List.of("Data sheet", "Composition", "Cotton", "Short sleeves")));

        tap(page, R.id.productPageButtonAttachments);
        AttachmentsActivity attachments = follow(page, AttachmentsActivity.class);
        t = textsOf(attachments);
        assertTrue(t.toString(), t.containsAll(List.of("Attachments", "Size guide", "Measurements for every size.")));
        // tap by id takes the first download button on the attachments screen, the size guide's.
        tap(attachments, R.id.attachmentItemButtonDownload);
        assertTrue(waitForStarted(attachments).getDataString().endsWith("/file/size-guide.pdf"));

        // The video entry is found by its text inside the page's bottom container and opens the
        // player with the product's video file.
        tapText(page.findViewById(R.id.productPageBottomContainer), "How it is made");
        VideoViewActivity video = follow(page, VideoViewActivity.class);
        VideoView player = video.findViewById(R.id.videoViewPlayer);
        assertTrue(shadowOf(player).getVideoURIString().endsWith("/file/video-hummingbird.mp4"));
    }

    /** The reviews screen as the page's reviews button opens it. */
    ProductPageActivity page;

    /**
     * Stores the page in the page field so the review test can later hand the reviews screen's
     * result back to it.
     */
    ProductCommentsActivity openReviews() {
        page = openFromHome("Hummingbird printed t-shirt");
        tap(page, R.id.productPageButtonReviews);
        ProductCommentsActivity reviews = follow(page, ProductCommentsActivity.class);
        pumpUntil(() -> textsOf(reviews).contains("Runs small")); // the newest first
        return reviews;
    }

    /** The list row that shows the text. */
    static View row(ProductCommentsActivity reviews, String text) {
        // Climbs from the matched text to the direct child of the RecyclerView, the whole row, so
        // that row's buttons can be found by id.
        View v = find(reviews.findViewById(R.id.commonRecyclerView), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void reviewsListVoteAndReport() {
        ProductCommentsActivity reviews = openReviews();
        List<String> t = textsOf(reviews);
        assertTrue(t.toString(), t.containsAll(List.of("Nice design, but take one size up.",
                "Thanks Sara, we have added a size guide to the page.", "Reply to Sara A.", "Average grade 4.0 / 5 from 2 reviews")));
        tap(row(reviews, "Runs small").findViewById(R.id.productCommentItemButtonVoteUp));
        pumpUntil(() -> "Thank you for your vote.".equals(latestToast()));
        settle();
        // The row is looked up again after settling, because the list may have rebound it to
        // another view.
        View up = row(reviews, "Runs small").findViewById(R.id.productCommentItemButtonVoteUp);
        // One vote raises the count to 1 and disables the button.
        assertTrue(textsOf(reviews).toString(), find(up, "Useful (1)") != null);
        assertFalse(up.isEnabled());

        tap(row(reviews, "Runs small").findViewById(R.id.productCommentItemButtonReport));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report is confirmed in a dialog, and afterwards the row's report button is gone.
        pumpUntil(() -> "Your report has been submitted to a moderator.".equals(latestToast()));
        settle();
        assertEquals(View.GONE, row(reviews, "Runs small").findViewById(R.id.productCommentItemButtonReport).getVisibility());
    }

    @Test
    public void writeAReviewWithRatingsAndAReply_emptyTitleAndTextRefused() {
        ProductCommentsActivity reviews = openReviews();
        tap(reviews, R.id.productCommentsButtonAdd);
        AddProductCommentActivity add = follow(reviews, AddProductCommentActivity.class);
        add.findViewById(R.id.addProductCommentButtonAdvance).performClick();
        pumpUntil(() -> latestDialog() != null && latestDialog().isShowing());
        // Advancing with nothing typed shows all three missing fields in one dialog, in this
        // order, and keeps the screen open.
        assertEquals("The comment text is required.\nYour name is required.\nThe title is required.",
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.addProductCommentTextBoxTitle)).setText("Nice colours");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxContent)).setText("The white one is my favourite.");
        ((EditText) add.findViewById(R.id.addProductCommentTextBoxCustomerName)).setText("Ann");
        ViewGroup criteria = add.findViewById(R.id.addProductCommentCriterionContainer);
        assertEquals(3, criteria.getChildCount()); // quality, price, design: 5 stars each at first
        View quality = criteria.getChildAt(0).findViewById(R.id.addProductCommentCriterionRatingBar);
        // 0.7 of the width lies between 0.6 and 0.8, the span of the fourth of five equal stars,
        // so quality gets 4.
        float x = quality.getWidth() * 0.7f; // on the fourth star
        // A down and an up at the same point form the tap the rating bar reacts to.
        quality.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        quality.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        add.findViewById(R.id.addProductCommentButtonAdvance).performClick();
        pumpUntil(add::isFinishing);
        // Robolectric does not deliver results by itself, so the finished screen's result is
        // handed to the reviews screen by hand, matched to the intent that started it.
        shadowOf(reviews).receiveResult(shadowOf(reviews).getNextStartedActivityForResult().intent,
                shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        settle();
        // (5 + 3 + (4 + 5 + 5) / 3) / 3 = 4.2
        assertTrue(textsOf(reviews).toString(), textsOf(reviews).containsAll(List.of("Nice colours", "Average grade 4.2 / 5 from 3 reviews")));

        tap(row(reviews, "Nice colours").findViewById(R.id.productCommentItemButtonReply));
        ReplyProductCommentActivity reply = follow(reviews, ReplyProductCommentActivity.class);
        // The reply form comes prefilled with the review author's name.
        assertEquals("Ann", ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxTo)).getText().toString());
        ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxContent)).setText("Mine too!");
        ((EditText) reply.findViewById(R.id.replyProductCommentTextBoxCustomerName)).setText("Bob");
        reply.findViewById(R.id.replyProductCommentButtonAdvance).performClick();
        pumpUntil(reply::isFinishing);
        shadowOf(reviews).receiveResult(shadowOf(reviews).getNextStartedActivityForResult().intent,
                shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        settle();
        RecyclerView list = reviews.findViewById(R.id.commonRecyclerView);
        View replyRow = row(reviews, "Mine too!");
        // the reply right under its review
        assertEquals(list.getChildAdapterPosition(row(reviews, "Nice colours")) + 1, list.getChildAdapterPosition(replyRow));
        assertNotNull(find(replyRow, "Reply to Ann"));
        // Finishing the reviews screen sets its result, and passing that result to the product
        // page must refresh the page's average rating.
        reviews.finish(); // back on the product page, which shows the new average
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent,
                shadowOf(reviews).getResultCode(), shadowOf(reviews).getResultIntent());
        assertEquals(4.2f, ((SimpleRatingBar) page.findViewById(R.id.productPageRatingAverage)).getRating(), 0.01);
    }

    // ---------------------------------------------------------------- combination and price rules

    @Test
    public void aCombinationOutOfStockCannotBeBoughtAndStockLimitsTheQuantity() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        View add = page.findViewById(R.id.productPageButtonAddToCart);
        choose(page, 1, 1); // M, black: none left
        // This combination has no stock: the label says so, the quantity line hides and add to
        // cart is disabled.
        assertEquals("This product is no longer in stock.", text(page, R.id.productPageLabelAvailability));
        assertEquals(View.GONE, page.findViewById(R.id.productPageLabelQuantity).getVisibility());
        assertFalse(add.isEnabled());
        choose(page, 2, 0); // L, white: two left, $2 more
        assertTrue(add.isEnabled());
        // The old price rises from 22.00 to 24.20, and the price stays at 80% of it, 24.20 × 0.8 =
        // 19.36.
        assertEquals("$19.36", text(page, R.id.productPageLabelPrice));
        assertEquals("$24.20", text(page, R.id.productPageLabelOldPrice));
        assertEquals("Last items in stock", text(page, R.id.productPageLabelLastQuantities));
        addToCart(page, "3");
        // Waits for an AlertDialog with a message, because the quantity dialog is itself a dialog
        // and may still be the latest one.
        pumpUntil(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog() instanceof AlertDialog
                && shadowOf((AlertDialog) latestDialog()).getMessage() != null);
        assertEquals("There are not enough products in stock (2 left).",
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        // Asking for 3 of the 2 left is refused, so nothing enters the cart.
        assertEquals(0, G.getCookie().nb_products);
    }

    @Test
    public void aCombinationsOwnReductionAndMinimumQuantity() {
        ProductPageActivity page = openFromHome("Hummingbird notebook");
        assertEquals("$12.90", text(page, R.id.productPageLabelPrice)); // ruled
        assertEquals(View.GONE, page.findViewById(R.id.productPageLabelOldPrice).getVisibility());
        RecyclerView paper = first(page.findViewById(R.id.productPageCombinationsContainer), RecyclerView.class);
        paper.findViewHolderForAdapterPosition(2).itemView.performClick(); // squared: $1 more, $2 off, at least 2
        settle();
        // 12.90 + 1.00 − 2.00 = 11.90, shown against the old price 13.90 together with the −$2.00
        // reduction.
        assertEquals("$11.90", text(page, R.id.productPageLabelPrice));
        assertEquals("$13.90", text(page, R.id.productPageLabelOldPrice));
        assertEquals("-$2.00", text(page, R.id.productPageLabelReduction));
        assertEquals("Reference: demo_9_squared", text(page, R.id.productPageLabelReference));
        // The minimum of 2 appears on the button, and prefills the quantity dialog along with the
        // combination's name.
        assertTrue(textsOf(page).contains("Add to cart (2)"));
        tap(page, R.id.productPageButtonAddToCart);
        Dialog d = latestDialog();
        assertEquals("2", ((EditText) d.findViewById(R.id.quantityWantedTextBoxQuantity)).getText().toString());
        assertEquals("Paper Type - Squared\nQuantity (At least 2 items):",
                ((TextView) d.findViewById(R.id.quantityWantedLabelQuantity)).getText().toString());
        tap(d.findViewById(R.id.quantityWantedButtonAddToCart));
        pumpUntil(() -> G.getCookie().id_cart > 0);
        // Product 9, combination 12, no customization, 2 units.
        assertTrue(stub().state().cartLines(G.getCookie().id_cart).get(0).matches("9:12:0 x 2"));
    }

    @Test
    public void aRequiredFieldLeftEmptyOrNoQuantitySendsNothing() {
        ProductPageActivity page = openFromHome("Customizable mug");
        tap(page, R.id.productPageButtonAddToCart);
        // The required text field is checked before the quantity dialog opens.
        assertEquals("Field \"Your text\" is required.", shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        first(page.findViewById(R.id.productPageCustomizationContainer), EditText.class).setText("Hi");
        // Once the field is filled, both 0 and a non-number are rejected, so the stub never
        // receives add_to_cart.
        addToCart(page, "0");
        addToCart(page, "two");
        settle();
        assertFalse(stub().actionsReceived().contains("add_to_cart"));
    }

    /** The quantity dialog the add to cart button opens: the quantity typed, then its button. */
    static void addToCart(ProductPageActivity page, String qty) {
        tap(page, R.id.productPageButtonAddToCart);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.quantityWantedTextBoxQuantity)).setText(qty);
        tap(d.findViewById(R.id.quantityWantedButtonAddToCart));
        // The wait ends when the cart gets an id, another dialog replaces this one, or this one
        // closes. A rejected quantity therefore also ends it.
        pumpUntil(() -> G.getCookie().id_cart > 0 || latestDialog() != d || !d.isShowing());
    }

    @Test
    public void addToCartWithQuantityAndText() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        first(page.findViewById(R.id.productPageCustomizationContainer), EditText.class).setText("ALEX");
        // on a phone set to Persian
        Locale phone = Locale.getDefault();
        // The locale is Persian only while adding, and the finally block restores it for other
        // tests. The cart line must still read x 3 under it.
        Locale.setDefault(new Locale("fa"));
        try {
            addToCart(page, "3");
            pumpUntil(() -> latestDialog().findViewById(R.id.layerCartPrimaryDisplay) != null);
        } finally {
            Locale.setDefault(phone);
        }
        List<String> lines = stub().state().cartLines(G.getCookie().id_cart);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("1:1:\\d+ x 3"));
        // The customization id is the third field of the line, between the last colon and the
        // space.
        int idCustomization = Integer.parseInt(lines.get(0).split(":")[2].split(" ")[0]);
        assertEquals(List.of("ALEX"), stub().state().customizationValues(idCustomization));
        assertEquals(3, G.getCookie().nb_products);
    }

    @Test
    public void aPictureIsChosenOnceTheUserAllowsThenUploadedAndShownInTheCart() throws Exception {
        ProductPageActivity page = openFromHome("Customizable mug");
        // the gallery: one picture in MediaStore, read through its DATA column
        File picture = File.createTempFile("mine", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // Registers Gallery under the "media" authority, which MediaStore URIs use, so the page's
        // query of a picked URI reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");

        ViewGroup fields = page.findViewById(R.id.productPageCustomizationContainer);
        Button choose = first(fields, Button.class);
        choose.performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the page says why
        settle();
        // the system's answer from Android 13 on: for a target of 32 or less it asks, and the user allows;
        // for 33 or more it refuses without asking
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // S_V2 is API 32, so the app's target version decides which answer the test gives.
        boolean allowed = page.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.S_V2;
        if (allowed) shadowOf(page.getApplication()).grantPermissions(asked.requestedPermissions);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Either answer must lead on to the picker; otherwise the assertion message shows the
        // toast the page gave.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("the picker, not: " + latestToast(), Intent.ACTION_PICK, pick.getAction());
        // a picked item the media store has no file for is refused, and the button keeps its text
        String before = choose.getText().toString();
        // With a null path, the picked item resolves to no file. The page toasts a failure and
        // keeps the button text.
        Gallery.path = null;
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "6")));
        assertEquals(before, choose.getText().toString());
        assertEquals("Operation failed.", latestToast());
        // With the temp file's real path, the button shows that file's name.
        Gallery.path = picture.getAbsolutePath();
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        assertEquals(picture.getName(), choose.getText().toString());
        first(fields, EditText.class).setText("Happy birthday");
        addToCart(page, "1");
        pumpUntil(() -> latestDialog().findViewById(R.id.layerCartPrimaryDisplay) != null);
        String line = stub().state().cartLines(G.getCookie().id_cart).get(0);
        int idCustomization = Integer.parseInt(line.split(":")[2].split(" ")[0]);
        List<String> values = stub().state().customizationValues(idCustomization);
        assertEquals("Happy birthday", values.get(0));
        // The second customization value holds the upload id among other characters. Stripping the
        // non-digits leaves it, and the stub's stored bytes must equal those of the picked file.
        int upload = Integer.parseInt(values.get(1).replaceAll("\\D", ""));
        assertArrayEquals(bytes, stub().state().upload(upload));
        // the cart shows the picture above the text
        latestDialog().findViewById(R.id.layerCartButtonCheckout).performClick();
        OrderStep1Activity cart = follow(page, OrderStep1Activity.class);
        View root = cart.getWindow().getDecorView();
        pumpUntil(() -> find(root, "Your text: Happy birthday") != null);
        // The picture is the first child of the customization text's parent, which places it above
        // the text.
        ImageView shown = (ImageView) ((ViewGroup) find(root, "Your text: Happy birthday").getParent()).getChildAt(0);
        // time passes on the device's clock while the picture arrives
        pumpUntil(() -> {
            // Each poll advances the main looper's clock by 250 ms so delayed image loading can
            // run. Polling alone would never advance the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shown.getDrawable() != null;
        });
    }

    /** The system's media store as the page queries it: the picked picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can change what the next query returns. Every query gives this one
         * DATA row, whatever URI or selection is asked.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void imagesPagerThumbnailsAndFullScreen() {
        ProductPageActivity page = openFromHome("Hummingbird printed t-shirt");
        // Reset shows all of the product's images, two, in both the pager and the thumbnails.
        tap(page, R.id.productPageButtonResetImages);
        assertEquals(2, pager(page).getAdapter().getCount());
        RecyclerView thumbs = first(page.findViewById(R.id.productPageViewsBlock), RecyclerView.class);
        assertEquals(2, thumbs.getAdapter().getItemCount());
        thumbs.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle();
        // Tapping the second thumbnail moves the pager to position 1.
        assertEquals(1, pager(page).getCurrentItem());
        View shownPage = null;
        for (int i = 0; i < pager(page).getChildCount(); i++)
            if (pager(page).getChildAt(i).getLeft() == pager(page).getScrollX()) shownPage = pager(page).getChildAt(i);
        shownPage.performClick();
        FullScreenImageActivity full = follow(page, FullScreenImageActivity.class);
        ViewPager fullPager = full.findViewById(R.id.fullScreenImagePager);
        assertEquals(2, fullPager.getAdapter().getCount());
        // Full screen keeps position 1, shown one-based as "2 / 2", and loads the larger 600x600
        // image.
        assertEquals(1, fullPager.getCurrentItem());
        assertEquals("2 / 2", ((TextView) full.findViewById(R.id.fullScreenImageLabelPosition)).getText().toString());
        assertTrue(((ImagePagerAdapter) fullPager.getAdapter()).getImageUrl(1).contains("/img/p/2-600x600"));
    }
}
