/*
 * Lets the shopper pick layered-navigation filters for a category and returns them as JSON to the
 * calling screen. The static filterBlock is the only input. onCreate calls buildFilters, which
 * makes one FilterState per usable filter, with a tab in the side list and a hidden panel, and
 * seeds each state from the values the server marked as checked. The panel widgets write into
 * their FilterState and call updateTab to refresh the tab's count. selectTab shows one panel at a
 * time. Apply runs collectSelection over the states in tab order and returns the result, while
 * Clear returns no filters.
 */
package ir.torravel.prestashop.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.Classes.ApiActivity;
import ir.torravel.prestashop.Classes.HomeLayoutBuilder;
import ir.torravel.prestashop.CoreClasses.ConfigurationCore;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.G;
import ir.torravel.prestashop.Modules.Blocklayered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Layered navigation of a category. CategoryActivity sets filterBlock (the filters of its last
 * answer) and starts this screen for result (request code 1). The filters are listed as tabs on
 * one side and the values of the chosen tab on the other.
 * <p>
 * Apply returns RESULT_OK with the String extra "jsonSelectedFilters", sent by CategoryActivity as
 * selected_filters: a JSON array with one entry per filter in use,
 * {"type_lite": S, "id_key": int, "values": [value keys]} for value filters and
 * {"type_lite": S, "id_key": int, "min": S, "max": S} for range (slider) filters. Clear, or Apply
 * with nothing chosen, returns RESULT_OK without the extra, which drops the filters.
 */
public class CategoryFiltersActivity extends ApiActivity {
    /**
     * Read by orderedKeys and valueLabel through hide_0_values and show_qties, so it must be set
     * before buildFilters runs; onCreate builds nothing when it or its filters list is null.
     */
    public static Blocklayered.FilterBlock filterBlock;

    /**
     * What is chosen in one filter, and its views.
     */
    private static class FilterState {
        /**
         * The filter as received; its name, type_lite and id_key go into the tab text and the
         * result entry.
         */
        Blocklayered.Filter filter;
        /**
         * Taken from isOn(filter.slider); it decides between the range panel and the values panel
         * and between the two entry shapes in collectSelection.
         */
        boolean slider;
        /**
         * Keys of the chosen values (value filters).
         */
        final LinkedHashSet<String> selectedKeys = new LinkedHashSet<>();
        /**
         * Range boxes (slider and input-area filters).
         */
        EditText fromBox, toBox;
        /**
         * Index into list_of_values, -1 for none (list-of-values filters).
         */
        int selectedRange = -1;
        /**
         * Null until buildFilters assigns it; updateTab returns without effect while it is null.
         */
        TextView tab;
        /**
         * The ScrollView from buildPanel; selectTab makes exactly one of these visible.
         */
        View panel;
    }

    /**
     * Same order as the tabs and panels, so a tab's click index and collectSelection's index i
     * both point into this list.
     */
    private final ArrayList<FilterState> states = new ArrayList<>();
    /**
     * -1 until the first selectTab, which lets onCreate's selectTab(0) pass the same-index guard
     * and style every tab.
     */
    private int currentIndex = -1;
    /**
     * Loaded in onCreate before buildFilters, because every label and box built there uses it.
     */
    private Typeface typeface;

    // region helpers

    /**
     * The module sends its flags as strings: "1"/"true" are on; null, "", "0", "false" are off.
     */
    private static boolean isOn(String flag) {
        // Whitespace is trimmed before the checks, so " 0 " counts as off and " 1 " counts as on;
        // any other non-empty text, such as "yes", counts as on.
        return flag != null && !flag.trim().isEmpty() && !flag.trim().equals("0") && !flag.trim().equalsIgnoreCase("false");
    }

    /**
     * Persian and Arabic-Indic digits typed in a number box become ASCII digits.
     */
    private static String toLatinDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c == '\u066B' || c == '\u060C') c = '.';
            sb.append(c);
        }
        // The trim lets a box holding only spaces become "" here, and collectSelection then
        // replaces it with the filter's own bound.
        return sb.toString().trim();
    }

    /**
     * Decides whether collectSelection accepts a range bound. Anything Double.parseDouble takes
     * passes, including "1e3" and "-5"; an empty string fails.
     */
    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Appended to slider hints and range captions, with a leading space only when a unit is
     * present, for example "100 kg".
     */
    private static String unitSuffix(Blocklayered.Filter filter) {
        return ToolsCore.isNullOrEmpty(filter.unit) ? "" : " " + filter.unit;
    }

    /**
     * Value keys in display order: values_order first, then the rest by position. With
     * hide_0_values, values without products are left out unless chosen.
     */
    private ArrayList<String> orderedKeys(Blocklayered.Filter filter) {
        // Returns an empty list for a filter without values, and buildFilters then skips that
        // filter.
        ArrayList<String> keys = new ArrayList<>();
        if (filter.values == null) return keys;
        // Keys in values_order come first, in that order; null keys, keys without a value and
        // repeated keys are passed over.
        if (filter.values_order != null)
            for (String key : filter.values_order)
                if (key != null && filter.values.get(key) != null && !keys.contains(key)) keys.add(key);
        ArrayList<String> rest = new ArrayList<>();
        for (String key : filter.values.keySet())
            if (filter.values.get(key) != null && !keys.contains(key)) rest.add(key);
        // The remaining keys are sorted by FilterValue.position. Example: values a(pos 2), b(pos
        // 1), c(pos 3) with values_order [c] give [c, b, a].
        Collections.sort(rest, (a, b) -> Integer.compare(filter.values.get(a).position, filter.values.get(b).position));
        keys.addAll(rest);

        // With hide_0_values on, a value whose nbr is 0 stays in the list only if the server
        // marked it checked, so a value already in use can still be unticked.
        if (filterBlock.hide_0_values == 1) {
            ArrayList<String> shown = new ArrayList<>();
            for (String key : keys) {
                Blocklayered.FilterValue value = filter.values.get(key);
                if (value.nbr > 0 || isOn(value.checked)) shown.add(key);
            }
            return shown;
        }
        return keys;
    }

    private String valueLabel(Blocklayered.FilterValue value) {
        String label = value.name == null ? "" : value.name;
        // With show_qties on, a value named Red with nbr 4 is shown as "Red (4)", after
        // displayDigits.
        if (filterBlock.show_qties == 1) label += " (" + value.nbr + ")";
        return ToolsCore.displayDigits(label);
    }

    private void styleText(TextView view) {
        view.setTypeface(typeface);
        HomeLayoutBuilder.applyDefaultTextColor(view);
    }

    /**
     * A colour swatch after the value's name in colour groups.
     */
    private void addColorSwatch(CompoundButton button, Blocklayered.Filter filter, Blocklayered.FilterValue value) {
        // Adds a swatch only when the filter is a colour group and the value's colour parses;
        // otherwise the button keeps plain text.
        if (!isOn(filter.is_color_group) || !ToolsCore.isHtmlColor(value.color)) return;
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.RECTANGLE);
        swatch.setCornerRadius(ToolsCore.dpToPx(3));
        swatch.setColor(ToolsCore.fromHtml(value.color));
        swatch.setStroke(ToolsCore.dpToPx(1), 0xFFCCCCCC);
        int size = ToolsCore.dpToPx(20);
        swatch.setSize(size, size);
        // Relative end position, so the swatch follows the text in both left-to-right and
        // right-to-left layouts.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, swatch, null);
        button.setCompoundDrawablePadding(ToolsCore.dpToPx(8));
    }

    private LinearLayout newPanelBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = ToolsCore.dpToPx(12);
        box.setPadding(padding, padding, padding, padding);
        return box;
    }

    private static LinearLayout.LayoutParams rowParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    // endregion

    // region panels

    private void buildValuesPanel(FilterState state, LinearLayout box) {
        // Radio and select filters keep at most one key in selectedKeys; checkbox filters may keep
        // several.
        Blocklayered.Filter filter = state.filter;
        ArrayList<String> keys = orderedKeys(filter);
        switch (filter.filter_type) {
            case Blocklayered.FilterTypes.RADIO: {
                RadioGroup group = new RadioGroup(this);
                group.setOrientation(RadioGroup.VERTICAL);
                // The "All" radio has no tag, so checking it leaves selectedKeys empty through the
                // listener below.
                RadioButton all = new RadioButton(this);
                all.setId(View.generateViewId());
                all.setText(Tr.trans("All"));
                styleText(all);
                group.addView(all, rowParams());
                boolean anyChecked = false;
                for (String key : keys) {
                    Blocklayered.FilterValue value = filter.values.get(key);
                    RadioButton radio = new RadioButton(this);
                    radio.setId(View.generateViewId());
                    radio.setTag(key);
                    radio.setText(valueLabel(value));
                    styleText(radio);
                    addColorSwatch(radio, filter, value);
                    group.addView(radio, rowParams());
                    // Only the first chosen key is checked, which keeps a single checked radio
                    // even if selectedKeys holds more than one key.
                    if (!anyChecked && state.selectedKeys.contains(key)) {
                        radio.setChecked(true);
                        anyChecked = true;
                    }
                }
                // With nothing chosen, "All" starts checked, and the group shows no filter
                // applied.
                if (!anyChecked) all.setChecked(true);
                // The listener is attached after the initial checks, so building the panel does
                // not change selectedKeys.
                group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                    state.selectedKeys.clear();
                    // Clears the set first, then adds the tag of the checked button if it has one;
                    // choosing "All" therefore leaves the set empty.
                    View checked = radioGroup.findViewById(checkedId);
                    if (checked != null && checked.getTag() instanceof String) state.selectedKeys.add((String) checked.getTag());
                    updateTab(state);
                });
                box.addView(group, rowParams());
                break;
            }
            case Blocklayered.FilterTypes.SELECT: {
                Spinner spinner = new Spinner(this);
                ArrayList<String> labels = new ArrayList<>();
                labels.add(Tr.trans("All"));
                // Spinner position 0 is "All" and position p maps to keys[p-1]. Example: the
                // second key chosen gives selection 2.
                int selection = 0;
                for (int i = 0; i < keys.size(); i++) {
                    labels.add(valueLabel(filter.values.get(keys.get(i))));
                    // The selection == 0 test keeps the first matching key and ignores any later
                    // ones.
                    if (selection == 0 && state.selectedKeys.contains(keys.get(i))) selection = i + 1;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(selection);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the spinner position back to a key with the same offset of one;
                        // position 0 clears the filter.
                        state.selectedKeys.clear();
                        if (position > 0) state.selectedKeys.add(keys.get(position - 1));
                        updateTab(state);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                box.addView(spinner, rowParams());
                break;
            }
            default: {
                for (String key : keys) {
                    Blocklayered.FilterValue value = filter.values.get(key);
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(valueLabel(value));
                    styleText(checkBox);
                    addColorSwatch(checkBox, filter, value);
                    // Set before the listener is attached, so restoring the checked state does not
                    // call updateTab.
                    checkBox.setChecked(state.selectedKeys.contains(key));
                    checkBox.setOnCheckedChangeListener((button, checked) -> {
                        // Add and remove on the set need no duplicate check; the LinkedHashSet
                        // keeps the order in which values were ticked, which becomes the order in
                        // "values".
                        if (checked) state.selectedKeys.add(key);
                        else state.selectedKeys.remove(key);
                        updateTab(state);
                    });
                    box.addView(checkBox, rowParams());
                }
                break;
            }
        }
    }

    /**
     * Adds a caption and a decimal number box to box. Every edit refreshes the tab, so typing in
     * either box switches on the tab's check mark.
     */
    private EditText addRangeBox(LinearLayout box, String caption, String hint, FilterState state) {
        TextView label = new TextView(this);
        label.setText(caption);
        styleText(label);
        box.addView(label, rowParams());
        EditText editText = new EditText(this);
        // Decimal input only; digits from a localized keyboard are converted later by
        // toLatinDigits in collectSelection.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setHint(hint);
        editText.setTypeface(typeface);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTab(state);
            }
        });
        box.addView(editText, rowParams());
        return editText;
    }

    private void buildSliderPanel(FilterState state, LinearLayout box) {
        Blocklayered.Filter filter = state.filter;
        String unit = unitSuffix(filter);
        // The radio list is used only for list-of-values filters with at least one range;
        // otherwise the filter falls through to the number boxes.
        if (filter.filter_type == Blocklayered.SliderFilterTypes.LIST_OF_VALUES && filter.list_of_values != null && filter.list_of_values.size() > 0) {
            RadioGroup group = new RadioGroup(this);
            RadioButton all = new RadioButton(this);
            all.setId(View.generateViewId());
            all.setText(Tr.trans("All"));
            styleText(all);
            // Always starts on "All": selectedRange begins at -1 and a saved range is not restored
            // here.
            all.setChecked(true);
            group.addView(all, rowParams());
            for (int i = 0; i < filter.list_of_values.size(); i++) {
                ArrayList<Integer> range = filter.list_of_values.get(i);
                // Skips ranges with fewer than two bounds, but the tag still holds the index into
                // list_of_values, so later indexes stay correct.
                if (range == null || range.size() < 2) continue;
                RadioButton radio = new RadioButton(this);
                radio.setId(View.generateViewId());
                radio.setTag(i);
                // A range [10, 50] with unit "kg" reads "10 - 50 kg".
                radio.setText(ToolsCore.displayDigits(range.get(0) + " - " + range.get(1) + unit));
                styleText(radio);
                group.addView(radio, rowParams());
            }
            group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
                View checked = radioGroup.findViewById(checkedId);
                // "All" has no Integer tag, so choosing it sets selectedRange back to -1.
                state.selectedRange = checked != null && checked.getTag() instanceof Integer ? (Integer) checked.getTag() : -1;
                updateTab(state);
            });
            box.addView(group, rowParams());
        } else {
            // Sliders and input areas both get two number boxes; an empty box keeps its bound.
            state.fromBox = addRangeBox(box, Tr.trans("From"), ToolsCore.displayDigits((filter.min == null ? "" : filter.min) + unit), state);
            state.toBox = addRangeBox(box, Tr.trans("To"), ToolsCore.displayDigits((filter.max == null ? "" : filter.max) + unit), state);
        }
    }

    private View buildPanel(FilterState state) {
        // Both panel kinds share the padded vertical box and are wrapped in a ScrollView so long
        // value lists can scroll.
        LinearLayout box = newPanelBox();
        if (state.slider) buildSliderPanel(state, box);
        else buildValuesPanel(state, box);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    // endregion

    // region tabs

    private boolean isSelected(FilterState state) {
        // A values filter counts when it has at least one key. A box filter counts when either box
        // holds non-blank text, and a list-of-values filter counts when a range is chosen.
        if (!state.slider) return !state.selectedKeys.isEmpty();
        if (state.fromBox != null)
            return !ToolsCore.isNullOrWhiteSpace(state.fromBox.getText().toString())
                    || !ToolsCore.isNullOrWhiteSpace(state.toBox.getText().toString());
        return state.selectedRange >= 0;
    }

    /**
     * A tab shows how many values of its filter are chosen (a check mark for a range).
     */
    private void updateTab(FilterState state) {
        if (state.tab == null) return;
        String name = state.filter.name == null ? "" : state.filter.name;
        if (isSelected(state))
            name += state.slider ? " \u2713" : " (" + state.selectedKeys.size() + ")";
        state.tab.setText(ToolsCore.displayDigits(name));
    }

    private void styleTab(TextView tab, boolean highlighted) {
        ConfigurationCore.Colors colors = G.getConfiguration().colors;
        // Without a colours configuration, or without a valid colour, the fallbacks apply: a light
        // translucent grey or transparent background, and the default text colour.
        String bg = colors == null ? null : (highlighted ? colors.category_filters_highlight_bg : colors.category_filters_bg);
        String fg = colors == null ? null : (highlighted ? colors.category_filters_highlight_fg : colors.category_filters_fg);
        tab.setBackgroundColor(ToolsCore.isHtmlColor(bg) ? ToolsCore.fromHtml(bg) : (highlighted ? 0x22000000 : Color.TRANSPARENT));
        if (ToolsCore.isHtmlColor(fg)) tab.setTextColor(ToolsCore.fromHtml(fg));
        else HomeLayoutBuilder.applyDefaultTextColor(tab);
        // The highlighted tab is also shown in bold, so it stays visible when both colours fall
        // back.
        tab.setTypeface(typeface, highlighted ? Typeface.BOLD : Typeface.NORMAL);
    }

    private void selectTab(int index) {
        // Ignores the tab already shown and indexes outside states.
        if (index == currentIndex || index < 0 || index >= states.size()) return;
        currentIndex = index;
        for (int i = 0; i < states.size(); i++) {
            FilterState state = states.get(i);
            // Restyles every tab and hides every other panel, so exactly one tab is highlighted
            // and one panel is visible.
            styleTab(state.tab, i == index);
            state.panel.setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
    }

    private void buildFilters() {
        LinearLayout tabsContainer = findViewById(R.id.categoryFiltersTabsContainer);
        FrameLayout panelContainer = findViewById(R.id.categoryFiltersPanelContainer);
        int padding = ToolsCore.dpToPx(12);

        // Null filters and value filters with no visible values get no tab, so a tab's position
        // can differ from the filter's position in filterBlock.filters.
        for (Blocklayered.Filter filter : filterBlock.filters) {
            if (filter == null) continue;
            FilterState state = new FilterState();
            state.filter = filter;
            state.slider = isOn(filter.slider);
            // A value filter without values has nothing to choose.
            if (!state.slider && orderedKeys(filter).isEmpty()) continue;
            if (!state.slider)
                for (String key : orderedKeys(filter))
                    if (isOn(filter.values.get(key).checked)) {
                        state.selectedKeys.add(key);
                        // Radio and select filters hold one value.
                        if (filter.filter_type != Blocklayered.FilterTypes.CHECKBOX) break;
                    }

            TextView tab = new TextView(this);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextSize(14);
            // Captured before states.add below, so it equals this state's position in states.
            final int index = states.size();
            tab.setOnClickListener(view -> selectTab(index));
            tabsContainer.addView(tab, rowParams());
            state.tab = tab;

            // Built after state.tab is set, so any updateTab call from the panel finds the tab.
            state.panel = buildPanel(state);
            state.panel.setVisibility(View.GONE);
            panelContainer.addView(state.panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            states.add(state);
            // Every tab starts unhighlighted; onCreate's selectTab(0) then highlights the first.
            styleTab(tab, false);
            updateTab(state);
        }
    }

    // endregion

    // region result

    /**
     * Builds the selected_filters entries; null when a range box holds no number (the box gets
     * the focus).
     */
    private ArrayList<LinkedHashMap<String, Object>> collectSelection() {
        ArrayList<LinkedHashMap<String, Object>> selection = new ArrayList<>();
        // Walks the states in tab order, so the entries follow the order of the tabs, and filters
        // with nothing chosen are left out.
        for (int i = 0; i < states.size(); i++) {
            FilterState state = states.get(i);
            if (!isSelected(state)) continue;
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("type_lite", state.filter.type_lite);
            entry.put("id_key", state.filter.id_key);
            if (!state.slider) {
                entry.put("values", new ArrayList<>(state.selectedKeys));
            } else if (state.fromBox == null) {
                // fromBox is null only on the list-of-values path, and isSelected already ensured
                // selectedRange >= 0. The bounds are sent as strings, so [10, 50] gives min "10"
                // and max "50".
                ArrayList<Integer> range = state.filter.list_of_values.get(state.selectedRange);
                entry.put("min", String.valueOf(range.get(0)));
                entry.put("max", String.valueOf(range.get(1)));
            } else {
                // Example: "۱۰" in the From box and an empty To box with filter.max "500" give min
                // "10" and max "500".
                String from = toLatinDigits(state.fromBox.getText().toString());
                String to = toLatinDigits(state.toBox.getText().toString());
                // An empty box keeps the filter's own bound.
                if (from.isEmpty()) from = state.filter.min == null ? "" : state.filter.min;
                if (to.isEmpty()) to = state.filter.max == null ? "" : state.filter.max;
                // Checks From before To and reports only the first bad box. A box left empty on a
                // filter with no bound of its own also fails here, because "" is not a number.
                EditText wrong = !isNumber(from) ? state.fromBox : (!isNumber(to) ? state.toBox : null);
                if (wrong != null) {
                    // Switches to the failing filter's tab so the focused box is on screen.
                    selectTab(i);
                    wrong.requestFocus();
                    ToolsCore.displayWarning(Tr.trans("Please enter a valid number."));
                    return null;
                }
                entry.put("min", from);
                entry.put("max", to);
            }
            selection.add(entry);
        }
        return selection;
    }

    private void apply() {
        ArrayList<LinkedHashMap<String, Object>> selection = collectSelection();
        // A null result means a box failed validation; the screen stays open to be corrected.
        if (selection == null) return;
        Intent result = new Intent();
        // Nothing chosen gives RESULT_OK without the extra, which has the same effect as Clear.
        if (selection.size() > 0) result.putExtra("jsonSelectedFilters", ToolsCore.jsonEncode(selection));
        setResult(RESULT_OK, result);
        finish();
    }

    private void clear() {
        // RESULT_OK without the extra: CategoryActivity reloads without filters.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeLayoutBuilder.applyLocale(this);
        setContentView(R.layout.activity_category_filters);
        HomeLayoutBuilder.setupToolbarTitle(this, Tr.trans("Filters"));
        typeface = HomeLayoutBuilder.loadFont(this);

        int tabsWidth = G.getConfiguration().category_filters_tabs_width;
        // Changed before the first layout pass, so the configured width in dp takes effect without
        // another layout request.
        if (tabsWidth > 0) findViewById(R.id.categoryFiltersTabsScroll).getLayoutParams().width = ToolsCore.dpToPx(tabsWidth);

        if (filterBlock != null && filterBlock.filters != null) buildFilters();
        // No usable filters shows the empty label. Both buttons are still wired below, and Apply
        // then returns no filters.
        if (states.isEmpty()) {
            TextView emptyLabel = findViewById(R.id.categoryFiltersLabelEmpty);
            styleText(emptyLabel);
            emptyLabel.setText(Tr.trans("No filters available."));
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            selectTab(0);
        }

        Button clearButton = findViewById(R.id.categoryFiltersButtonClear);
        clearButton.setText(Tr.trans("Clear"));
        clearButton.setTypeface(typeface);
        HomeLayoutBuilder.styleButton(clearButton, true);
        clearButton.setOnClickListener(view -> clear());

        Button applyButton = findViewById(R.id.categoryFiltersButtonApply);
        applyButton.setText(Tr.trans("Apply"));
        applyButton.setTypeface(typeface);
        // These reads have no null check on colors, unlike styleTab, so they depend on a colours
        // configuration being present.
        applyButton.setTextColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_fg));
        applyButton.setBackgroundColor(ToolsCore.fromHtml(G.getConfiguration().colors.advance_button_bg));
        applyButton.setOnClickListener(view -> apply());
    }
}
