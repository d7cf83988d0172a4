/*
 * Shows a product review form whose fields depend on the static productCommentsData: a title box
 * when a title is needed, a name box for guests, a reward message when one is given and one star
 * rating per criterion. onCreate exits at once when that data is null; otherwise initViews finds
 * the views and populateViews configures them and fills ratingBars. Tapping the button makes
 * submitComment send an add_product_comments request with the text and rounded ratings, and
 * handleResponse passes the reply to showAddCommentResponse, which shows errors or returns the
 * reply data with RESULT_OK.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;

import java.util.HashMap;

public class AddProductCommentActivity extends ApiActivity {

    private TextView titleLabel, contentLabel, customerNameLabel, rewardSymbolLabel, rewardMessageLabel;
    private EditText titleBox, contentBox, customerNameBox;
    private LinearLayout criterionContainer;
    /**
     * Maps each criterion id to its rating bar; filled by populateViews and read by submitComment,
     * and a repeated criterion id keeps only the last bar.
     */
    private SparseArray<SimpleRatingBar> ratingBars = new SparseArray<>();
    static Productcomments.GetProductCommentsData productCommentsData;
    private View rewardContainer;

    private void submitComment() {
        HashMap<String, String> data = new HashMap<>();
        data.put("id_product", String.valueOf(productCommentsData.id_product));
        // The title is sent only when need_title is exactly 1, and the customer name only when
        // logged is not 1.
        if (productCommentsData.need_title == 1) {
            data.put("title", titleBox.getText().toString());
        }
        if (productCommentsData.logged != 1) {
            data.put("customer_name", customerNameBox.getText().toString());
        }
        data.put("content", contentBox.getText().toString());
        HashMap<Integer, Integer> criterion = new HashMap<>();

        // only ratings between 1 and 5 are sent
        for (int i = 0, ln = ratingBars.size(); i < ln; i++) {
            int id = ratingBars.keyAt(i);
            SimpleRatingBar ratingBar = ratingBars.valueAt(i);
            // Ratings are rounded to whole stars before the range check, e.g. 3.5 becomes 4 while
            // 0.4 becomes 0 and is dropped.
            int val = Math.round(ratingBar.getRating());
            if (val > 0 && val <= 5) {
                criterion.put(id, val);
            }
        }
        // The ratings travel as one JSON-encoded map from criterion id to star count under the
        // criterion key.
        data.put("criterion", ToolsCore.jsonEncode(criterion));
        tag = RequestHelper.sendRequest(this, "add_product_comments", data);
    }

    private void initViews() {
        criterionContainer = findViewById(R.id.addProductCommentCriterionContainer);
        rewardContainer = findViewById(R.id.productCommentsRewardContainer);
        rewardMessageLabel = findViewById(R.id.productCommentsLabelRewardMessage);
        rewardSymbolLabel = findViewById(R.id.productCommentsLabelRewardSymbol);
        titleLabel = findViewById(R.id.addProductCommentLabelTitle);
        contentLabel = findViewById(R.id.addProductCommentLabelContent);
        customerNameLabel = findViewById(R.id.addProductCommentLabelCustomerName);
        titleBox = findViewById(R.id.addProductCommentTextBoxTitle);
        contentBox = findViewById(R.id.addProductCommentTextBoxContent);
        customerNameBox = findViewById(R.id.addProductCommentTextBoxCustomerName);
        Button btn = findViewById(R.id.addProductCommentButtonAdvance);
        btn.setText(productCommentsData.translate("Post comment"));
        btn.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        btn.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        // Each tap sends a new request; nothing here blocks repeat taps while one is pending.
        btn.setOnClickListener(v -> submitComment());
    }

    private void populateViews() {
        // The reward block is hidden when reward_message is null or empty and shown only with a
        // message.
        if (ToolsCore.isNullOrEmpty(productCommentsData.reward_message)) {
            rewardContainer.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(rewardMessageLabel, productCommentsData.reward_message);
            HomeLayoutBuilder.applyDefaultTextColor(rewardSymbolLabel);
            rewardContainer.setVisibility(View.VISIBLE);
        }
        HomeLayoutBuilder.setStyledText(titleLabel, productCommentsData.translate("Comment title"));
        HomeLayoutBuilder.setStyledText(contentLabel, productCommentsData.translate("Comment content"));
        // Only need_title 0 hides the title; logged 1 hides the name box, and any other value
        // leaves it visible with a translated label.
        if (productCommentsData.need_title == 0) {
            titleLabel.setVisibility(View.GONE);
            titleBox.setVisibility(View.GONE);
        }
        if (productCommentsData.logged == 1) {
            customerNameLabel.setVisibility(View.GONE);
            customerNameBox.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(customerNameLabel, productCommentsData.translate("Your name"));
        }
        // With no criteria, no rating rows are created and ratingBars stays empty.
        if (productCommentsData.criterions != null && productCommentsData.criterions.size() > 0) {
            LayoutInflater inflater = getLayoutInflater();
            for (Productcomments.Criterion criterion : productCommentsData.criterions) {
                // Rows are inflated with criterionContainer as parent for layout params but not
                // attached, then added explicitly below.
                View item = inflater.inflate(R.layout.add_product_comment_criterion, criterionContainer, false);
                TextView label = item.findViewById(R.id.addProductCommentCriterionLabel);
                HomeLayoutBuilder.setStyledText(label, criterion.name);
                label.setTextDirection(G.getLocalization().is_rtl == 1 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                SimpleRatingBar ratingBar = item.findViewById(R.id.addProductCommentCriterionRatingBar);
                // Every bar starts at the server's default value, and both normal and pressed
                // states use the same empty and fill colours.
                ratingBar.setRating(productCommentsData.default_criterion_value);
                ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(productCommentsData.empty_color));
                ratingBar.setPressedStarBackgroundColor(ToolsCore.fromHtml(productCommentsData.empty_color));
                ratingBar.setFillColor(ToolsCore.fromHtml(productCommentsData.fill_color));
                ratingBar.setPressedFillColor(ToolsCore.fromHtml(productCommentsData.fill_color));
                // In right-to-left locales both the label direction and the star alignment flip to
                // the right.
                if (G.getLocalization().is_rtl == 1) {
                    ratingBar.setGravity(SimpleRatingBar.Gravity.Right);
                }
                criterionContainer.addView(item);
                ratingBars.put(criterion.id_product_comment_criterion, ratingBar);
            }
        }
    }

    private void showAddCommentResponse(String content) {
        Productcomments.AddProductCommentsResponse response = ToolsCore.jsonDecode(content, Productcomments.AddProductCommentsResponse.class);
        if (response != null) {
            if (response.hasError) {
                ToolsCore.displayErrors(this, response.errors);
            } else if (response.data != null) {
                // As with the outer response, errors nested in data keep the form open for
                // correction.
                if (response.data.hasError) {
                    ToolsCore.displayErrors(this, response.data.errors);
                } else {
                    Intent intent = new Intent();
                    // The data object is re-encoded to JSON for the calling activity under the
                    // data extra before finishing.
                    intent.putExtra("data", ToolsCore.jsonEncode(response.data));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                ToolsCore.operationFailed();
            }
        } else {
            ToolsCore.operationFailed();
        }
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // Replies rejected by the base class stop here; other actions pass through unhandled but
        // still report true.
        if (!super.handleResponse(success, tag, action, content)) return false;

        if ("add_product_comments".equals(action)) {
            showAddCommentResponse(content);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without data the activity finishes before inflating the layout, so no view field is ever
        // touched.
        if (productCommentsData == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_add_product_comment);
        HomeLayoutBuilder.setupToolbarTitle(this, productCommentsData.translate("Write a review"));
        // initViews must precede populateViews, which relies on every view field it assigns.
        initViews();
        populateViews();
    }
}
