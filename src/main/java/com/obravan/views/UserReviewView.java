/*
 * Row that shows one Review in review mode, with a star rating, or in reference mode, without one.
 * Long text is cut to a configured number of lines with a show-more link. Tapping the link opens
 * the full review screen with the review and mode that display stored, so display must run before
 * the link can be tapped.
 */
package com.obravan.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;
import com.obravan.main.profile.UserReviewActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.Review;
import com.obravan.utility.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserReviewView extends RelativeLayout implements View.OnClickListener {

    SimpleDraweeView reviewUserImage;
    RatingBar reviewRating;

    TextView reviewUserName;
    TextView reviewDate;
    TextView reviewContent;
    TextView reviewShowMore;

    View separator;

    /**
     * Set by display and read by onClick, which tells the detail screen which kind of entry it is
     * opening.
     */
    boolean isReference = false;

    Review currentReview;

    ApiManager apiManager;

    public UserReviewView(Context context) {
        super(context);
        init();
    }

    public UserReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserReviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor; it inflates the row layout into this view and binds its
     * children.
     */
    private void init()
    {
        inflate(getContext(), R.layout.user_review_row, this);

        separator = findViewById(R.id.separator_reviews_references);

        reviewUserImage = (SimpleDraweeView) findViewById(R.id.user_review_image);

        reviewRating = (RatingBar) findViewById(R.id.user_review_rating);
        reviewUserName = (TextView) findViewById(R.id.user_review_name);
        reviewDate = (TextView) findViewById(R.id.user_review_date);
        reviewContent = (TextView) findViewById(R.id.user_review_content);
        reviewShowMore = (TextView) findViewById(R.id.user_review_more);

        if (apiManager == null)
            apiManager = ApiManager.getInstance();
    }

    public void hideSeparator(boolean hide) {
        separator.setVisibility(hide ? GONE : VISIBLE);
    }

    public void display(Review review, boolean expand, boolean referenceMode) {
        currentReview = review;
        isReference = referenceMode;

        // Uri.parse throws on a null string, so each review must carry a reviewerImage value.
        Uri uri = Uri.parse(review.reviewerImage);
        reviewUserImage.setImageURI(uri);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) reviewDate.getLayoutParams();
        if (isReference)
        {
            reviewRating.setVisibility(View.GONE);
            params.topMargin = 0;
        }
        else
        {
            reviewRating.setVisibility(View.VISIBLE);
            // Layout margins are in pixels, so this is 8 px at every screen density.
            params.topMargin = 8;

            // When StringUtils.isValid rejects the rating string, zero stars are shown; otherwise
            // the string is parsed as a float.
            float rating = StringUtils.isValid(review.rating) ? Float.parseFloat(review.rating) : 0;
            reviewRating.setRating(rating);
        }
        reviewDate.setLayoutParams(params);

        // Prefers the reviewer's first name and falls back to the full name field when it is null.
        reviewUserName.setText(review.reviewerFirstName != null ? review.reviewerFirstName : review.reviewerName);
        reviewContent.setText(review.reviewText);
        reviewShowMore.setText("");

        if (expand)
        {
            reviewContent.setMaxLines(Integer.MAX_VALUE);
            reviewShowMore.setVisibility(View.GONE);
        }
        else
        {
            // Posted because the line count is only known once the text has been laid out; before
            // layout getLineCount returns 0. If the text runs past review_max_shown_lines, it is
            // replaced by the shortened form from StringUtils.getMoreString and the link is
            // enabled. Otherwise the link is hidden with INVISIBLE, which keeps its space.
            reviewContent.post(new Runnable() {
                @Override
                public void run() {
                    int lineCount = reviewContent.getLineCount();
                    final int moreCount = getResources().getInteger(R.integer.review_max_shown_lines);

                    if (lineCount <= moreCount)
                    {
                        reviewShowMore.setVisibility(View.INVISIBLE);
                        reviewShowMore.setOnClickListener(null);
                    }
                    else
                    {
                        reviewContent.setText(StringUtils.getMoreString(getContext(), reviewContent, moreCount));
                        reviewShowMore.setVisibility(View.VISIBLE);
                        reviewShowMore.setOnClickListener(UserReviewView.this);
                    }
                }
            });
        }

        // Parses the leading year-month-day part of updatedAt, then reuses the same formatter with
        // an abbreviated month and year pattern for display. If parsing fails, the date text keeps
        // its previous value.
        SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd");

        try {
            Date date = formatter.parse(review.updatedAt);

            formatter.applyPattern("MMM yyyy");

            reviewDate.setText(formatter.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Hands the stored review to UserReviewActivity along with a numeric context flag.
        Intent intent = new Intent(getContext(), UserReviewActivity.class);
        intent.putExtra(getResources().getString(R.string.key_review), currentReview);

        // review context: 1 = reference, 0 = review
        if (isReference)
            intent.putExtra(getResources().getString(R.string.key_review_context), 1);
        else
            intent.putExtra(getResources().getString(R.string.key_review_context), 0);

        getContext().startActivity(intent);
    }
}
