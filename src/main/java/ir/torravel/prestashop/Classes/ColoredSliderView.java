package ir.torravel.prestashop.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import ir.torravel.R;

class ColoredSliderView extends BaseSliderView {
    private int backgroundColor;
    private final boolean showDescription;

    ColoredSliderView(Context context, boolean showDescription, int background) {
        super(context);
        this.showDescription = showDescription;
        backgroundColor = background;
    }

    @Override
    public View getView() {
        // With no parent, the root's layout_ attributes are ignored.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_text, null);
        ImageView target = v.findViewById(R.id.daimajia_slider_image);
        if (!showDescription) {
            LinearLayout descriptionLayout = v.findViewById(R.id.description_layout);
            // Only the description's background becomes transparent (color 0); its contents stay.
            descriptionLayout.setBackgroundColor(0);
        }
        target.setBackgroundColor(backgroundColor);
        bindEventAndShow(v, target);
        return v;
    }
}
