/*
 * Feeds a RecyclerView with reservation rows plus an optional trailing progress footer.
 * getItemCount and getItemViewType both read the inherited displayLoadingProgress flag. When that
 * flag is set, the position just past the last reservation becomes view type 0 and is inflated as
 * the footer, while every other position is a content row bound from the reservation list. addList
 * appends pages and notifies the view, and clearList empties the list and drops the footer. Row
 * taps are forwarded to the listener with the holder's current adapter position.
 */
package com.obravan.main.reservations;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.Reservation;
import com.obravan.models.api.User;
import com.obravan.models.api.inbox.Inbox;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReservationRequestsArrayAdaptor extends HARecyclerViewAdapter {
    /**
     * Caches the row's subviews once at creation, so binding does not repeat the findViewById
     * lookups.
     */
    static class ReservationItemViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView profileImageView;
        public TextView titleView;
        public TextView countryView;
        public TextView detailsView;
        public TextView statusView;
        public ReservationItemViewHolder(View itemView) {
            super(itemView);
            profileImageView = (SimpleDraweeView)itemView.findViewById(R.id.reservation_profile_image);
            titleView = (TextView)itemView.findViewById(R.id.reservation_title);
            countryView = (TextView)itemView.findViewById(R.id.reservation_country);
            detailsView = (TextView)itemView.findViewById(R.id.reservation_other_details);
            statusView = (TextView)itemView.findViewById(R.id.reservation_status);
        }
    }
    private ArrayList<Reservation> reservationList;
    private RecyclerViewItemClickListener listener;
    private Context context;
    /**
     * 0 makes rows show the guest's photo; any other value shows the host's.
     */
    private int reservationMode;

    public ReservationRequestsArrayAdaptor(Context context, int mode, RecyclerViewItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.reservationMode = mode;
        reservationList = new ArrayList<Reservation>();
        // Starts with no footer, so an empty adapter reports zero items.
        displayLoadingProgress = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) { //the item is loading state
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_footer, parent, false);
            viewHolder = new ProgressLoadingViewHolder(view);
        } else { // the item is content state
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reservation_list_row, parent, false);
            final ReservationItemViewHolder vh = new ReservationItemViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition is read at click time rather than captured at
                        // creation, so the reported position stays current after rows are inserted
                        // or removed above this one.
                        listener.onItemClick(v, vh.getAdapterPosition());
                    }
                }
            });
            viewHolder = vh;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReservationItemViewHolder) {
            ReservationItemViewHolder viewHolder = (ReservationItemViewHolder)holder;
            // getItem returns null for the footer slot or any out-of-range position, and the check
            // below turns that into an empty bind.
            Reservation reservation = (Reservation)getItem(position);
            if (reservation == null) {
                return;
            }
            // set profile image
            User profileUser = (reservationMode == 0) ? reservation.guest : reservation.host;
            Uri profileUri = Uri.parse(profileUser.imageUrl);
            viewHolder.profileImageView.setImageURI(profileUri);
            viewHolder.titleView.setText(reservation.listingDetail.listingTitle);
            viewHolder.countryView.setText(String.format(Locale.getDefault(), "%s, %s", reservation.listingDetail.city,
                    reservation.listingDetail.country));
            String dateString = Utility.getDisplayDateString(reservation.checkInDate, reservation.checkOutDate, "dd-MM-yyyy", context);
            viewHolder.detailsView.setText(String.format(Locale.getDefault(),"%s \u2022 %s", dateString,
                    context.getResources().getQuantityString(R.plurals.PLURALS_GUEST, reservation.totalGuests, reservation.totalGuests)));
            // Both the status text and its color are derived from the same order status.
            viewHolder.statusView.setText(Inbox.messageState(reservation.orderStatus, context));
            viewHolder.statusView.setTextColor(Inbox.messageStateColor(reservation.orderStatus, context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 reservations and the footer shown, positions 0 to 4 return 1 and
        // position 5 returns 0.
        if (displayLoadingProgress && position == reservationList.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        if (reservationList == null) {
            return 0;
        } else {
            // The extra slot is the loading footer, which has no backing reservation.
            if (displayLoadingProgress) {
                return reservationList.size() + 1;
            } else {
                return reservationList.size();
            }
        }
    }

    public Object getItem(int position) {
        // Positions at or beyond the list size, such as the footer slot, yield null instead of
        // throwing.
        if (reservationList != null && position < reservationList.size()) {
            return reservationList.get(position);
        }
        return null;
    }

    public void addList(List<Reservation> list) {
        // previousCount includes the footer slot when it is shown. With 0 or 1 previous items the
        // whole set is refreshed. Otherwise the notified range starts at the last previously
        // counted position, which is the slot the footer held before the new rows were appended.
        int previousCount = getItemCount();
        reservationList.addAll(list);
        if (previousCount <= 1) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeChanged(previousCount-1, getItemCount());
        }
    }

    /**
     * Also clears the footer flag, so the emptied adapter reports zero items.
     */
    public void clearList() {
        reservationList.clear();
        displayLoadingProgress = false;
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list rather than a copy, so changes made through it bypass the
     * notify calls in this class.
     */
    public ArrayList<Reservation> getList() {
        return reservationList;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
