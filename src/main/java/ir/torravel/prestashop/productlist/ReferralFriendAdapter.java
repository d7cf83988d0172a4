/*
 * Binds a list of referral contacts into recycled rows, in one of two modes fixed at construction
 * by whether a resend listener is given. Every row shows a bold name and optional identity and
 * date lines. The friends mode adds order and sponsor counts; the invitations mode adds a resend
 * button that reports the row's id_referralbyphone to the listener. Captions go through the
 * answer's translate when texts is present, and one loaded typeface is shared by all rows.
 */
package ir.torravel.prestashop.productlist;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;

import java.util.ArrayList;

/**
 * Friends or invitations of the referral program (ReferralFriendsFragment,
 * ReferralInvitationsFragment). With a resend listener the rows are invitations and carry a
 * "Resend invitation" button; without one they are friends with their order and sponsor counts.
 */
public class ReferralFriendAdapter extends RecyclerView.Adapter<ReferralFriendAdapter.FriendViewHolder> {

    /**
     * Receives the tapped row's id_referralbyphone; whether a listener is passed at all is what
     * switches every row to invitation mode.
     */
    public interface OnResendListener {
        void onResend(int id_referralbyphone);
    }

    private final ArrayList<ReferralbyphoneCore.Friend> friends;
    /**
     * The answer's data, for the translated captions.
     */
    private final ReferralbyphoneCore.GetReferralbyphoneData texts;
    private final OnResendListener resendListener;
    /**
     * Loaded once in the constructor, so holders reuse one font instead of loading it for each
     * row.
     */
    private final Typeface typeface;

    public ReferralFriendAdapter(Context context, ArrayList<ReferralbyphoneCore.Friend> friends,
                                 ReferralbyphoneCore.GetReferralbyphoneData texts, OnResendListener resendListener) {
        this.friends = friends;
        this.texts = texts;
        this.resendListener = resendListener;
        this.typeface = HomeLayoutBuilder.loadFont(context);
    }

    /**
     * When texts is null the caption key itself is returned, so binding works without an answer.
     */
    private String caption(String text) {
        return texts == null ? text : texts.translate(text);
    }

    /**
     * Returns null when there is no value, which bindLine turns into a hidden view; otherwise it
     * joins label and value, e.g. label "Orders" and value "3" give "Orders: 3", and an empty
     * label leaves just "3".
     */
    private static String line(String label, String value) {
        if (ToolsCore.isNullOrEmpty(value)) return null;
        return ToolsCore.isNullOrEmpty(label) ? value : label + ": " + value;
    }

    /**
     * Visibility is set on every call because a recycled holder still carries its previous row's
     * state; a null or empty line hides the view.
     */
    private static void bindLine(TextView label, String text) {
        label.setVisibility(ToolsCore.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
        HomeLayoutBuilder.setStyledText(label, ToolsCore.displayDigits(text));
    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.referral_friend_item, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendViewHolder holder, int position) {
        ReferralbyphoneCore.Friend friend = friends.get(position);
        HomeLayoutBuilder.setStyledText(holder.nameLabel, friend.name);
        holder.nameLabel.setTypeface(typeface, Typeface.BOLD);
        bindLine(holder.identityLabel, line(friend.identity_label, friend.identity));
        bindLine(holder.dateLabel, line(friend.date_label, friend.date_display));

        // resendListener is final, so all rows of one adapter take the same branch; each branch
        // still sets the visibility of both count lines and the button, as holders are reused.
        if (resendListener == null) {
            // String.valueOf of a number is never empty, so in this mode both count lines always
            // show, zero included, e.g. "caption: 0".
            bindLine(holder.ordersLabel, line(caption(ReferralbyphoneCore.PLACED_ORDERS), String.valueOf(friend.orders_count)));
            bindLine(holder.sponsoredLabel, line(caption(ReferralbyphoneCore.SPONSORED_CUSTOMERS), String.valueOf(friend.sponsored_friend_count)));
            holder.resendButton.setVisibility(View.GONE);
        } else {
            holder.ordersLabel.setVisibility(View.GONE);
            holder.sponsoredLabel.setVisibility(View.GONE);
            holder.resendButton.setText(caption(ReferralbyphoneCore.RESEND_INVITATION));
            // The listener is replaced on each bind, so the captured friend always matches the row
            // the holder shows now.
            holder.resendButton.setOnClickListener(view -> resendListener.onResend(friend.id_referralbyphone));
            holder.resendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return friends == null ? 0 : friends.size();
    }

    /**
     * Not static, because its constructor reads the adapter's typeface; fonts and the button style
     * are the same for every row and so are applied once per holder here, not on every bind.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView nameLabel, identityLabel, dateLabel, ordersLabel, sponsoredLabel;
        Button resendButton;

        FriendViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.referralFriendLabelName);
            identityLabel = itemView.findViewById(R.id.referralFriendLabelIdentity);
            dateLabel = itemView.findViewById(R.id.referralFriendLabelDate);
            ordersLabel = itemView.findViewById(R.id.referralFriendLabelOrders);
            sponsoredLabel = itemView.findViewById(R.id.referralFriendLabelSponsored);
            resendButton = itemView.findViewById(R.id.referralFriendButtonResend);
            identityLabel.setTypeface(typeface);
            dateLabel.setTypeface(typeface);
            ordersLabel.setTypeface(typeface);
            sponsoredLabel.setTypeface(typeface);
            resendButton.setTypeface(typeface);
            HomeLayoutBuilder.styleButton(resendButton, true);
        }
    }
}
