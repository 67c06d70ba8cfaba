/*
 * Supplies the photo pager with one PhotoPageView fragment per image, built from that image's
 * largeSize value. As a FragmentStatePagerAdapter it lets off-screen pages' fragments be destroyed
 * with their state saved.
 */
package com.obravan.main.listings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obravan.models.Images;
import com.obravan.views.PhotoPageView;

import java.util.ArrayList;

/**
 * Adapter class used by PhotoPageActivity
 */
public class PhotoPageAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Images> imageUrls;

    public PhotoPageAdapter(FragmentManager fm, ArrayList<Images> imageUrls) {
        super(fm);
        this.imageUrls = imageUrls;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so its size at each call sets the page count.
        return imageUrls.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return PhotoPageView.newInstance(imageUrls.get(position).largeSize);
    }
}
