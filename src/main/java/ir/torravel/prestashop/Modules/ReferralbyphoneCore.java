/*
 * Holds English label constants and the data classes for reading the referral page, adding an
 * invitation and resending one. Friend is shared by the friends and invitations lists and by the
 * single invitation an add returns. FriendType gives two codes, PENDING 0 and REGISTERED 1.
 * Everything is public fields with no logic.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class ReferralbyphoneCore {
    public static final String INFORMATION = "Information";
    public static final String PLACED_ORDERS = "Placed orders";
    public static final String FRIENDS = "Friends";
    public static final String SPONSORED_CUSTOMERS = "Sponsored customers";
    public static final String INVITE_A_FRIEND = "Invite a friend";
    public static final String INVITATIONS = "Invitations";
    public static final String RESEND_INVITATION = "Resend invitation";
    public static final String SEND_INVITATION = "Send invitation";

    public class GetReferralbyphoneResponse extends ResponseCore{
        public GetReferralbyphoneData data = null;
    }

    public class GetReferralbyphoneData extends DataCore{
        /**
         * Only friends_warning is given an explicit null; the other strings here are null by
         * default anyway, so their behavior is the same.
         */
        public String general_info, discount_ord, discount_f_ord, discount_acc, sponsor_info, invitations_direction, empty_action,
        invitation_warning, friends_warning = null, sponsored_customers, email_or_mobile_label, friends_orders;
        public ArrayList<Friend> friends = null, invitations = null;
        public byte can_send_invitations = 0;
    }

    public class Friend{
        public String name, identity, identity_label, date_label, date_display;
        public int id_referralbyphone, orders_count = 0, sponsored_friend_count = 0;
    }

    public class FriendType{
        public static final int PENDING = 0, REGISTERED = 1;
    }

    public class AddReferralbyphoneResponse extends ResponseCore{
        public AddReferralbyphoneData data = null;
    }

    public class AddReferralbyphoneData extends DataCore{
        public Friend invitation = null;
    }

    public class ResendReferralbyphoneResponse extends ResponseCore{
        public ResendReferralbyphoneData data = null;
    }

    /**
     * A resend reply carries only the new date text and the id, so the caller can update the
     * matching Friend in its list by id_referralbyphone.
     */
    public class ResendReferralbyphoneData extends DataCore{
        public String date_display;
        public int id_referralbyphone;
    }
}
