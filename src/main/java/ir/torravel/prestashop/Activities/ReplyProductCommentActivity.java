/*
 * Posts a reply to a product comment using a static Productcomments data object that the calling
 * screen sets before starting this activity. onCreate checks that data, binds the views, then
 * fills the form. The button sends an "add_product_comments" request. A successful answer is sent
 * back to the caller as JSON in the "data" extra with RESULT_OK, and the screen closes. Whether a
 * name field is shown and sent depends on the logged flag.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;

import java.util.HashMap;

/**
 * Activity that posts a reply to a product comment
 */

public class ReplyProductCommentActivity extends ApiActivity {
    //region Properties
    /**
     * Product comments of the product
     */
    static Productcomments.GetProductCommentsData productComments;
    //endregion

    //region Views
    private EditText textBoxTo, textBoxContent, textBoxCustomerName;

    /**
     * Labels are filled with translated text in fillForm after bindViews has found them.
     */
    private TextView labelTo, labelContent, labelCustomerName;
    //endregion

    //region Methods
    /**
     * Method that posts the user's comment
     */
    private void postComment() {
        // Both ids come from the shared comment data.
        HashMap<String, String> params = new HashMap<>();

        params.put("id_product", String.valueOf(productComments.id_product));
        params.put("id_product_comment", String.valueOf(productComments.id_product_comment));
        params.put("content", textBoxContent.getText().toString());
        // A customer name is sent only when logged is 0, the same case in which fillForm leaves
        // the name field visible.
        if (productComments.logged == 0)
            params.put("customer_name", textBoxCustomerName.getText().toString());

        tag = RequestHelper.sendRequest(this, "add_product_comments", params);
    }

    /**
     * Method that references views
     */
    protected void bindViews() {
        labelTo = findViewById(R.id.replyProductCommentLabelTo);
        labelContent = findViewById(R.id.replyProductCommentLabelContent);
        labelCustomerName = findViewById(R.id.replyProductCommentLabelCustomerName);

        textBoxTo = findViewById(R.id.replyProductCommentTextBoxTo);
        textBoxContent = findViewById(R.id.replyProductCommentTextBoxContent);
        textBoxCustomerName = findViewById(R.id.replyProductCommentTextBoxCustomerName);

        // Button text and colors come from the comment translations and the app-wide
        // configuration.
        Button buttonAdvance = findViewById(R.id.replyProductCommentButtonAdvance);

        buttonAdvance.setText(productComments.translate("Post comment"));
        buttonAdvance.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        buttonAdvance.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        // Content is sent as typed, even if empty. Errors come back through showReplyResponse.
        buttonAdvance.setOnClickListener(view -> postComment());
    }

    /**
     * Method that fills form labels and fields
     */
    private void fillForm() {
        HomeLayoutBuilder.setStyledText(labelTo, productComments.translate("Reply to"));
        HomeLayoutBuilder.setStyledText(labelContent, productComments.translate("Reply"));

        textBoxTo.setText(productComments.reply_to);

        // When logged is 1 the name label and box are hidden, and postComment does not send the
        // name.
        if (productComments.logged == 1) {
            labelCustomerName.setVisibility(View.GONE);
            textBoxCustomerName.setVisibility(View.GONE);
        } else {
            HomeLayoutBuilder.setStyledText(labelCustomerName, productComments.translate("Your name"));
        }
    }

    /**
     * Method that processes post comment response
     *
     * @param responseJson Post comment response
     */
    private void showReplyResponse(String responseJson) {
        Productcomments.AddProductCommentsResponse rsp = ToolsCore.jsonDecode(responseJson, Productcomments.AddProductCommentsResponse.class);

        if (rsp != null) {
            if (rsp.hasError) {
                ToolsCore.displayErrors(this, rsp.errors);
                return;
            }

            // On success the decoded data is encoded back to JSON under "data", so the calling
            // activity can decode it in its own onActivityResult.
            if (rsp.data != null && !rsp.data.hasError) {
                Intent data = new Intent();
                data.putExtra("data", ToolsCore.jsonEncode(rsp.data));
                setResult(RESULT_OK, data);
                finish();
                return;
            }

            if (rsp.data != null) {
                ToolsCore.displayErrors(this, rsp.data.errors);
                return;
            }
        }

        // Reached when the JSON does not decode, or when there is neither a top-level error nor
        // data.
        ToolsCore.operationFailed();
    }
    //endregion

    //region API
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        if (!super.handleResponse(success, tag, action, content))
            return false;

        if ("add_product_comments".equals(action))
            showReplyResponse(content);

        return true;
    }
    //endregion

    //region Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the shared data there is nothing to post, so the activity closes before setting
        // a layout.
        if (productComments == null) {
            finish();
            return;
        }

        HomeLayoutBuilder.applyLocale(this);

        setContentView(R.layout.activity_reply_product_comment);

        HomeLayoutBuilder.setupToolbarTitle(this, productComments.translate("Write a reply"));

        bindViews();
        fillForm();
    }
    //endregion
}
