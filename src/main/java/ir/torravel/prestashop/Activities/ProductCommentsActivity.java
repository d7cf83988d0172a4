/*
 * Lists the reviews of one product and lets the user add, reply to, vote on and report them.
 * onCreate reads the product id and title from the intent, then loadComments sends
 * "get_product_comments"; handleResponse decodes the reply into commentsResponse, and
 * populateScreen sets up the add buttons, rating bar and adapter. Vote and report replies patch
 * single entries located by indexOfComment and refresh only that row. New comments and replies
 * come back through onActivityResult from the add and reply screens and are inserted where the
 * server's order_way places them, with commentsResponse.data shared with those screens through
 * their static fields.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.Classes.RequestHelper;
import ir.torravel.prestashop.Classes.SimpleRatingBar;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Productcomments;
import ir.torravel.prestashop.productlist.ProductCommentsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductCommentsActivity extends ApiActivity {
    /**
     * Is 0 when the intent has no "id_product"; the value is still sent as-is by loadComments.
     */
    private int productId;
    private String pageTitle;
    /**
     * Null until the first successful load; everything that reads commentsResponse.data depends on
     * that load having happened.
     */
    private Productcomments.GetProductCommentsResponse commentsResponse;
    private ViewGroup container;
    private View infoContainer;
    private TextView infoLabel;
    private RecyclerView commentsList;
    private Button addButton;
    private SimpleRatingBar ratingBar;
    private ProductCommentsAdapter commentsAdapter;

    /**
     * Copies the server's new vote state (can_vote and both vote display values) onto the matching
     * comment and redraws only that row. An id that is no longer in the list is ignored.
     */
    private void applyVote(Productcomments.VoteProductCommentsData data){
        int idx= indexOfComment(data.id_product_comment);
        if (idx>-1){
            commentsResponse.data.comments.get(idx).can_vote=data.can_vote;
            commentsResponse.data.comments.get(idx).vote_down_display= data.vote_down_display;
            commentsResponse.data.comments.get(idx).vote_up_display= data.vote_up_display;
            commentsAdapter.notifyItemChanged(idx);
        }
    }

    /**
     * Sets can_report to 0 on the matching comment and redraws its row; unknown ids are ignored.
     */
    private void markReported(int idProductComment){
        int idx=indexOfComment(idProductComment);
        if (idx>-1){
            commentsResponse.data.comments.get(idx).can_report=0;
            commentsAdapter.notifyItemChanged(idx);
        }
    }

    /**
     * A linear scan that returns the first position with the given id, or -1. For example, ids [4,
     * 9, 11] and 9 give 1.
     */
    private int indexOfComment(int idProductComment){
        int idx=-1;
        for (int i=0; i<commentsResponse.data.comments.size(); i++)
            if (commentsResponse.data.comments.get(i).id_product_comment== idProductComment){
                idx=i;
                break;
            }
        return idx;
    }

    /**
     * The server decides permission: when can_add_comment is 0, its add_warning text is shown
     * instead. The comments data is handed over through a static field before the launch, and
     * request code 1 routes the result to onActivityResult.
     */
    private void openAddComment(){
        if (commentsResponse.data.can_add_comment==0){
            ToolsCore.displayWarning(commentsResponse.data.add_warning);
            return;
        }
        AddProductCommentActivity.productCommentsData= commentsResponse.data;
        Intent intent= new Intent(ProductCommentsActivity.this, AddProductCommentActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * The block is shown when there is either an info text or a non-zero average. For example, an
     * empty info with an average of 3.5 still shows the stars.
     */
    private void updateInfo(){
        if (!ToolsCore.isNullOrEmpty(commentsResponse.data.info) ||
                commentsResponse.data.averageTotal!=0){
            infoLabel.setText(commentsResponse.data.info);
            ratingBar.setRating(commentsResponse.data.averageTotal);
            infoContainer.setVisibility(View.VISIBLE);
        }
        else
            infoContainer.setVisibility(View.GONE);
    }

    private void setupAdapter(){
        // Replaced with an empty list so that the adapter and the later inserts in
        // onActivityResult never meet null.
        if (commentsResponse.data.comments==null)
            commentsResponse.data.comments=new ArrayList<>();
        // The adapter gets both the data object and its comments list, so the changes this class
        // makes to that list appear after a notify call.
        commentsAdapter =new ProductCommentsAdapter(this, commentsResponse.data, commentsResponse.data.comments);
        commentsList.setAdapter(commentsAdapter);
        commentsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    private void readIntent(){
        Intent intent= getIntent();
        // Without an intent, pageTitle stays null and productId stays 0.
        if (intent==null) return;
        pageTitle=intent.getStringExtra("title");
        productId=intent.getIntExtra("id_product", 0);
    }

    /**
     * Only a successful reply replaces commentsResponse; an error keeps the previous data.
     */
    private void showCommentsResponse(String content){
        Productcomments.GetProductCommentsResponse response= ToolsCore.jsonDecode(content, Productcomments.GetProductCommentsResponse.class);
        if (response!=null){
            if (response.hasError){
                ToolsCore.displayErrors(this, response.errors);
                return;
            }
            if (response.data!=null){
                if (! response.data.hasError){
                    commentsResponse =response;
                    populateScreen();
                    return;
                }
                ToolsCore.displayErrors(this, response.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * Must run after setContentView. The rating bar is right-aligned for right-to-left locales.
     */
    private void setupViews(){
        commentsList=findViewById(R.id.commonRecyclerView);
        container=findViewById(R.id.productCommentsContainer);
        progressBar=findViewById(R.id.commonProgressBar);
        infoContainer=findViewById(R.id.productCommentsInfoContainer);
        infoLabel=findViewById(R.id.productCommentsLabelInfo);
        HomeLayoutBuilder.applyDefaultTextColor(infoLabel);
        ratingBar=findViewById(R.id.productCommentsRatingAverage);
        if (G.getLocalization().is_rtl== 1)
            ratingBar.setGravity(SimpleRatingBar.Gravity.Right);
        bindViews();
        // The inherited emptyViewState selects the action: 0 opens the add screen, 1 reloads the
        // comments, and any other value does nothing.
        emptyViewButton.setOnClickListener(view -> {
            if (emptyViewState== 0)
                openAddComment();
            else if (emptyViewState== 1)
                loadComments();
        });
    }

    /**
     * Same decode and error handling as the other reply handlers; on success the row is updated
     * before the server's message is shown.
     */
    private void handleReportResponse(String content){
        Productcomments.ReportProductCommentsResponse response= ToolsCore.jsonDecode(content, Productcomments.ReportProductCommentsResponse.class);
        if (response!=null){
            if (response.hasError){
                ToolsCore.displayErrors(this, response.errors);
                return;
            }
            if (response.data!=null){
                if (!response.data.hasError){
                    markReported(response.data.id_product_comment);
                    ToolsCore.displayInfo(response.data.message);
                    return;
                }
                ToolsCore.displayErrors(this, response.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    private void populateScreen(){
        // Style 0: toolbar button, style 1: floating button, style 2: both
        if (commentsResponse.data.button_add_style== 0 || commentsResponse.data.button_add_style== 2){
            CustomButton button=findViewById(R.id.toolbarButton1);
            button.setTexts(null, "\ue800");
            button.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.header_icons));
            button.setOnClickListener(view -> openAddComment());
            button.setVisibility(View.VISIBLE);
        }
        ratingBar.setStarBackgroundColor(ToolsCore.fromHtml(commentsResponse.data.empty_color));
        ratingBar.setFillColor(ToolsCore.fromHtml(commentsResponse.data.fill_color));
        // The floating add button is an oval filled with the configured default button colors. It
        // is kept in addButton so that the empty-view overrides can hide and show it.
        if (commentsResponse.data.button_add_style== 1 || commentsResponse.data.button_add_style== 2){
            GradientDrawable shape=new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_bg));
            addButton=findViewById(R.id.productCommentsButtonAdd);
            addButton.setBackground(shape);
            addButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.default_button_fg));
            addButton.setOnClickListener(view -> openAddComment());
            addButton.setVisibility(View.VISIBLE);
        }
        setupAdapter();
        // An empty list shows the empty state with the server's message and action text; otherwise
        // the average block is shown.
        if (commentsResponse.data.comments.size()==0)
            showEmptyState(commentsResponse.data.empty_message, commentsResponse.data.empty_action, "\ue800");
        else
            updateInfo();
        // Progress bar and container visibility are switched last, after all the data is bound.
        progressBar.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Same decode and error handling as the report handler; on success the vote state is applied
     * to the row before the message is shown.
     */
    private void handleVoteResponse(String content){
        Productcomments.VoteProductCommentsResponse response= ToolsCore.jsonDecode(content, Productcomments.VoteProductCommentsResponse.class);
        if (response!=null){
            if (response.hasError){
                ToolsCore.displayErrors(this, response.errors);
                return;
            }
            if (response.data!=null){
                if (!response.data.hasError){
                    applyVote(response.data);
                    ToolsCore.displayInfo(response.data.message);
                    return;
                }
                ToolsCore.displayErrors(this, response.data.errors);
                return;
            }
        }
        ToolsCore.operationFailed();
    }

    /**
     * With no network, the retry state is shown and no request is sent. Otherwise the content and
     * empty view are hidden behind the progress bar until the reply arrives.
     */
    private void loadComments(){
        if (RequestHelper.isNetworkUnavailable(this)){
            showRetryState(Tr.trans("Please check your internet connection."));
            return;
        }
        container.setVisibility(View.GONE);
        hideEmptyView();
        showProgressBar();
        HashMap<String, String> params=new HashMap<>();
        params.put("id_product", String.valueOf(productId));
        tag= RequestHelper.sendRequest(this, "get_product_comments", params);
    }

    /**
     * Public so that adapter rows can call it; voteUp true sends value "1" and false sends "0".
     */
    public void vote(int idProductComment, boolean voteUp){
        HashMap<String, String> params= new HashMap<>();
        params.put("id_product_comment", String.valueOf(idProductComment));
        params.put("value", voteUp ? "1" : "0");
        tag= RequestHelper.sendRequest(this, "vote_product_comments", params);
    }

    @Override
    public boolean handleResponse(boolean success, String tag, String action, String content){
        // Only a failed initial load gets a retry state, because without it the screen has nothing
        // to show. Failed vote, report or other requests leave the screen unchanged.
        if (!super.handleResponse(success, tag, action, content)){
            if (action.equals("get_product_comments"))
                showRetryState(Tr.trans("Operation failed."));
            return false;
        }
        switch (action){
            case "get_product_comments":
                showCommentsResponse(content);
                break;
            case "vote_product_comments":
                handleVoteResponse(content);
                break;
            case "report_product_comments":
                handleReportResponse(content);
                break;
        }
        return true;
    }

    /**
     * Sends the report only after the user confirms, using the confirmation text the server
     * provided.
     */
    public void confirmReport(int idProductComment){
        ToolsCore.showDialogYesNo(this, commentsResponse.data.report_confirmation_text, (dialog, which) -> {
            HashMap<String, String> params= new HashMap<>();
            params.put("id_product_comment", String.valueOf(idProductComment));
            tag= RequestHelper.sendRequest(this, "report_product_comments", params);
        });
    }

    /**
     * Writes the target comment id and the reply_to name into the shared data object before
     * handing it to the reply screen; request code 2 routes the result to onActivityResult.
     */
    public void openReply(int idProductComment, String replyTo){
        commentsResponse.data.id_product_comment= idProductComment;
        commentsResponse.data.reply_to= replyTo;
        ReplyProductCommentActivity.productComments= commentsResponse.data;
        Intent intent= new Intent(this, ReplyProductCommentActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Restores everything that showEmptyView hides; the floating button is restored only when
     * populateScreen created it.
     */
    @Override
    protected void hideEmptyView(){
        super.hideEmptyView();
        infoContainer.setVisibility(View.VISIBLE);
        commentsList.setVisibility(View.VISIBLE);
        if (addButton!=null)
            addButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showEmptyView(){
        super.showEmptyView();
        infoContainer.setVisibility(View.GONE);
        commentsList.setVisibility(View.GONE);
        if (addButton!=null)
            addButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Both the add screen (1) and the reply screen (2) return AddProductCommentsData JSON
        // under the "data" extra; other codes and cancelled results are ignored.
        if (resultCode != RESULT_OK || data==null) return;
        if (requestCode!=1 && requestCode!=2) return;
        Bundle extras = data.getExtras();
        Productcomments.AddProductCommentsData result=ToolsCore.jsonDecode(extras.getString("data"), Productcomments.AddProductCommentsData.class);
        if (result==null) return;
        commentsResponse.data.can_add_comment= result.can_add_comment;
        commentsResponse.data.add_warning=result.add_warning;
        // With moderation active, the comment is not inserted and the average is left alone; only
        // the add permission, the warning and the message are updated.
        if (result.moderation_active==0){
            commentsResponse.data.info=result.info;
            commentsResponse.data.averageTotal=result.averageTotal;
            // the product page shows the new average when this screen closes
            setResult(RESULT_OK, new Intent().putExtra("averageTotal", String.valueOf(result.averageTotal)));
            updateInfo();
            int newItemIndex=-1;
            String orderWay= commentsResponse.data.order_way.toLowerCase();
            // A top-level comment (id_parent below 1) goes first for "desc" and last otherwise;
            // order_way is compared in lower case.
            if (result.comment.id_parent<1){
                if (orderWay.equals("desc"))
                    commentsResponse.data.comments.add(0, result.comment);
                else
                    commentsResponse.data.comments.add(result.comment);
            }
            else {
                // A reply goes right after its parent (descending) or after the last reply of its thread (ascending)
                if (orderWay.equals("desc")){
                    // In descending order the reply is placed directly after its parent. For
                    // example, a parent at index 2 gives index 3.
                    for (int i=0; i<commentsResponse.data.comments.size(); i++)
                        if (commentsResponse.data.comments.get(i).id_product_comment== result.comment.id_parent){
                            newItemIndex=i+1;
                            break;
                        }
                }
                else
                    for (int i=0; i<commentsResponse.data.comments.size(); i++){
                        // In ascending order, newItemIndex moves past the parent and each of its
                        // replies, and the scan stops at the first row after that run. For
                        // example, rows [5, 7 (parent 5), 8 (parent 5), 9] and a reply to 5 give
                        // index 3, so the reply lands after 8.
                        Productcomments.Comment comment=commentsResponse.data.comments.get(i);
                        if (comment.id_product_comment== result.comment.id_parent || comment.id_parent== result.comment.id_parent)
                            newItemIndex=i+1;
                        else if (newItemIndex>-1)
                            break;
                    }
                // A reply whose parent is not in the list is not inserted, although the average
                // and message still update.
                if (newItemIndex>-1)
                    commentsResponse.data.comments.add(newItemIndex, result.comment);
            }
            // The whole list is refreshed because the insertion point varies. hideEmptyView then
            // brings the list back if the empty state was showing.
            commentsAdapter.notifyDataSetChanged();
            hideEmptyView();
        }
        // Shown in every case, including under moderation.
        ToolsCore.displayInfo(result.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_product_comments);
        // readIntent runs before the toolbar title is set and before the load, since both use its
        // values.
        readIntent();
        HomeLayoutBuilder.setupToolbarTitle(this, pageTitle);
        setupViews();
        loadComments();
    }
}
