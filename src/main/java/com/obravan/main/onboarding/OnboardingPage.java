package com.obravan.main.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the onboarding pager. The page is empty and transparent: the texts, images and
 * indicators are shared views of OnboardingActivity, so a page only carries the swipe.
 */
public class OnboardingPage extends Fragment {

    public static OnboardingPage newInstance() {
        return new OnboardingPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain view has no background, so the activity's images show through.
        return new View(inflater.getContext());
    }
}
