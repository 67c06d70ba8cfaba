/*
 * Inflates a host-profile section into this LinearLayout and fills its text fields and avatar
 * image from a ListingData. Every constructor runs setupView, which looks up the child views once.
 * setContent must come after that and may be called again. Each field is written only when its
 * view exists and its value passes the checks, so a field with missing data keeps whatever text it
 * already had. The caller's show-more click listener is attached both to the avatar and to the
 * show-more button.
 */
package com.obravan.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;
import com.obravan.models.api.ListingData;
import com.obravan.models.images.ProfileImageListener;
import com.obravan.utility.StringUtils;

import java.util.Locale;

public class AboutHostView extends LinearLayout {

    private TextView hostTitle;
    private TextView hostImageName;
    private TextView hostLocation;
    private TextView hostMemberSince;
    private TextView hostResponseRate;
    private TextView hostResponseTime;
    private TextView hostLastCalendarUpdate;
    private TextView hostDescription;
    private TextView showMoreButton;

    /**
     * Kept so setContent can pass it to the avatar's image listener.
     */
    private Context context;

    public AboutHostView(Context context) {
        super(context);
        this.context = context;
        setupView(context, null);
    }

    public AboutHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView(context, attrs);
    }

    public AboutHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupView(context, attrs);
    }

    /**
     * attrs is not read. Passing true attaches the inflated layout to this view, so findViewById
     * on this finds its children. Any lookup returns null if the layout lacks that id, which is
     * why setContent checks every field before using it.
     */
    private void setupView(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.section_about_host, this, true);

        hostTitle = (TextView) findViewById(R.id.listing_host_title);
        hostImageName = (TextView) findViewById(R.id.about_host_image_name);
        hostLocation = (TextView) findViewById(R.id.about_host_location);
        hostMemberSince = (TextView) findViewById(R.id.about_host_member_duration);
        hostResponseRate = (TextView) findViewById(R.id.about_host_response_rate);
        hostResponseTime = (TextView) findViewById(R.id.about_host_response_time);
        hostLastCalendarUpdate = (TextView) findViewById(R.id.about_host_last_calendar_update);
        hostDescription = (TextView) findViewById(R.id.about_host_description);
        showMoreButton = (TextView) findViewById(R.id.show_more_button);
    }

    /**
     * A null listingData returns before any view is touched. A null showMoreOnClickListener still
     * clears the avatar's click listener, but it leaves the button's earlier listener in place.
     */
    public void setContent(final ListingData listingData, View.OnClickListener showMoreOnClickListener) {
        if (listingData == null) {
            return;
        }

        if (hostTitle != null) {
            // Builds the heading as the localized ABOUT string, a space, then the host's first
            // name.
            String title = String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.ABOUT), listingData.getHostFirstName());
            hostTitle.setText(title);
        }

        // Unlike the other children, the avatar is looked up on every call rather than cached in a
        // field.
        SimpleDraweeView avatar = (SimpleDraweeView)findViewById(R.id.about_host_image);
        if (avatar != null) {
            Uri uri = Uri.parse(listingData.getHostImageUrl());
            // The listener receives the name label as well as the context, so it can act on that
            // label when the image loads.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(new ProfileImageListener(context, hostImageName))
                    .setUri(uri)
                    .build();
            avatar.setController(controller);
            // The avatar gets the same listener as the show-more button. It is set even when the
            // listener is null.
            avatar.setOnClickListener(showMoreOnClickListener);
        }

        if (hostImageName != null) {
            hostImageName.setText(listingData.getHostFirstName());
        }

        // Location and member-since are read only when a host object is present; otherwise those
        // two views keep their earlier text.
        if (listingData.host != null) {
            if (hostLocation != null) {
                if (StringUtils.isValid(listingData.host.location)) {
                    hostLocation.setText(listingData.host.location);
                }
            }

            if (hostMemberSince != null) {
                if (StringUtils.isValid(listingData.host.memberSince)) {
                    // For example, the member-since label and the host's date string are joined by
                    // a single space.
                    String memberSince = String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.PROFILE_MEMBER_SINCE_TEXT), listingData.host.memberSince);
                    hostMemberSince.setText(memberSince);
                }
            }
        }

        // A negative rate counts as "no data" and leaves the view unchanged. A rate of 87 is shown
        // as "87%", because %% in the format prints a literal percent sign.
        int hostResponseRate = listingData.getHostResponseRate();
        if (this.hostResponseRate != null && hostResponseRate >= 0) {
            this.hostResponseRate.setText(String.format(Locale.getDefault(), "%d%%", hostResponseRate));
        }

        // The local variables shadow the fields of the same name, so the fields are reached
        // through this.
        String hostResponseTime = listingData.getHostResponseTimeText();
        if (this.hostResponseTime != null && StringUtils.isValid(hostResponseTime)) {
            this.hostResponseTime.setText(hostResponseTime);
        }

        // lastCalendarUpdate is read straight from the field and shown as given, with no
        // formatting.
        if (hostLastCalendarUpdate != null && StringUtils.isValid(listingData.lastCalendarUpdate)) {
            hostLastCalendarUpdate.setText(listingData.lastCalendarUpdate);
        }

        String hostAboutMe = listingData.getHostAboutMe();
        if (hostDescription != null && StringUtils.isValid(hostAboutMe)) {
            hostDescription.setText(hostAboutMe);
        }

        // A null listener is skipped here, so a listener from an earlier call stays attached to
        // the button.
        if (showMoreButton != null) {
            if (showMoreOnClickListener != null) {
                showMoreButton.setOnClickListener(showMoreOnClickListener);
            }
        }
    }
}
