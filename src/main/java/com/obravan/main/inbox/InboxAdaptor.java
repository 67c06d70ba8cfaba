/*
 * Feeds inbox conversations into a RecyclerView, with an optional loading row at the end. When the
 * inherited displayLoadingProgress flag is set, one extra position after the last conversation
 * uses view type 0 and shows the progress footer. Every other position uses view type 1 and binds
 * an InboxData row. Pages are appended through addList, and clearList empties the list and hides
 * the footer. A row click sends the position stored in the row view's tag to the listener.
 */
package com.obravan.main.inbox;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obravan.main.R;
import com.obravan.main.common.HARecyclerViewAdapter;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.inbox.Inbox;
import com.obravan.models.api.inbox.InboxData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class InboxAdaptor extends HARecyclerViewAdapter {
    private Context context;
    private RecyclerViewItemClickListener listener;

    protected List<InboxData> inboxList;

    public InboxAdaptor(Context context, RecyclerViewItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.inboxList = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 comes from getItemViewType for the footer position only.
        if (viewType == 0) { //if progress view
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.list_view_footer, parent, false);
            return new ProgressLoadingViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.inbox_row, parent, false);

            final InboxViewHolder holder = new InboxViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The tag holds the position set at the last bind, read at click time. It
                        // is unboxed from the Integer stored by setTag.
                        int index = (int) v.getTag();
                        listener.onItemClick(v, index);
                    }
                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof InboxViewHolder) {
            InboxViewHolder inboxHolder = (InboxViewHolder) holder;
            // The tag is set on every bind, so a recycled row always carries its current position
            // for the click handler.
            inboxHolder.itemView.setTag(position);

            // getItem returns null past the end of the list, and binding then stops with the row's
            // views unchanged.
            InboxData inboxItem = (InboxData) getItem(position);
            if (inboxItem == null) return;

            // receiverImage is parsed as a URI and handed to the Fresco SimpleDraweeView to load.
            Uri imageUri = Uri.parse(inboxItem.receiverImage);
            inboxHolder.imageView.setImageURI(imageUri);
            inboxHolder.titleView.setText(inboxItem.receiverName);
            inboxHolder.messageView.setText(
                    StringUtils.unescapeHtml3(inboxItem.senderMessage));

            String dateString = Utility.getHeaderTimeStampFormat(inboxItem.creationTimestamp, context, true);
            inboxHolder.dateView.setText(dateString);

            // The status text is set only when state is non-empty. The colour on the next line is
            // set in every case, with state passed as is.
            if (inboxItem.state != null && !inboxItem.state.isEmpty()) {
                inboxHolder.statusView.setText(Inbox.messageState(inboxItem.state, context));
            }
            inboxHolder.statusView.setTextColor(Inbox.messageStateColor(inboxItem.state, context));


            Integer count = inboxItem.unreadCount;
            // Both branches set the counter visibility and the message colour, so a recycled row
            // does not keep the previous conversation's unread look.
            if (count > 0) {
                inboxHolder.counterView.setVisibility(View.VISIBLE);
                inboxHolder.counterView.setText(String.valueOf(count));
                inboxHolder.messageView.setTextColor(
                        ContextCompat.getColor(context, R.color.black_87));
            } else {
                inboxHolder.counterView.setVisibility(View.GONE);
                inboxHolder.messageView.setTextColor(
                        ContextCompat.getColor(context, R.color.secondary_text));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at the index just past the data. With 10 conversations, positions 0 to 9
        // are rows and position 10 is the footer.
        if (displayLoadingProgress && position == inboxList.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        if (inboxList == null) return 0;
        // The footer adds one to the count, giving 11 for 10 conversations.
        if (displayLoadingProgress) return inboxList.size() + 1;
        return inboxList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not tied to a particular conversation.
        return position;
    }

    public Object getItem(int position) {
        // Returns null for the footer position and for any index past the data.
        if (inboxList == null || position >= inboxList.size()) return null;
        return inboxList.get(position);
    }

    public void addList(List<InboxData> propertyDesList) {
        if (propertyDesList == null) return;

        // The count is read before adding, so it includes the footer if one is shown. An empty
        // list gives 0, or 1 with the footer, and either leads to a full refresh.
        int itemCount = getItemCount();
        inboxList.addAll(propertyDesList);
        if (itemCount <= 1) {
            notifyDataSetChanged();
        } else {
            // Example: with 10 rows and the footer shown, itemCount is 11. After 10 more rows are
            // added, the range starts at 10, the old footer slot, and its length is the new total
            // of 21.
            notifyItemRangeChanged(itemCount - 1, getItemCount());
        }
    }

    public void clearList() {
        inboxList.clear();
        // Clearing also hides the footer, so the count drops to 0 until the flag is set again.
        displayLoadingProgress = false;
        notifyDataSetChanged();
    }

    /**
     * Static, so holders keep no reference to the adapter. The row's views are looked up once per
     * inflation.
     */
    static class InboxViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;
        public TextView titleView;
        public TextView messageView;
        public TextView statusView;
        public TextView dateView;
        public TextView counterView;

        public InboxViewHolder(View view) {
            super(view);
            imageView = (SimpleDraweeView) view.findViewById(R.id.inbox_image_view);
            titleView = (TextView) view.findViewById(R.id.inbox_title);
            dateView = (TextView) view.findViewById(R.id.inbox_date);
            messageView = (TextView) view.findViewById(R.id.inbox_message);
            statusView = (TextView) view.findViewById(R.id.inbox_status);
            counterView = (TextView) view.findViewById(R.id.inbox_item_counter);
        }
    }
}
