/*
 * Lists four help entries and turns a tap on each one into an action: an email to support, an
 * email for feedback, the terms of service screen or the privacy policy screen. onCreateView
 * records the screen with analytics, fills helpList, and builds a HelpAdapter over that same list
 * with this fragment as its click listener. A row click comes back to onItemClick with the adapter
 * position. The order of entries in helpList, the case numbers in onItemClick and the order of
 * help_drawer_icons all have to match.
 */
package com.obravan.main.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.DeviceManager;
import com.obravan.models.UserCredentials;
import com.obravan.utility.StringUtils;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;

/**
 * Fragment to display Help
 */
public class HelpFragment extends Fragment implements RecyclerViewItemClickListener {

    /**
     * The adapter keeps this same list object, so clearing and refilling it here changes what the
     * adapter shows. An entry's index is its row position.
     */
    ArrayList<String> helpList = new ArrayList<String>();
    HelpAdapter helpAdapter;
    RecyclerView helpListView;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.activity_search, container, false);

        // Screen tracking is skipped when getInstance returns null.
        Analytics analytics = Analytics.getInstance();
        if (analytics != null) {
            analytics.trackScreen(getActivity(), Analytics.ScreenType.HELP);
        }

        // The list is filled before the adapter is created and attached, so the first layout
        // already counts all four rows.
        populateHelpData();

        // Passing this fragment as the listener routes row taps from the adapter into onItemClick.
        helpAdapter = new HelpAdapter(getActivity(), helpList, this);

        // The view comes from the search layout, so the list is looked up by its search_list id.
        helpListView = (RecyclerView) view.findViewById(R.id.search_list);
        helpListView.addItemDecoration(
                new SimpleDividerItemDecoration(getActivity()));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        helpListView.setLayoutManager(llm);
        helpListView.setAdapter(helpAdapter);

        return view;
    }

    /**
     * The index each entry gets here is the position onItemClick switches on: 0 email support, 1
     * feedback, 2 terms, 3 privacy. The adapter also uses it to pick an icon. Reordering or adding
     * entries means updating onItemClick and help_drawer_icons too.
     */
    public void populateHelpData() {
        // The view can be recreated for the same fragment instance
        helpList.clear();
        // EMAIL_SUPPORT is a format string that takes the app name. Unlike the other three
        // entries, it is not passed through toCapitalCase.
        helpList.add(getActivity().getString(R.string.EMAIL_SUPPORT,
                getString(R.string.app_name)));
        helpList.add(StringUtils.toCapitalCase(getActivity().getString(
                R.string.SEND_US_FEEDBACK)));
        helpList.add(StringUtils.toCapitalCase(getActivity().getString(
                R.string.TERMS_OF_SERVICE)));
        helpList.add(StringUtils.toCapitalCase(getActivity().getString(
                R.string.PRIVACY_POLICY)));
    }

    @Override
    public void onItemClick(View view, int position) {

        // The body holds the user id, Android version, device name and app version, so support
        // mail arrives with device details. It is built on every click, whichever row was tapped.
        String body = getString(R.string.email_body_format,
                UserCredentials.getInstance().getUserId(getContext()),
                DeviceManager.getAndroidVersion(),
                DeviceManager.getDeviceName(),
                DeviceManager.getAppVersion(getActivity()));

        switch (position) {
            case 0:
                // ACTION_SENDTO with a mailto URI narrows the matching apps to those that handle
                // mailto links. fromParts puts the address in as the scheme-specific part.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.support_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support");
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    // resolveActivity returns null when no installed app handles the intent, so
                    // the user sees a toast instead of a crash. The catch covers a start that
                    // still fails after the check.
                    if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(emailIntent);
                    } else {
                        displayNoEmailConfiguredError();
                    }
                } catch (ActivityNotFoundException e) {
                    displayNoEmailConfiguredError();
                }
                break;

            case 1: //SEND_US_FEEDBACK
                // Same flow as case 0, but with the feedback address and a "Feedback" subject.
                Intent sendFeedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.feedback_email), null));
                sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                sendFeedbackIntent.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    if (sendFeedbackIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(sendFeedbackIntent);
                    } else {
                        displayNoEmailConfiguredError();
                    }
                } catch (ActivityNotFoundException e) {
                    displayNoEmailConfiguredError();
                }
                break;

            case 2: //TERMS_OF_SERVICE
                // Both remaining rows open activities in this app through explicit intents, so
                // they need no resolve check.
                startActivity(new Intent(getActivity(), TermsOfServiceActivity.class));
                break;

            case 3: //PRIVACY_POLICY
                startActivity(new Intent(getActivity(), PrivacyPolicy.class));
                break;

            // Positions outside 0 to 3 do nothing. This includes RecyclerView.NO_POSITION (-1),
            // which getAdapterPosition can return while a layout is pending.
            default:
                break;
        }
    }

    private void displayNoEmailConfiguredError() {
        Toast.makeText(getContext(), getString(R.string.ERROR_NO_MAIL_FEATURE), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * HelpAdapter class for populating HelpFragment
     */
    private class HelpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The empty list set here is replaced in the constructor by the caller's list.
         */
        private ArrayList<String> menuDescriptionList = new ArrayList<String>();
        Context context;
        LayoutInflater layoutInflater;
        /**
         * The icons are read by row position, so help_drawer_icons must list them in the same
         * order as helpList.
         */
        TypedArray imageResourceList;
        RecyclerViewItemClickListener listener;

        public HelpAdapter(Context context, ArrayList<String> dataList,
                           RecyclerViewItemClickListener listener) {
            this.context = context;
            this.menuDescriptionList = dataList;
            layoutInflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            imageResourceList = this.context.getResources().obtainTypedArray(
                    R.array.help_drawer_icons);
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.help_item_row, parent, false);

            final HelpViewHolder holder = new HelpViewHolder(view);
            // One click listener is attached per holder when it is created. It reads
            // getAdapterPosition at click time, so a recycled holder reports the row it currently
            // shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HelpViewHolder viewHolder = (HelpViewHolder) holder;
            if (viewHolder == null) return;

            viewHolder.titleView.setText(menuDescriptionList.get(position));
            // If the icon array has no entry at this position, getResourceId falls back to 0.
            viewHolder.iconView.setImageResource(imageResourceList.getResourceId(position, 0));
        }

        @Override
        public int getItemCount() {
            return menuDescriptionList.size();
        }

        public Object getItem(int position) {
            return menuDescriptionList.get(position);
        }

        /**
         * Keeps the title and icon views found once per inflated row, so binding does not repeat
         * findViewById.
         */
        private class HelpViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView titleView;

            public HelpViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.help_item_title);
                iconView = (ImageView) view.findViewById(R.id.help_item_icon);
            }

        }
    }
}
