/*
 * Builds the friends tab from a referral response passed to setResponse before the view is
 * created; onCreateView reads it once and fills fragment_referral_list, the layout it shares with
 * the invitations tab. Missing data leaves the list hidden, an empty friends list shows the
 * empty_action text instead, and otherwise ReferralFriendAdapter draws the friends.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.productlist.ReferralFriendAdapter;

/**
 * "Friends" tab of the referral program: the friends who registered, with their orders and the
 * customers they sponsored in turn.
 */
public class ReferralFriendsFragment extends Fragment {
    /**
     * Not saved in any Bundle, so a fragment the system recreates has it null and shows an empty
     * view.
     */
    private ReferralbyphoneCore.GetReferralbyphoneResponse response;

    public ReferralFriendsFragment() {
    }

    public void setResponse(ReferralbyphoneCore.GetReferralbyphoneResponse response) {
        this.response = response;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_list, container, false);
        RecyclerView list = view.findViewById(R.id.referralListRecyclerView);
        TextView emptyLabel = view.findViewById(R.id.referralListLabelEmpty);
        Button inviteButton = view.findViewById(R.id.referralListButtonInvite);
        // The shared layout's invite button is used by the other tabs; this tab always hides it.
        inviteButton.setVisibility(View.GONE);
        if (response == null || response.data == null) {
            list.setVisibility(View.GONE);
            return view;
        }
        ReferralbyphoneCore.GetReferralbyphoneData data = response.data;

        // Runs before the empty check, so the warning is filled or hidden whether or not there are
        // friends.
        ReferralInfoFragment.setInfoText(view.findViewById(R.id.referralListLabelWarning), data.friends_warning);

        if (data.friends == null || data.friends.size() == 0) {
            list.setVisibility(View.GONE);
            ReferralInfoFragment.setInfoText(emptyLabel, data.empty_action);
            return view;
        }
        emptyLabel.setVisibility(View.GONE);
        list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The null passed last gives the adapter no resend action, unlike the invitations tab.
        list.setAdapter(new ReferralFriendAdapter(requireContext(), data.friends, data, null));
        return view;
    }
}
