/*
 * Renders product comments with an indent, rating stars, an optional reply and title, and four
 * action buttons, and forwards button taps to ProductCommentsActivity with the comment's
 * id_product_comment. Styling that comes from data (star colours, button colours and texts,
 * right-to-left gravity) is applied once per holder at creation, while the content, indent and
 * button visibility of each comment are set on every bind. The comment list is used as passed, or
 * replaced by an empty list when null, and listeners find their comment at tap time through
 * commentAt. Vote and report taps check can_vote and can_report again, so a tap on a row whose
 * flags do not allow the action does nothing.
 */
package ir.torravel.prestashop.productlist;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.ProductCommentsActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;

import java.util.ArrayList;

/**
 * A product's comments and replies (replies indented by level). The list is the host's
 * data.comments, so its changes show after the host's notify calls. The buttons reach the host:
 * vote up/down (vote), report (confirmReport) and reply (openReply, replying to the author).
 */
public class ProductCommentsAdapter extends RecyclerView.Adapter<ProductCommentsAdapter.CommentViewHolder> {

    /**
     * The base start margin of every row; each indent level adds INDENT on top of it.
     */
    private static final int MARGIN = ToolsCore.dpToPx(8);

    private static final int INDENT = ToolsCore.dpToPx(16);

    /**
     * Deeper replies are drawn at this level, so they keep a usable width.
     */
    private static final int MAX_INDENT_LEVEL = 4;

    private final ProductCommentsActivity activity;
    private final Productcomments.GetProductCommentsData data;
    private final ArrayList<Productcomments.Comment> comments;
    private final Typeface typeface;

    public ProductCommentsAdapter(ProductCommentsActivity activity, Productcomments.GetProductCommentsData data, ArrayList<Productcomments.Comment> comments) {
        this.activity = activity;
        this.data = data;
        // The comments arrive separately from data; a null list becomes an empty one, and any
        // other list is used as the same object.
        this.comments = comments == null ? new ArrayList<>() : comments;
        this.typeface = HomeLayoutBuilder.loadFont(activity);
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_comment, parent, false);
        CommentViewHolder holder = new CommentViewHolder(itemView);
        for (TextView label : new TextView[]{holder.nameLabel, holder.dateLabel, holder.replyLabel, holder.titleLabel, holder.contentLabel}) {
            label.setTypeface(typeface);
            HomeLayoutBuilder.applyDefaultTextColor(label);
        }
        holder.nameLabel.setTypeface(typeface, Typeface.BOLD);
        holder.titleLabel.setTypeface(typeface, Typeface.BOLD);
        holder.replyLabel.setTypeface(typeface, Typeface.ITALIC);

        // The bar only shows the grade.
        holder.ratingBar.setEnabled(false);
        // Each colour is applied only when the server sends one; otherwise the bar keeps its own
        // defaults.
        if (!ToolsCore.isNullOrEmpty(data.empty_color))
            holder.ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(data.empty_color));
        if (!ToolsCore.isNullOrEmpty(data.fill_color))
            holder.ratingBar.setFillColor(ToolsCore.fromHtml(data.fill_color));
        if (G.getLocalization().is_rtl == 1)
            holder.ratingBar.setGravity(SimpleRatingBar.Gravity.Right);

        // Each button gets either the server's pair of colours or the shared fallback style; the
        // vote buttons get their text in bindVoteButton, because it changes from comment to
        // comment.
        styleButton(holder.voteUpButton, data.vote_up_bg, data.vote_up_fg);
        styleButton(holder.voteDownButton, data.vote_down_bg, data.vote_down_fg);
        styleButton(holder.reportButton, data.report_bg, data.report_fg);
        styleButton(holder.replyButton, data.reply_bg, data.reply_fg);
        // The report and reply labels are the same for every comment, so they are set once here.
        holder.reportButton.setTexts(data.report_text, null);
        holder.replyButton.setTexts(data.reply_text, null);

        holder.voteUpButton.setOnClickListener(view -> {
            Productcomments.Comment comment = commentAt(holder);
            // can_vote is checked here at tap time, in addition to the enabled state that bind
            // sets on the button.
            if (comment != null && comment.can_vote == 1) activity.vote(comment.id_product_comment, true);
        });
        holder.voteDownButton.setOnClickListener(view -> {
            Productcomments.Comment comment = commentAt(holder);
            if (comment != null && comment.can_vote == 1) activity.vote(comment.id_product_comment, false);
        });
        holder.reportButton.setOnClickListener(view -> {
            Productcomments.Comment comment = commentAt(holder);
            if (comment != null && comment.can_report == 1) activity.confirmReport(comment.id_product_comment);
        });
        holder.replyButton.setOnClickListener(view -> {
            Productcomments.Comment comment = commentAt(holder);
            // Reply has no flag check at tap time; bind hides the button when can_reply is not 1.
            if (comment != null) activity.openReply(comment.id_product_comment, comment.name);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Productcomments.Comment comment = comments.get(position);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // The level is clamped to 0 through 4. With MARGIN at 8 dp and INDENT at 16 dp, level 2
        // gives 8 + 32 = 40 dp, level 7 is drawn as level 4 at 72 dp, and a negative level is
        // drawn as level 0 at 8 dp. The margin is set on every bind because a recycled holder may
        // have shown a comment at another level.
        params.setMarginStart(MARGIN + INDENT * Math.max(0, Math.min(comment.level, MAX_INDENT_LEVEL)));
        holder.itemView.setLayoutParams(params);

        holder.nameLabel.setText(comment.name);
        holder.dateLabel.setText(comment.date_add_display);

        // A grade of 0 or below hides the bar instead of showing empty stars.
        if (comment.grade > 0) {
            holder.ratingBar.setRating(comment.grade);
            holder.ratingBar.setVisibility(View.VISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.GONE);
        }

        setOptionalText(holder.replyLabel, comment.reply);
        setOptionalText(holder.titleLabel, comment.title);
        holder.contentLabel.setText(comment.content);

        // Whether a vote button shows depends on the shop-wide flags in data; whether it is
        // enabled depends on this comment's can_vote.
        boolean canVote = comment.can_vote == 1;
        // When vote_up_display or vote_down_display is empty, the button shows "+" or "-" instead.
        bindVoteButton(holder.voteUpButton, data.can_display_vote_up == 1, comment.vote_up_display, "+", canVote);
        bindVoteButton(holder.voteDownButton, data.can_display_vote_down == 1, comment.vote_down_display, "-", canVote);
        holder.reportButton.setVisibility(comment.can_report == 1 ? View.VISIBLE : View.GONE);
        holder.replyButton.setVisibility(comment.can_reply == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Returns null for NO_POSITION or for a position past the end of comments, so taps on rows
     * removed before the adapter was notified are ignored.
     */
    private Productcomments.Comment commentAt(CommentViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || position >= comments.size()) return null;
        return comments.get(position);
    }

    /**
     * Null or empty text hides the label; otherwise the text is set and the label is shown again,
     * which a reused holder needs after hiding it for an earlier row.
     */
    private static void setOptionalText(TextView label, String text) {
        if (ToolsCore.isNullOrEmpty(text)) {
            label.setVisibility(View.GONE);
        } else {
            label.setText(text);
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when the shop displays that vote; enabled (and fully opaque) only while the customer
     * may still vote on this comment.
     */
    private static void bindVoteButton(CustomButton button, boolean shown, String text, String fallback, boolean enabled) {
        if (!shown) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setTexts(ToolsCore.isNullOrEmpty(text) ? fallback : text, null);
        button.setEnabled(enabled);
        // Opacity drops to 0.5 while the button is disabled and returns to 1 when it is enabled,
        // because a reused holder may arrive in either state.
        button.setAlpha(enabled ? 1f : 0.5f);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The server's colours for the button, or the shop's small-button style when it sends none.
     */
    private void styleButton(CustomButton button, String bg, String fg) {
        // Both colours must be present. If only one is given, for example bg without fg, the
        // fallback style is used.
        if (ToolsCore.isNullOrEmpty(bg) || ToolsCore.isNullOrEmpty(fg)) {
            HomeLayoutBuilder.styleTripleButton(button, true);
        } else {
            button.setBackground(HomeLayoutBuilder.createBackground(bg));
            button.setTextColor(ToolsCore.fromHtml(fg));
        }
        button.setTypeface(typeface);
        // This is applied after either styling branch, so every button ends up with 12 dp
        // horizontal and 6 dp vertical padding.
        int padding = ToolsCore.dpToPx(6);
        button.setPadding(padding * 2, padding, padding * 2, padding);
    }

    /**
     * Caches the comment row's views by id, so binding never has to look them up again.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        TextView dateLabel;

        SimpleRatingBar ratingBar;

        TextView replyLabel;

        TextView titleLabel;

        TextView contentLabel;

        CustomButton voteUpButton;

        CustomButton voteDownButton;

        CustomButton reportButton;

        CustomButton replyButton;

        CommentViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.productCommentItemLabelName);
            dateLabel = itemView.findViewById(R.id.productCommentItemLabelDate);
            ratingBar = itemView.findViewById(R.id.productCommentItemRatingBar);
            replyLabel = itemView.findViewById(R.id.productCommentItemLabelReply);
            titleLabel = itemView.findViewById(R.id.productCommentItemLabelTitle);
            contentLabel = itemView.findViewById(R.id.productCommentItemLabelContent);
            voteUpButton = itemView.findViewById(R.id.productCommentItemButtonVoteUp);
            voteDownButton = itemView.findViewById(R.id.productCommentItemButtonVoteDown);
            reportButton = itemView.findViewById(R.id.productCommentItemButtonReport);
            replyButton = itemView.findViewById(R.id.productCommentItemButtonReply);
        }
    }
}
