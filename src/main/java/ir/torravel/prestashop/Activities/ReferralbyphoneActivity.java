/*
 * Shows a referral screen as three tabs (friends, invitations, information) built from a static
 * response that another screen must set before this activity starts. If that response is null, the
 * activity closes at once. Invitations are resent through a "resend_referralbyphone" request,
 * whose answer returns through handleResponse and updates one row. New invitations come back from
 * AddInvitationActivity under request code 1 and are inserted into the shared list. All three
 * fragments read the same response object, so changes made here show up in them.
 */
package ir.torravel.prestashop.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.FragmentTabAdapter;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.ReferralbyphoneCore;
import ir.torravel.prestashop.Fragments.ReferralInfoFragment;
import ir.torravel.prestashop.Fragments.ReferralFriendsFragment;
import ir.torravel.prestashop.Fragments.ReferralInvitationsFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Referral by phone activity
 */

public class ReferralbyphoneActivity extends ApiActivity {
    //region Properties
    /**
     * Title of the page
     */
    static String pageTitle;
    //endregion

    //region Contracts
    /**
     * Response of getting Referral by phone information
     */
    static ReferralbyphoneCore.GetReferralbyphoneResponse response;

    /**
     * Fragments are kept in fields so later responses can refresh the invitations tab directly.
     */
    public ReferralInfoFragment infoFragment;
    public ReferralFriendsFragment friendsFragment;
    public ReferralInvitationsFragment invitationsFragment;
    //endregion

    //region Methods
    /**
     * Method that creates tabs
     */
    private void setupTabs() {
        // The tab strip and the pager are linked both ways below, so swiping and tapping stay in
        // step.
        TabLayout tabLayout = findViewById(R.id.referralbyphoneTabs);

        ViewPager viewPager = findViewById(R.id.referralbyphoneContainer);

        friendsFragment = new ReferralFriendsFragment();

        // Each fragment gets the same response object, not a copy made here, so edits to its
        // invitation list reach every tab.
        friendsFragment.setResponse(response);
        invitationsFragment = new ReferralInvitationsFragment();

        invitationsFragment.setResponse(response);
        infoFragment = new ReferralInfoFragment();

        infoFragment.setResponse(response);
        ArrayList<Fragment> tabs = new ArrayList<>();
        // For right-to-left layouts the page order is reversed, so Information still sits at the
        // reading start.
        if (G.getLocalization().is_rtl == 1) {
            tabs.add(friendsFragment);
            tabs.add(invitationsFragment);
            tabs.add(infoFragment);
        } else {
            tabs.add(infoFragment);
            tabs.add(invitationsFragment);
            tabs.add(friendsFragment);
        }
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager(), tabs);

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        ArrayList<String> labels = new ArrayList<>();
        // Labels are added in the same order as the fragments, so label i names page i.
        if (G.getLocalization().is_rtl == 1) {
            labels.add(response.data.translate("Friends"));
            labels.add(response.data.translate("Invitations"));
            labels.add(response.data.translate("Information"));

            // In right-to-left mode the last tab is selected; with three tabs that is index 2, the
            // Information page.
            viewPager.setCurrentItem(tabLayout.getTabCount() - 1);
        } else {
            labels.add(response.data.translate("Information"));
            labels.add(response.data.translate("Invitations"));
            labels.add(response.data.translate("Friends"));

            viewPager.setCurrentItem(0);
        }

        for (int i = 0; i < labels.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // A missing tab at an index is skipped rather than labelled.
            if (tab != null)
                tab.setText(labels.get(i));
        }

        HomeLayoutBuilder.styleTabLayout(tabLayout);
    }

    /**
     * Method that processes resend Referral by phone response
     *
     * @param responseJson Resend Referral by phone response
     */
    private void showResendResult(String responseJson) {
        // Gives one of three outcomes: request-level errors, a success that updates the list, or
        // item-level errors from rsp.data. Anything else, including JSON that fails to decode,
        // ends in operationFailed.
        ReferralbyphoneCore.ResendReferralbyphoneResponse rsp = ToolsCore.jsonDecode(responseJson, ReferralbyphoneCore.ResendReferralbyphoneResponse.class);
        if (rsp != null) {
            if (rsp.hasError) {
                ToolsCore.displayErrors(this, rsp.errors);
                return;
            }

            if (rsp.data != null && !rsp.data.hasError) {
                // Finds the invitation by id, copies its new display date, redraws only that row
                // and stops at the first match. If no id matches, the message is still shown.
                for (int i = 0; i < response.data.invitations.size(); i++) {
                    if (response.data.invitations.get(i).id_referralbyphone == rsp.data.id_referralbyphone) {
                        response.data.invitations.get(i).date_display = rsp.data.date_display;

                        invitationsFragment.updateInvitation(i);
                        break;
                    }
                }

                ToolsCore.displayInfo(rsp.data.message);
                return;
            }

            if (rsp.data != null) {
                ToolsCore.displayErrors(this, rsp.data.errors);
                return;
            }
        }

        ToolsCore.operationFailed();
    }
    //endregion

    //region API
    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content) {
        // Only responses that the base class accepts go on to the action check.
        if (!super.handleResponse(success, tag, action, content))
            return false;

        // The action string must match the one sent by resendInvitation.
        if ("resend_referralbyphone".equals(action))
            showResendResult(content);

        return true;
    }

    /**
     * Method that resends an invitation
     *
     * @param id_referralbyphone Identifier of the invitation to resend
     */
    public void resendInvitation(int id_referralbyphone) {
        HashMap<String, String> params = new HashMap<>();

        params.put("id_referralbyphone", String.valueOf(id_referralbyphone));

        // The returned tag is stored in the inherited field.
        tag = RequestHelper.sendRequest(this, "resend_referralbyphone", params);
    }
    //endregion

    //region Helpers
    /**
     * Method that opens add invitation
     */
    public void openAddInvitation() {
        // A non-empty warning from the server blocks adding and is shown instead.
        if (!ToolsCore.isNullOrEmpty(response.data.invitation_warning)) {
            ToolsCore.displayWarning(response.data.invitation_warning);
            return;
        }

        // Data passes through a static field, and request code 1 is matched in onActivityResult.
        AddInvitationActivity.referralData = response.data;
        startActivityForResult(new Intent(this, AddInvitationActivity.class), 1);
    }
    //endregion

    //region Activity Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results or results without an Intent are ignored.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;

        switch (requestCode) {
            case 1:
                ReferralbyphoneCore.AddReferralbyphoneData responseData = ToolsCore.jsonDecode(data.getStringExtra("data"), ReferralbyphoneCore.AddReferralbyphoneData.class);
                if (responseData == null)
                    return;

                // The direction decides where the new invitation goes: with "desc" and [A, B] the
                // list becomes [new, A, B], otherwise [A, B, new]. The whole tab is then
                // refreshed.
                if (response.data.invitations_direction.equals("desc"))
                    response.data.invitations.add(0, responseData.invitation);
                else
                    response.data.invitations.add(responseData.invitation);

                invitationsFragment.refreshInvitations();

                ToolsCore.displayInfo(responseData.message);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any layout is set, because setupTabs reads response.data.
        if (response == null) {
            finish();
            return;
        }

        HomeLayoutBuilder.applyLocale(this);

        setContentView(R.layout.activity_referralbyphone);

        HomeLayoutBuilder.setupToolbarTitle(this, pageTitle);

        setupTabs();
    }
    //endregion
}
