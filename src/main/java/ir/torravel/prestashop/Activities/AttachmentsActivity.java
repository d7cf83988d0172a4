/*
 * Shows a list of attachment cards built from the static attachments and pageTitle fields, which
 * must be set before the activity is created. onCreate finishes at once if attachments is null.
 * Otherwise it applies the locale, sets the layout and toolbar title, binds the container and
 * inflates one card per attachment. Each card shows the name, an optional description and a
 * download button that opens that attachment's link.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.PrestaShopClasses.AttachmentCore;

import java.util.ArrayList;

public class AttachmentsActivity extends ApiActivity {
    /**
     * Read by onCreate and populateAttachments; if it is still null when onCreate runs, the
     * activity finishes without building any view.
     */
    static ArrayList<AttachmentCore.Attachment> attachments;
    static String pageTitle;
    private LinearLayout container;

    private void openAttachment(AttachmentCore.Attachment attachment) {
        // The link opens with the attachment's own url, target and name, all passed straight
        // through.
        ToolsCore.openLink(this, attachment.url, attachment.target, attachment.name);
    }

    private void bindContainer() {
        this.container = findViewById(R.id.activityAttachmentsContainer);
    }

    private void populateAttachments() {
        for (final AttachmentCore.Attachment attachment : attachments) {
            // Inflating against the container gives the card its layout params, and attachToRoot
            // false leaves it detached so it is added only once, by addView at the end of the
            // loop.
            CardView root = (CardView) getLayoutInflater().inflate(R.layout.attachment_item, this.container, false);
            TextView labelName = root.findViewById(R.id.attachmentItemLabelName);
            TextView labelDescription = root.findViewById(R.id.attachmentItemLabelDescription);
            CustomButton buttonDownload = root.findViewById(R.id.attachmentItemButtonDownload);
            HomeLayoutBuilder.setStyledText(labelName, attachment.name);
            if (ToolsCore.isNullOrWhiteSpace(attachment.description)) {
                // A null or whitespace-only description takes no space in the card.
                labelDescription.setVisibility(View.GONE);
            } else {
                HomeLayoutBuilder.setStyledText(labelDescription, attachment.description);
            }
            // A null or empty size gives the plain translated "Download". A size such as "2 MB"
            // gives "Download (2 MB)".
            buttonDownload.setTexts(ToolsCore.isNullOrEmpty(attachment.file_size_display) ? Tr.trans("Download") : String.format("%s (%s)", Tr.trans("Download"), attachment.file_size_display), "\ue805");
            HomeLayoutBuilder.styleMainButton(buttonDownload, true);
            // The loop variable is final, so each listener captures its own attachment and each
            // button opens its own file.
            buttonDownload.setOnClickListener(view -> AttachmentsActivity.this.openAttachment(attachment));
            this.container.addView(root);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (attachments == null) {
            finish();
            return;
        }
        // The locale is applied before setContentView inflates the layout.
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_attachments);
        HomeLayoutBuilder.setupToolbarTitle(this, pageTitle);
        bindContainer();
        populateAttachments();
    }
}
