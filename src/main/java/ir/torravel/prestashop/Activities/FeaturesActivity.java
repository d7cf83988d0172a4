/*
 * Builds the product's feature table in code inside featuresContainer. Each group with a name gets
 * a heading, then one row per feature with a name cell and a value cell and a 1 dp separator below
 * it. All colours come from the configuration's colours, and a missing featureGroups closes the
 * screen.
 */
package ir.torravel.prestashop.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.PrestaShopClasses.ProductCore;

import java.util.ArrayList;

/**
 * The product's features by group. ProductPageActivity sets featureGroups and passes the extra
 * "title".
 */
public class FeaturesActivity extends ApiActivity {
    public static ArrayList<ProductCore.FeatureGroup> featureGroups;

    private LinearLayout container;

    /**
     * All labels share the font, a 14sp size and even padding. The background is set only for a
     * valid colour, so an invalid one leaves the view without a background.
     */
    private TextView createLabel(String text, String bg, String fg, int padding) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTypeface(HomeLayoutBuilder.loadFont(this));
        label.setTextSize(14);
        label.setPadding(padding, padding, padding, padding);
        if (ToolsCore.isHtmlColor(bg)) label.setBackgroundColor(ToolsCore.fromHtml(bg));
        // Without a configured colour the text keeps the shop's default text colour.
        if (ToolsCore.isHtmlColor(fg)) label.setTextColor(ToolsCore.fromHtml(fg));
        else HomeLayoutBuilder.applyDefaultTextColor(label);
        return label;
    }

    private void addSeparator(ConfigurationCore.Colors colors) {
        View separator = new View(this);
        // fromHtml is used without an isHtmlColor check, unlike createLabel, so this depends on
        // feature_separator being set.
        separator.setBackgroundColor(ToolsCore.fromHtml(colors.feature_separator));
        container.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ToolsCore.dpToPx(1)));
    }

    private void addGroup(ProductCore.FeatureGroup group, ConfigurationCore.Colors colors) {
        int padding = ToolsCore.dpToPx(8);
        if (!ToolsCore.isNullOrEmpty(group.name)) {
            TextView heading = createLabel(group.name, colors.feature_group_bg, colors.feature_group_fg, padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first heading gets no top margin, and later headings are spaced from the row
            // above by the same 8 dp padding.
            params.setMargins(0, container.getChildCount() == 0 ? 0 : padding, 0, 0);
            container.addView(heading, params);
        }
        // A group without features shows only its heading.
        if (group.features == null) return;
        // Read once per group; a value of 0 or less switches the name column to a weighted width.
        int nameWidth = G.getConfiguration().feature_name_width;
        for (ProductCore.Feature feature : group.features) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView nameLabel = createLabel(feature.name, colors.feature_name_bg, colors.feature_name_fg, padding);
            // A configured width fixes the name column; otherwise name and value share the row.
            LinearLayout.LayoutParams nameParams = nameWidth > 0 ?
                    new LinearLayout.LayoutParams(ToolsCore.dpToPx(nameWidth), LinearLayout.LayoutParams.MATCH_PARENT) :
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            row.addView(nameLabel, nameParams);

            String bg, fg;
            // value_type 1 uses the yes colours, 2 the no colours, and any other value the normal
            // colours.
            switch (feature.value_type) {
                case 1:
                    bg = colors.feature_value_yes_bg;
                    fg = colors.feature_value_yes_fg;
                    break;
                case 2:
                    bg = colors.feature_value_no_bg;
                    fg = colors.feature_value_no_fg;
                    break;
                default:
                    bg = colors.feature_value_normal_bg;
                    fg = colors.feature_value_normal_fg;
                    break;
            }
            TextView valueLabel = createLabel(feature.value, bg, fg, padding);
            // Weight 1: without a fixed name width, name and value split the row evenly; with one,
            // the value takes the remaining space.
            row.addView(valueLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            container.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addSeparator(colors);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so nothing is shown before the screen closes.
        if (featureGroups == null) {
            finish();
            return;
        }
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_features);
        String title = getIntent().getStringExtra("title");
        // A missing "title" extra gives an empty toolbar title.
        HomeLayoutBuilder.setupToolbarTitle(this, title == null ? "" : title);

        container = findViewById(R.id.featuresContainer);
        ConfigurationCore.Colors colors = G.getConfiguration().colors;
        for (ProductCore.FeatureGroup group : featureGroups) addGroup(group, colors);
    }
}
