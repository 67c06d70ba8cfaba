/*
 * Styles a profile name label according to how its image load in the image pipeline ends. The
 * pipeline calls back into this listener: a final image with info gives the label a dark gradient
 * background and white text, while a failure or a final call without image info removes the
 * background and sets black text. Intermediate images are ignored, so the label changes only once
 * the load settles.
 */
package com.obravan.models.images;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.obravan.main.R;

public class ProfileImageListener extends BaseControllerListener<ImageInfo> {
    /**
     * May be null; formatHostImageNameView then does nothing.
     */
    TextView profileNameTextView;
    /**
     * Used only to resolve colour resources into colour values.
     */
    Context context;

    public ProfileImageListener(Context context, TextView profileNameTextView) {
        this.context = context;
        this.profileNameTextView = profileNameTextView;
    }

    @Override
    public void onFinalImageSet(final String id, @Nullable final ImageInfo imageInfo, @Nullable Animatable anim) {
        if (imageInfo == null) {
            // Passing 0 as the background resource clears any background, so black text stays
            // readable on whatever lies behind the label.
            formatHostImageNameView(profileNameTextView,  0, android.R.color.black);
            return;
        }

        // The gradient sits behind the name on top of the loaded image, which is why the text
        // switches to white.
        formatHostImageNameView(profileNameTextView, R.drawable.gradient_background_black, android.R.color.white);
    }

    @Override
    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
        // Same styling as a load with no image info, so a failed load looks like a profile without
        // a picture.
        formatHostImageNameView(profileNameTextView, 0, android.R.color.black);
    }

    /**
     * drawableRes is a drawable resource id or 0 for no background; textColorRes is a colour
     * resource resolved through the stored context.
     */
    private void formatHostImageNameView(TextView hostNameTextView, int drawableRes, int textColorRes) {
        if (hostNameTextView != null) {
            hostNameTextView.setTextColor(ContextCompat.getColor(context, textColorRes));
            hostNameTextView.setBackgroundResource(drawableRes);
        }
    }
}
