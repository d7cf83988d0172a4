/*
 * Holds English label constants and the data classes for getting, voting on, reporting and adding
 * product comments. Each Response class wraps its Data payload in a data field that starts null.
 * The data classes share Comment and Criterion. Everything is public fields with no logic, so
 * callers must check data for null before reading it.
 */
package ir.torravel.prestashop.Modules;

import ir.torravel.prestashop.CoreClasses.DataCore;
import ir.torravel.prestashop.CoreClasses.ResponseCore;

import java.util.ArrayList;

public class Productcomments {
    /**
     * These labels are compile-time constants, so code compiled against them has the text inlined,
     * and changing one needs that code rebuilt.
     */
    public static final String WRITE_A_REVIEW = "Write a review";
    public static final String WRITE_A_REPLY = "Write a reply";
    public static final String YOUR_NAME = "Your name";
    public static final String COMMENT_TITLE = "Comment title";
    public static final String COMMENT_CONTENT = "Comment content";
    public static final String POST_COMMENT = "Post comment";
    public static final String REPLY = "Reply";
    public static final String REPLY_TO = "Reply to";

    public class GetProductCommentsResponse extends ResponseCore{
        public GetProductCommentsData data = null;
    }

    public class GetProductCommentsData extends DataCore{
        public String add_warning, info, report_text, report_confirmation_text;
        public String vote_up_bg, vote_up_fg, vote_down_bg, vote_down_fg;
        public float averageTotal;
        public int id_product, id_product_comment, total;
        public byte logged, button_add_style, default_criterion_value, can_add_comment;
        public byte need_title;
        public ArrayList<Comment> comments = null;
        public ArrayList<Criterion> criterions = null;
        public String order_way, reply_text, reward_message, reply_to, reply_fg, reply_bg;
        public String empty_action, empty_color, fill_color, report_fg, report_bg;
        /**
         * Only these two flags get an explicit 0; every other primitive field here is also 0 by
         * the language's default.
         */
        public byte can_display_vote_up = 0, can_display_vote_down = 0;


    }


    /**
     * Comment is used both for the list in GetProductCommentsData and for the single comment
     * returned in AddProductCommentsData.
     */
    public class Comment{
        public float grade;
        public byte can_report, can_vote, can_reply, level;
        public int id_parent, id_product_comment;
        public String title, content, name, reply, date_add_display, vote_up_display, vote_down_display;
    }

    public class Criterion{
        public int id_product_comment_criterion;
        public String name;
    }

    public class VoteProductCommentsResponse extends ResponseCore{
        public VoteProductCommentsData data = null;
    }

    /**
     * A vote reply carries the updated vote counts as display strings, together with can_vote, for
     * the comment named by id_product_comment.
     */
    public class VoteProductCommentsData extends DataCore{
        public String vote_up_display, vote_down_display;
        public byte can_vote;
        public int id_product_comment;
    }

    public class ReportProductCommentsResponse extends ResponseCore{
        public ReportProductCommentsData data = null;
    }

    public class ReportProductCommentsData extends DataCore{
        public int id_product_comment;
    }

    public class AddProductCommentsResponse extends ResponseCore{
        public AddProductCommentsData data = null;
    }

    /**
     * An add reply returns averageTotal and can_add_comment with the new comment, so the caller
     * can refresh the same fields it first read from GetProductCommentsData.
     */
    public class AddProductCommentsData extends DataCore{
        public byte moderation_active, can_add_comment;
        public float averageTotal;
        public String info, add_warning;
        public Comment comment;
    }
}
