/*
 * Fragment page that shows one remote photo. newInstance puts the URL into the argument bundle,
 * and onCreateView reads it back, parses it and hands the Uri to the Fresco drawee view.
 */
package com.obravan.views;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;

public class PhotoPageView extends Fragment {

    private SimpleDraweeView imageView;
    private static final String IMAGE_URL = "url";

    /**
     * The URL travels in the arguments rather than in a field, so it is still there when the
     * system recreates the fragment.
     */
    public static PhotoPageView newInstance(String url) {

        PhotoPageView fragment = new PhotoPageView();

        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL, url);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_page, container, false);

        imageView = (SimpleDraweeView) view.findViewById(R.id.photo_image);

        // getArguments() is only set when the fragment is built through newInstance. A null URL
        // leaves the image empty.
        String imageUrl = getArguments().getString(IMAGE_URL);
        if (imageUrl != null)
        {
            Uri imageUri = Uri.parse(imageUrl);
            imageView.setImageURI(imageUri);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
