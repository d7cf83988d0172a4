/*
 * Builds the information tab from the referral response given by setResponse, and provides two
 * static helpers that the friends and invitations tabs also use. setInfoText shows or hides one
 * label and renders its text as HTML or through ToolsCore.displayDigits; setupInviteButton styles
 * the invite button from the shop configuration and sends its click to the hosting
 * ReferralbyphoneActivity. onCreateView fills seven labels this way and then sets up the button.
 */
package ir.torravel.prestashop.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;

/**
 * "Information" tab of the referral program: the program's texts and the invite button.
 */
public class ReferralInfoFragment extends Fragment {
    /**
     * Set by setResponse before the fragment is shown; it is not saved when the fragment is
     * recreated.
     */
    private ReferralbyphoneCore.GetReferralbyphoneResponse response;

    public ReferralInfoFragment() {
    }

    public void setResponse(ReferralbyphoneCore.GetReferralbyphoneResponse response) {
        this.response = response;
    }

    /**
     * The module's texts may carry HTML; blank ones are hidden.
     */
    static void setInfoText(TextView label, String text) {
        // Text that ToolsCore.isNullOrWhiteSpace rejects hides the label and sets nothing else on
        // it.
        if (ToolsCore.isNullOrWhiteSpace(text)) {
            label.setVisibility(View.GONE);
            return;
        }
        // Set explicitly so the result does not depend on the label's visibility in the layout.
        label.setVisibility(View.VISIBLE);
        label.setTypeface(HomeLayoutBuilder.loadFont(label.getContext()));
        HomeLayoutBuilder.applyDefaultTextColor(label);
        // Any '<' sends the whole text through legacy HTML parsing: for example, "Get 10% off"
        // goes through displayDigits, while "<b>10%</b> off" is parsed as HTML and skips
        // displayDigits.
        if (text.contains("<"))
            label.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        else
            label.setText(ToolsCore.displayDigits(text));
    }

    /**
     * The "Invite a friend" button, shown when the customer may send invitations. The activity
     * checks invitation_warning before it opens the invitation form.
     */
    static void setupInviteButton(Fragment fragment, Button button, ReferralbyphoneCore.GetReferralbyphoneData data) {
        // Only the exact value 1 shows the button; 0 or any other value hides it.
        if (data.can_send_invitations != 1) {
            button.setVisibility(View.GONE);
            return;
        }
        // The label comes from the module's own translations through data.translate, not from Tr.
        button.setText(data.translate(ReferralbyphoneCore.INVITE_A_FRIEND));
        button.setTypeface(HomeLayoutBuilder.loadFont(button.getContext()));
        // ToolsCore.fromHtml turns the configured color strings into the int colors that
        // setTextColor and setBackgroundColor take.
        button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        button.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        button.setOnClickListener(view -> {
            // The click does nothing when getActivity() is null or is some other activity.
            if (fragment.getActivity() instanceof ReferralbyphoneActivity)
                ((ReferralbyphoneActivity) fragment.getActivity()).openAddInvitation();
        });
        // Set explicitly so the button shows even if the layout starts it hidden.
        button.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_info, container, false);
        // Rebuilt by the system without setResponse (e.g. after a restart): nothing to show.
        if (response == null || response.data == null) return view;
        ReferralbyphoneCore.GetReferralbyphoneData data = response.data;

        // Each label is hidden by setInfoText when its text is blank, so the tab shows only the
        // texts the module sent.
        setInfoText(view.findViewById(R.id.referralInfoLabelGeneral), data.general_info);
        setInfoText(view.findViewById(R.id.referralInfoLabelDiscountOrder), data.discount_ord);
        setInfoText(view.findViewById(R.id.referralInfoLabelDiscountFirstOrder), data.discount_f_ord);
        setInfoText(view.findViewById(R.id.referralInfoLabelDiscountAccount), data.discount_acc);
        setInfoText(view.findViewById(R.id.referralInfoLabelSponsor), data.sponsor_info);
        setInfoText(view.findViewById(R.id.referralInfoLabelSponsoredCustomers), data.sponsored_customers);
        setInfoText(view.findViewById(R.id.referralInfoLabelFriendsOrders), data.friends_orders);
        setupInviteButton(this, view.findViewById(R.id.referralInfoButtonInvite), data);
        return view;
    }
}
