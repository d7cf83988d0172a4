package ir.torravel.prestashop.Activities;

import android.os.Bundle;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.CommonProductListActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.Tr;

import java.util.HashMap;

/**
 * Search result activity
 */

public class SearchResultActivity extends CommonProductListActivity {
    //region Properties
    /**
     * Search query of the user
     */
    private String query;
    //endregion

    //region Methods
    /**
     * Method that reads query from extras
     */
    private void readQuery() {
        Bundle extras = getIntent().getExtras();

        // The caller must pass the query under the "query" extra, as SearchActivity does.
        query = extras.getString("query");
    }
    //endregion

    //region Common Method
    @Override
    protected HashMap<String, String> getExtraParams() {
        HashMap<String, String> extra = new HashMap<>();

        // Sent as "search_query" with each request to the "search" endpoint.
        extra.put("search_query", query);

        return extra;
    }

    @Override
    protected String getRequestAction() {
        return "search";
    }
    //endregion

    //region Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutBuilder.applyLocale(this);

        setContentView(R.layout.common_product_list);

        // The query is read before the title uses it, e.g. "Search: shoes".
        readQuery();

        HomeLayoutBuilder.setupToolbarTitle(this, String.format("%s: %s", Tr.trans("Search"), query));

        // initViews runs before resetPaging, after the layout is set.
        super.initViews();
        resetPaging();
    }
    //endregion
}
