/*
 * Runs a three-page onboarding pager whose pages share one set of activity views: title and
 * subtitle switchers, a background image, a phone sub-image and three indicator dots. Each page
 * selection goes through displayOnboardingScreen, which picks that page's strings and drawables
 * and hands images to OnboardingImageView with the page index as the layer to fade to. The fields
 * currentBackgroundResourceID and currentSubImageResourceID carry the last loaded images between
 * calls, so unchanged images are not reloaded and fade timing depends on the previous page. Skip,
 * home, back, close and a successful sign-in or sign-up all leave through
 * showNavigationContentScreen.
 */
package com.obravan.main.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.obravan.main.MainContentActivity;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.UserCredentials;
import com.obravan.utility.SystemUtil;

import java.util.ArrayList;

public class OnboardingActivity extends HAActivity implements ViewPager.OnPageChangeListener {

    /**
     * Must agree with the three indicator views added in onCreate, the cases 0 to 2 in
     * displayOnboardingScreen and the three layers in OnboardingImageView, whose loadImage ignores
     * any position outside 0 to 2.
     */
    public static final int ONBOARDING_PAGES = 3;
    /**
     * Passed to FadeDrawable as milliseconds: the background uses the full 300 and the sub-image
     * uses half, 150.
     */
    public static final int ONBOARDING_FADE_OUT_DURATION = 300;
    public static final int ONBOARDING_FADE_IN_DURATION = 400;
    TextSwitcher titleView;
    TextSwitcher subtitleView;
    OnboardingImageView backgroundImageView;
    OnboardingImageView subimageView;
    ViewPager viewPager;
    ArrayList<View> pageIndicators;
    /**
     * -1 means nothing is loaded yet, so the first displayOnboardingScreen call always loads a
     * background.
     */
    private int currentBackgroundResourceID;
    /**
     * Starts as the page 0 image, so the first call loads it with a transition of 0; -1 means the
     * transparent drawable is showing.
     */
    private int currentSubImageResourceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // One animation pair is shared by both switchers.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_in_animation);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.onboarding_fade_out_animation);

        titleView = (TextSwitcher)findViewById(R.id.page_title);
        if (titleView != null) {
            // TextSwitcher asks the factory for its two child views, so both get the same centred
            // white title style.
            titleView.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {
                    TextView textView = new TextView(OnboardingActivity.this);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextAppearance(OnboardingActivity.this, R.style.TextAppearanceHeaderBold);
                    textView.setTextColor(ContextCompat.getColor(OnboardingActivity.this, R.color.white));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.onboarding_title_text));
                    return textView;
                }
            });
            titleView.setInAnimation(fadeInAnimation);
            titleView.setOutAnimation(fadeOutAnimation);
        }

        subtitleView = (TextSwitcher)findViewById(R.id.page_subtitle);
        if (subtitleView != null) {
            subtitleView.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {
                    TextView textView = new TextView(OnboardingActivity.this);
                    textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    // Three minimum lines keep the subtitle area the same height for shorter
                    // texts, so the block does not jump between pages.
                    textView.setMinLines(3);
                    textView.setTextAppearance(OnboardingActivity.this, R.style.TextAppearanceBody1);
                    textView.setTextColor(ContextCompat.getColor(OnboardingActivity.this, R.color.white));
                    textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.onboarding_subtitle_text));
                    return textView;
                }
            });
            subtitleView.setInAnimation(fadeInAnimation);
            subtitleView.setOutAnimation(fadeOutAnimation);
        }

        backgroundImageView = (OnboardingImageView) findViewById(R.id.page_background);
        subimageView = (OnboardingImageView) findViewById(R.id.page_subimage);
        final View subimageViewGuide = findViewById(R.id.page_subimage_guide);
        if (subimageViewGuide != null) {
            // Runs once after the first layout pass and then removes itself; the guide's measured
            // height is only known after layout.
            subimageViewGuide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)subimageView.getLayoutParams();
                    // If the guide is taller than the screenshot image height, the sub-image is
                    // pinned to the bottom of its frame, otherwise to the top.
                    if (subimageViewGuide.getHeight() > getResources().getDimensionPixelSize(R.dimen.onboarding_screenshot_image_height)) {
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    } else {
                        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    }
                    subimageView.setLayoutParams(layoutParams);
                    subimageViewGuide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        viewPager = (ViewPager)findViewById(R.id.onboarding_pager);
        OnboardingPagerAdapter pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Page swipes reach onPageSelected, which redraws the shared views for the new page.
        viewPager.addOnPageChangeListener(this);

        pageIndicators = new ArrayList<>(ONBOARDING_PAGES);
        pageIndicators.add(findViewById(R.id.indicator_1));
        pageIndicators.add(findViewById(R.id.indicator_2));
        pageIndicators.add(findViewById(R.id.indicator_3));

        currentBackgroundResourceID = -1;
        currentSubImageResourceID = R.drawable.img_phone_search;

        // Prefetch the contact page subimage into the bitmap cache so it is ready when that page is displayed
        Uri uri = (new Uri.Builder()).scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(R.drawable.img_phone_contact)).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.prefetchToBitmapCache(ImageRequest.fromUri(uri), this);

        // Page 0 is drawn by hand because the listener does not report the initial page.
        displayOnboardingScreen(0, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.onboarding, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Skip and the up/home button both end onboarding the same way.
        if (id == R.id.action_skip || id == android.R.id.home) {
            showNavigationContentScreen();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back never returns to a previous activity here; it always continues to the main content.
     */
    @Override
    public void onBackPressed() {
        showNavigationContentScreen();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8000 is the request code used by OnClickSignIn and OnClickSignUp; any other result,
        // including a cancelled login, leaves the user on onboarding.
        if (requestCode == 8000) {
            if (resultCode == RESULT_OK) {
                showNavigationContentScreen();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        displayOnboardingScreen(position, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void OnClickSignIn(View view) {
        Intent intent = new Intent(this, OnboardingLoginActivity.class);
        // Mode 0 is read by OnboardingLoginActivity into the fragment's currentMode, which titles
        // the screen as sign in; OnClickSignUp sends 1 for sign up.
        intent.putExtra(getString(R.string.key_mode), 0);
        startActivityForResult(intent, 8000);
    }

    public void OnClickSignUp(View view) {
        Intent intent = new Intent(this, OnboardingLoginActivity.class);
        intent.putExtra(getString(R.string.key_mode), 1);
        startActivityForResult(intent, 8000);
    }

    public void OnClickClose(View view) {
        showNavigationContentScreen();
    }

    /**
     * Every position gets a new OnboardingPage made without arguments; the content for a position
     * is set on the activity's own views by displayOnboardingScreen.
     */
    public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return OnboardingPage.newInstance();
        }

        @Override
        public int getCount() {
            return OnboardingActivity.ONBOARDING_PAGES;
        }

    }

    private void showNavigationContentScreen() {
        Intent intent = new Intent(this, MainContentActivity.class);

        // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainContentActivity and
        // delivers the intent to that instance instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The main screen receives whether the user ended onboarding logged in.
        intent.putExtra("onboardingLoginStatus", UserCredentials.getInstance().isLoggedIn(this));

        // On KitKat this activity is finished before the start and the window transition is turned
        // off; other versions start first and finish afterwards.
        if (SystemUtil.isKitKat()) {
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            startActivity(intent);
            finish();
        }
    }

    private void displayOnboardingScreen(int position, boolean performAnimation) {

        // Exactly one dot, the one at position, gets the selected drawable.
        for (int i=0; i<pageIndicators.size(); i++) {
            View circle = pageIndicators.get(i);
            if (position == i) {
                circle.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_page_indicator_selected));
            } else {
                circle.setBackground(ContextCompat.getDrawable(this, R.drawable.circle_page_indicator_unselected));
            }
        }

        // Stays -1 for page 2, which has no sub-image, so the transparent drawable is loaded for
        // it below.
        int subimageResourceID = -1;
        String titleText = "";
        String subtitleText = "";
        switch (position) {
            case 0:
                titleText = getString(R.string.ONBOARDING_PAGE_2_TITLE);
                subtitleText = getString(R.string.ONBOARDING_PAGE_2_SUBTITLE);
                subimageResourceID = R.drawable.img_phone_search;
                break;
            case 1:
                titleText = getString(R.string.ONBOARDING_PAGE_3_TITLE);
                subtitleText = getString(R.string.ONBOARDING_PAGE_3_SUBTITLE);
                subimageResourceID = R.drawable.img_phone_contact;
                break;
            case 2:
                titleText = getString(R.string.ONBOARDING_PAGE_4_TITLE);
                subtitleText = getString(R.string.ONBOARDING_PAGE_4_SUBTITLE);
                break;
            default:
                break;
        }
        // The first call passes true and takes setCurrentText, which replaces the text with no
        // animation; page changes pass false and use setText, which switches to the other child
        // with the fade-out and fade-in animations.
        if (performAnimation) {
            titleView.setCurrentText(titleText);
            subtitleView.setCurrentText(subtitleText);
        } else {
            titleView.setText(titleText);
            subtitleView.setText(subtitleText);
        }

        boolean refreshBackgroundImage = false;
        // Worked through: the first call on page 0 sees -1 and loads onboarding_bg; going 0 to 1
        // changes nothing; 1 to 2 loads onboarding_bg_3; 2 to 1 loads onboarding_bg again.
        if (position == 2 && currentBackgroundResourceID != R.drawable.onboarding_bg_3) {
            currentBackgroundResourceID = R.drawable.onboarding_bg_3;
            refreshBackgroundImage = true;
        } else if (currentBackgroundResourceID != R.drawable.onboarding_bg) {
            currentBackgroundResourceID = R.drawable.onboarding_bg;
            refreshBackgroundImage = true;
        }
        if (refreshBackgroundImage && backgroundImageView != null) {
            Uri uri = (new Uri.Builder()).scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(currentBackgroundResourceID)).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
            // The background is loaded into the layer for the current page and faded over 300 ms;
            // when no refresh is needed the layer that already shows stays visible.
            backgroundImageView.loadImage(controller, position, ONBOARDING_FADE_OUT_DURATION);
        }

        if (subimageView != null) {
            if (subimageResourceID == -1) {
                Uri uri = (new Uri.Builder()).scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(R.drawable.transparent_drawable)).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
                subimageView.loadImage(controller, position, ONBOARDING_FADE_OUT_DURATION / 2);
                currentSubImageResourceID = -1;
            } else {
                Uri uri = (new Uri.Builder()).scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(String.valueOf(subimageResourceID)).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).build();
                // Sub-images cut over at once between two phone images and fade in over 150 ms
                // only after the transparent page. For example, 0 to 1 gives 0 ms, 1 to 2 fades to
                // transparent in 150 ms, and 2 to 1 gives 150 ms.
                int transitionDuration = (currentSubImageResourceID != -1) ? 0 : ONBOARDING_FADE_OUT_DURATION / 2;
                subimageView.loadImage(controller, position, transitionDuration);
                currentSubImageResourceID = subimageResourceID;
            }
        }
    }

}
