/*
 * Builds the invitations tab and keeps its adapter and views in fields, so the activity can
 * refresh it after changing the shared response. onCreateView sets up the invite button and, when
 * an invitations list exists, a ReferralFriendAdapter whose resend callback forwards the
 * invitation id to ReferralbyphoneActivity. updateEmptyState then switches between the list and
 * the empty_action text. onDestroyView clears the view fields, so calls from the activity while no
 * view exists are ignored.
 */
package ir.torravel.prestashop.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Activities.ReferralbyphoneActivity;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.productlist.ReferralFriendAdapter;

/**
 * "Invitations" tab of the referral program: the invitations sent, each with a resend button, and
 * the invite button. ReferralbyphoneActivity changes response.data.invitations itself and then
 * calls updateInvitation or refreshInvitations.
 */
public class ReferralInvitationsFragment extends Fragment {
    private ReferralbyphoneCore.GetReferralbyphoneResponse response;
    /**
     * Null before onCreateView, after onDestroyView, and when data.invitations was null; the
     * update methods check it.
     */
    private ReferralFriendAdapter adapter;
    private RecyclerView list;
    private TextView emptyLabel;

    public ReferralInvitationsFragment() {
    }

    public void setResponse(ReferralbyphoneCore.GetReferralbyphoneResponse response) {
        this.response = response;
    }

    /**
     * One invitation changed (its date after a resend).
     */
    public void updateInvitation(int index) {
        // The adapter was given the data.invitations list itself, so index is a position in that
        // list, which must already hold the changed entry.
        if (adapter != null) adapter.notifyItemChanged(index);
    }

    /**
     * The invitation list changed (an invitation was added).
     */
    public void refreshInvitations() {
        if (adapter != null) adapter.notifyDataSetChanged();
        // Run again because an added invitation can replace the empty text with the list.
        updateEmptyState();
    }

    private void resendInvitation(int id_referralbyphone) {
        if (getActivity() instanceof ReferralbyphoneActivity)
            ((ReferralbyphoneActivity) getActivity()).resendInvitation(id_referralbyphone);
    }

    private void updateEmptyState() {
        // Returns early while no view exists or no data was given; emptyLabel is assigned together
        // with list in onCreateView.
        if (list == null || response == null || response.data == null) return;
        boolean empty = response.data.invitations == null || response.data.invitations.size() == 0;
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        // A null list and an empty list both count as empty and show empty_action, which
        // setInfoText hides in turn when it is blank.
        if (empty) ReferralInfoFragment.setInfoText(emptyLabel, response.data.empty_action);
        else emptyLabel.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_list, container, false);
        list = view.findViewById(R.id.referralListRecyclerView);
        emptyLabel = view.findViewById(R.id.referralListLabelEmpty);
        // The shared layout's warning label is used only by the friends tab.
        view.findViewById(R.id.referralListLabelWarning).setVisibility(View.GONE);
        if (response == null || response.data == null) {
            list.setVisibility(View.GONE);
            view.findViewById(R.id.referralListButtonInvite).setVisibility(View.GONE);
            return view;
        }
        ReferralbyphoneCore.GetReferralbyphoneData data = response.data;
        ReferralInfoFragment.setupInviteButton(this, view.findViewById(R.id.referralListButtonInvite), data);

        // With a null list no adapter is made, and updateEmptyState keeps the list view hidden.
        if (data.invitations != null) {
            // this::resendInvitation is the adapter's resend action; it receives the invitation's
            // id_referralbyphone.
            adapter = new ReferralFriendAdapter(requireContext(), data.invitations, data, this::resendInvitation);
            list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            list.setAdapter(adapter);
        }
        updateEmptyState();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released because the fragment can outlive its view; updateInvitation and
        // refreshInvitations then do nothing until the view is rebuilt.
        adapter = null;
        list = null;
        emptyLabel = null;
    }
}
