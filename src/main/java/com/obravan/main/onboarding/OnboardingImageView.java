/*
 * Shows up to three Fresco images in one ImageView by stacking each drawee hierarchy's top-level
 * drawable as a layer of a FadeDrawable. loadImage sets a controller on the holder with the given
 * index and fades to the layer with the same index, so callers use one index per page. The attach
 * and detach callbacks are passed to the MultiDraweeHolder so its images follow the view's window
 * state. A styled integer attribute picks a centred or top focus point for the crop of all three
 * layers.
 */
package com.obravan.main.onboarding;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.MultiDraweeHolder;
import com.obravan.main.R;

public class OnboardingImageView extends ImageView {

    /**
     * Makes init run at most once per instance.
     */
    private boolean mInitialised = false;

    MultiDraweeHolder<GenericDraweeHierarchy> multiDraweeHolder;
    FadeDrawable fadeDrawable;

    public OnboardingImageView(Context context) {
        super(context);
        init(context, null);
    }

    // position= 0 (CENTER), 1 (FOCUS ON TOP)
    public OnboardingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OnboardingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OnboardingImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        if (mInitialised) {
            return;
        }
        mInitialised = true;

        int position = 0;

        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.OnboardingImageView,
                0, 0
        );
        try {
            // Reads the first attribute of the OnboardingImageView styleable, falling back to 0
            // when it is absent; recycle runs in finally even if the read throws.
            position = attributes.getInteger(0, position);
        } finally {
            attributes.recycle();
        }

        multiDraweeHolder = new MultiDraweeHolder<>();
        // Holder i and layer i come from the same hierarchy, which lets loadImage use one index
        // for both.
        Drawable layers[] = new Drawable[3];
        for (int i = 0; i < layers.length; i++) {
            GenericDraweeHierarchy hierarchy = createDraweeHierarchy(position);
            DraweeHolder draweeHolder = DraweeHolder.create(hierarchy, context);
            multiDraweeHolder.add(draweeHolder);
            layers[i] = hierarchy.getTopLevelDrawable();
        }

        fadeDrawable = new FadeDrawable(layers);
        // Calls the superclass setter so the FadeDrawable is installed as the view's drawable.
        super.setImageDrawable(fadeDrawable);
    }

    private GenericDraweeHierarchy createDraweeHierarchy(int position) {

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        // FOCUS_CROP fills the view and crops around the focus point: (0.5, 0.5) keeps the centre,
        // (0.5, 0) keeps the top edge; any other position leaves the builder's default focus
        // point.
        builder.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP);

        if (position == 0) {
            builder.setActualImageFocusPoint(new PointF(0.5f, 0.5f));
        } else if (position == 1) {
            builder.setActualImageFocusPoint(new PointF(0.5f, 0.0f));
        }
        GenericDraweeHierarchy hierarchy = builder.build();
        return hierarchy;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        multiDraweeHolder.onDetach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        multiDraweeHolder.onDetach();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        multiDraweeHolder.onAttach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        multiDraweeHolder.onAttach();
    }

    void loadImage(DraweeController controller, int position, int transitionDuration) {
        if (position < 0 || position >= 3) {
            return;
        }
        multiDraweeHolder.get(position).setController(controller);
        fadeDrawable.setTransitionDuration(transitionDuration);
        // The transition duration is set before the fade starts, so each call fades with its own
        // timing.
        fadeDrawable.fadeToLayer(position);
    }

}
