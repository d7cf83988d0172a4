/*
 * Takes a search query and opens SearchResultActivity with it in the "query" extra. The layout and
 * the control backgrounds depend on the configured search_style. The query can be submitted by the
 * button or by the keyboard search action. Each accepted query is saved as the last search in the
 * cookie before the result screen opens.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.CustomButton;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;

/**
 * Search activity
 */

public class SearchActivity extends ApiActivity {
    //region Views
    private EditText queryBox;
    //endregion

    //region Methods
    /**
     * Method that setups controls of this activity
     */
    private void setupViews() {
        CustomButton buttonSearch = findViewById(R.id.searchButtonSearch);
        // In style 2 the button background is transparent. Other styles draw it from the
        // configured search button color.
        if (G.getConfiguration().search_style == 2)
            buttonSearch.setBackgroundColor(Color.TRANSPARENT);
        else
            buttonSearch.setBackground(HomeLayoutBuilder.createBackground(G.getConfiguration().colors.search_button_bg));
        buttonSearch.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.search_button_fg));
        buttonSearch.setOnClickListener(view -> performSearch());

        queryBox = findViewById(R.id.searchTextBoxQuery);
        queryBox.setHint(Tr.trans("Search"));
        // The text box background is cleared only in style 1.
        if (G.getConfiguration().search_style == 1)
            queryBox.setBackgroundColor(Color.TRANSPARENT);
        queryBox.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Returning true consumes the keyboard's search action. Other actions return false.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        Window window = getWindow();
        if (window != null) {
            // The box takes focus and the soft keyboard is asked to show, so typing can start
            // right away.
            queryBox.requestFocus();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Method that preforms search operation
     */
    private void performSearch() {
        String q = queryBox.getText().toString();

        // Empty or whitespace-only text does not search and only puts the focus back on the box.
        if (ToolsCore.isNullOrWhiteSpace(q)) {
            queryBox.requestFocus();
            return;
        }

        saveLastSearch(q);

        Intent i = new Intent(this, SearchResultActivity.class);

        i.putExtra("query", q);

        startActivity(i);
    }
    //endregion

    //region Helpers
    /**
     * Method that caches last search
     *
     * @param query Search query of the user
     */
    private void saveLastSearch(String query) {
        G.getCookie().user_preferences.last_search = query;
        // The cookie is written straight after the change, so the last search is stored before the
        // result screen opens.
        G.getCookie().write();
    }
    //endregion

    //region Activity Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HomeLayoutBuilder.applyLocale(this);

        // Styles 0 and 1 share one layout. Style 2 uses its own.
        switch (G.getConfiguration().search_style) {
            case 0:
            case 1:
                setContentView(R.layout.activity_search_style1);
                break;

            case 2:
                setContentView(R.layout.activity_search_style2);
                break;
        }

        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Search"));

        setupViews();
    }
    //endregion
}
