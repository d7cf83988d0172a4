/*
 * Builds a compound button from the custom_button layout: a container holding an icon label and a
 * text label. Each constructor reads XML attributes by name, inflates the layout, then applies the
 * text, icon, size and orientation. The initialized flag keeps inflation to one run, even though
 * it is reached from parsing, setTexts and onFinishInflate. Click listeners, padding and minimum
 * width go to the inner container rather than to this view, while text, color and enabled state go
 * to the two labels.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.torravel.R;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.G;

public class CustomButton extends LinearLayout implements View.OnClickListener {
    /**
     * The smallText and vertical flags are set only while attributes are parsed and are read once
     * right after, so changing them later has no effect.
     */
    private boolean initialized = false, smallText = false, vertical = false;
    private TextView textView, iconView;
    private LinearLayout container;

    public CustomButton(Context context) {
        super(context);
        parseAttributes(null);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttributes(attrs);
    }

    private void parseAttributes(AttributeSet attrs) {
        String text, icon;
        text = icon = null;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // Only the local attribute name is matched, so any namespace prefix works; other
                // names are skipped and the booleans default to false.
                switch (attrs.getAttributeName(i)) {
                    case "custom_button_icon":
                        icon = attrs.getAttributeValue(i);
                        break;
                    case "custom_button_text":
                        text = attrs.getAttributeValue(i);
                        break;
                    case "custom_button_vertical":
                        vertical = attrs.getAttributeBooleanValue(i, false);
                        break;
                    case "custom_button_small_text":
                        smallText = attrs.getAttributeBooleanValue(i, false);
                        break;
                }
            }
        }
        // The layout must exist before labels are filled, so inflation comes first.
        inflateLayout();
        setTexts(text, icon);
        // A fixed 11sp is applied after setTexts, so it overrides the layout's text size.
        if (smallText)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        container.setOrientation(vertical ? VERTICAL : HORIZONTAL);
    }

    private void inflateLayout() {
        // Makes repeated calls harmless, so the later call from onFinishInflate does not inflate a
        // second copy of the layout.
        if (initialized)
            return;
        initialized = true;
        LinearLayout.inflate(getContext(), R.layout.custom_button, this);
        container = findViewById(R.id.customButtonContainer);
        textView = findViewById(R.id.customButtonText);
        iconView = findViewById(R.id.customButtonIcon);
    }

    public void makeBold() {
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    }

    public void setTexts(String text, String icon) {
        if (!initialized) {
            inflateLayout();
        }
        // A null or empty value hides that label with GONE, so it takes no space, rather than
        // showing it blank.
        if (ToolsCore.isNullOrEmpty(icon))
            iconView.setVisibility(View.GONE);
        else {
            iconView.setText(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        if (ToolsCore.isNullOrEmpty(text))
            textView.setVisibility(View.GONE);
        else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public void updateLayoutDirection() {
        // When is_rtl equals 0, the container runs right-to-left and both labels left-to-right;
        // any other value reverses all three.
        if (G.getLocalization().is_rtl == 0) {
            container.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            iconView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            textView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        } else {
            container.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            iconView.setLayoutDirection(LAYOUT_DIRECTION_RTL);
            textView.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }
    }

    public String getIcon() {
        // Hiding the icon does not clear its text, so after setText this still returns the last
        // icon shown.
        return iconView.getText().toString();
    }

    @Override
    public void onClick(View view) {
        // Runs whatever listener was set on the container through setOnClickListener.
        container.performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflateLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        container.setEnabled(enabled);
        textView.setEnabled(enabled);
        iconView.setEnabled(enabled);
    }

    public void setIconSize(float size) {
        iconView.setTextSize(size);
    }

    public void setMinLines(int lines) {
        iconView.setMinLines(lines);
        textView.setMinLines(lines);
    }

    public void setMinWidth(int width) {
        container.setMinimumWidth(width);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        container.setPadding(left, top, right, bottom);
    }

    public void setText(String text) {
        // Passing a null icon hides the icon label whenever the text changes.
        setTexts(text, null);
    }

    public void setTextColor(Integer color) {
        // Unboxing means a null color throws NullPointerException here.
        textView.setTextColor(color);
        iconView.setTextColor(color);
    }

    public void setTypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }
}
