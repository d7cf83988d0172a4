/*
 * Drives the app's start through its screens. One test edits the home layouts, starts the app, and
 * checks the texts and slider header that the home page shows. The other stops the service first
 * and waits on the splash screen for its retry and close buttons. It then checks the address left
 * in G.wsUrl, starts the service again and follows the retry into MainActivity.
 */
package ir.torravel.prestashop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonElement;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.MainActivity;
import ir.torravel.prestashop.Activities.SplashActivity;

import java.util.List;

import org.junit.Test;

public class StartupTest extends AppHarness {
    @Test
    public void startReachesTheHomePageWithTheShopsBlocks() {
        // the new products' slider without its "more" button
        for (JsonElement block : stub().state().homeLayouts())
            if (block.getAsJsonObject().has("product_source")) block.getAsJsonObject().addProperty("product_display_more", 0);
        // The layouts are edited before startApp, so the home page is built from the changed
        // blocks.
        MainActivity main = startApp();
        List<String> texts = textsOf(main);
        // a product slider with names and prices, and a category slider, all from the stand-in
        assertTrue(texts.toString(), texts.contains("Hummingbird printed t-shirt"));
        assertTrue(texts.toString(), texts.contains("$17.60"));
        assertTrue(texts.toString(), texts.contains("Clothes"));
        assertEquals("ir.torravel.shop", G.appId);
        View header = (View) CatalogTest.find(main.getWindow().getDecorView(), "New products").getParent();
        assertEquals(View.GONE, header.findViewById(R.id.productListHeaderMore).getVisibility());
        // A "More" text is still on the page, so only the product slider's own header button was
        // hidden.
        assertTrue(texts.toString(), texts.contains("More"));
    }

    @Test
    public void unreachableServiceEndsWithRetryAndCloseAfterTheUrlVariantsAndRetryReachesItLater() {
        stopStub();
        SplashActivity splash = launch(SplashActivity.class);
        View retry = splash.findViewById(R.id.splashButtonRetry);
        pumpUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashButtonClose).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashProgressBar).getVisibility());
        // the https and www variants were tried, then the manifest's address was restored
        assertEquals("http://127.0.0.1:" + PORT + "/webservice/", G.wsUrl);
        // The service is started again before the click, so the retry's request can get through
        // and the splash can hand over to MainActivity.
        stub();
        retry.performClick();
        follow(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }
}
