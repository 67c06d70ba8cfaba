/*
 * Shows a listing's images full screen in a ViewPager, starting at the page passed in the intent,
 * with a "current/total" indicator. onCreate builds a PhotoPageAdapter over the image list and
 * selects the start page; onPageSelected keeps the indicator in step as pages change.
 * onBackPressed hands the current page back to the caller as the result.
 */
package com.obravan.main.listings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.TextView;

import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.Images;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Displays listing images in full screen view, one page per image.
 */
public class PhotoPageActivity extends HAActivity implements ViewPager.OnPageChangeListener{
    ViewPager photoViewPager;
    TextView pageIndicatorView;
    /**
     * onPageSelected reads this list's size, so it must be set before any page is selected.
     */
    ArrayList<Images> imageUrlList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_page);

        pageIndicatorView = (TextView) findViewById(R.id.photo_page_indicator);

        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(this, Analytics.ScreenType.ILP_PHOTO);
        }

        photoViewPager = (ViewPager) findViewById(R.id.photo_pager);
        if (photoViewPager != null) {
            photoViewPager.addOnPageChangeListener(this);

            Intent intent = getIntent();
            imageUrlList = intent.getParcelableArrayListExtra(getString(R.string.key_listing));
            // The start page defaults to 0 when the caller passes none.
            int currentPage = intent.getIntExtra( getString(R.string.page_number), 0);

            if (imageUrlList != null) {
                photoViewPager.setAdapter(new PhotoPageAdapter(getSupportFragmentManager(), imageUrlList));

                if (imageUrlList.size()>0) {
                    photoViewPager.setCurrentItem(currentPage);
                    // Called directly because selecting the page already shown, e.g. start page 0,
                    // may not report a change, and the indicator would stay blank.
                    onPageSelected(currentPage);
                }
            }
        }
    }

    /**
     * Apply color to the status bar
     */
    @TargetApi(21)
    @Override
    protected void setStatusBarLollipop(Window window) {
        // Black status bar to match the full-screen photos.
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
    }

    @Override
    public void onBackPressed() {
        int pagePosition = 0;
        if (photoViewPager != null) {
            pagePosition = photoViewPager.getCurrentItem();
            Intent data = new Intent();
            data.putExtra(getString(R.string.page_number), pagePosition);
            // The result carries the page being viewed, so the caller can return to the same
            // image.
            setResult(RESULT_OK, data);
        }

        finish();
    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so position 2 of 5 images shows "3/5".
        pageIndicatorView.setText(String.format(Locale.getDefault(), "%d/%d",position+1, imageUrlList.size()));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Do Nothing
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }
}
