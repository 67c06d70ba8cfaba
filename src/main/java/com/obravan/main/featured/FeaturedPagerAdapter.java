package com.obravan.main.featured;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter of the featured screen. It keeps the fragments and tab titles in the order they
 * were added, and getItem hands back the stored instance.
 */
class FeaturedPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FeaturedPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Puts the fragment and its tab title at the given position.
     */
    public void addFragment(int position, Fragment fragment, String title) {
        fragments.add(position, fragment);
        titles.add(position, title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
