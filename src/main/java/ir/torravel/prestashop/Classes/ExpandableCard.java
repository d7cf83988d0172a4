/*
 * Shows a card with a header and an optional content view, which the header toggles between
 * expanded and collapsed. configure must run before expand, because it looks up the header, icon,
 * label and separator views and makes the root visible. It then swaps in the content and always
 * leaves the card collapsed. The header's tag holds the state: 0 for collapsed, 1 for expanded.
 */
package ir.torravel.prestashop.Classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ir.torravel.R;

public class ExpandableCard {

    private ViewGroup rootView;
    private LinearLayout cardRoot;
    private ConstraintLayout headContainer;
    private TextView iconView;
    private TextView labelView;
    private ImageView separator;
    private View contentView;

    public ExpandableCard(ViewGroup rootView) {
        this.rootView = rootView;
        cardRoot = rootView.findViewById(R.id.expandableCardViewRoot);
    }

    /**
     * When collapsed with content, the separator is made INVISIBLE and keeps its space; with no
     * content it is removed with GONE.
     */
    private void collapse() {
        headContainer.setTag(0);
        iconView.setText("\ue80a");
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
            separator.setVisibility(View.INVISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
    }

    private void applyConfiguration(String labelHead, View newContentView, View.OnClickListener onHeadClick) {
        findViews();

        HomeLayoutBuilder.setStyledText(labelView, labelHead);
        // Removing the previous content first keeps repeated configure calls from stacking views
        // in the card.
        if (contentView != null) {
            cardRoot.removeView(contentView);
        }
        if (newContentView != null) {
            cardRoot.addView(newContentView);
        }
        contentView = newContentView;
        collapse();
        // A caller's listener replaces the built-in toggle, so the card then changes state only
        // through expand.
        if (onHeadClick != null) {
            headContainer.setOnClickListener(onHeadClick);
        } else {
            headContainer.setOnClickListener(v -> {
                if ((int) headContainer.getTag() == 0) {
                    expand();
                } else {
                    collapse();
                }
            });
        }
    }

    private void findViews() {
        headContainer = rootView.findViewById(R.id.expandableCardViewHeadContainer);
        iconView = rootView.findViewById(R.id.expandableCardViewIcon);
        labelView = rootView.findViewById(R.id.expandableCardViewLabelHead);
        separator = rootView.findViewById(R.id.expandableCardSeparator);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors collapse; with no content the separator stays hidden even when expanded.
     */
    public void expand() {
        headContainer.setTag(1);
        iconView.setText("\ue809");
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.GONE);
        }
    }

    public void configure(String labelHead, View newContentView, View.OnClickListener onHeadClick) {
        applyConfiguration(labelHead, newContentView, onHeadClick);
    }
}
