/*
 * Slider page inflated from the render_type_text layout. Its image view gets a fixed background
 * color. When showDescriptionBackground is false, only the description area's background is made
 * transparent.
 */
package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import ir.torravel.R;

class ColoredSliderView extends BaseSliderView {
    private int backgroundColor;
    private final boolean showDescriptionBackground;

    ColoredSliderView(Context context, boolean showDescriptionBackground, int background) {
        super(context);
        this.showDescriptionBackground = showDescriptionBackground;
        // Kept for getView, which applies it to the image view every time a view is built.
        backgroundColor = background;
    }

    @Override
    public View getView() {
        // With no parent, the root's layout_ attributes are ignored.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        if (!showDescriptionBackground) {
            LinearLayout descriptionLayout = v.findViewById(R.id.description_layout);
            // Only the description's background becomes transparent; its contents stay.
            descriptionLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // The color fills the image view behind whatever the loaded image does not cover.
        target.setBackgroundColor(backgroundColor);
        // Base-class step that wires the slide's events and loads its image into target, so it
        // must come after target is found.
        bindEventAndShow(v, target);
        return v;
    }
}
