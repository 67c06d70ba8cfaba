/*
 * Shows a list of reviews: either one review passed in the launching intent, or pages fetched from
 * the list-review API for a user or listing. onCreate reads the intent, sets the title and either
 * adds the single review or starts the first page request. The endless scroll listener then calls
 * loadMoreData for later pages. The success and failure callbacks update currentPage,
 * shouldLoadMore and the title, then finishLoadingIndicators clears isLoading and syncs the
 * adapter. The adapter's displayLoadingProgress flag appends one footer row after the reviews
 * while more pages may follow.
 */
package com.obravan.main.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.Review;
import com.obravan.models.api.ReviewItem;
import com.obravan.models.api.ReviewsList;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;
import com.obravan.views.UserReviewView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserReviewActivity extends HAActivity {
    private static final String TAG = "REVIEW_ACTIVITY";
    /**
     * Sent as per_page and also used as the end-of-data test: a page returning 10 items keeps
     * paging, while a page returning 7 stops it.
     */
    private static final int REVIEWS_PER_PAGE = 10;
    /**
     * Context constants; SPACE is the default when the intent carries no context extra, and GUEST
     * switches the title to the references text, sends the guest context param and passes true as
     * the third display argument.
     */
    public static final int REVIEW_CONTEXT_SPACE = 0;
    public static final int REVIEW_CONTEXT_GUEST = 1;
    ApiManager apiManager;
    private LoadingView loadingView;
    private RecyclerView reviewRecyclerView;
    private UserReviewArrayAdapter userReviewsAdaptor;
    /**
     * Set before each request and cleared in finishLoadingIndicators, so scroll callbacks arriving
     * while a request is pending do not start a second one.
     */
    private boolean isLoading;
    /**
     * True while another page may exist; it also decides whether the adapter shows its footer row.
     */
    private boolean shouldLoadMore;
    // user id of which review is to be fetch
    private String userID;
    /**
     * Sent as a request param; when absent or invalid, an empty string is sent instead.
     */
    private String listingID;
    /**
     * 1-based page number for the next request; advanced only after a successful response with
     * totalReviews above zero.
     */
    private int currentPage;
    private int reviewContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_review);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // context determines the title of the ActionBar since
        // title is different when showing only user, or space reviews,
        // even when data is same
        setTitle(StringUtils.toCapitalCase(getString(R.string.REVIEWS)));

        loadingView = (LoadingView) findViewById(R.id.user_reviews_loading_view);

        reviewRecyclerView = (RecyclerView) findViewById(R.id.user_review_list);
        reviewRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        reviewRecyclerView.setLayoutManager(linearLayoutManager);
        // The arguments of onLoadMore are ignored; the page to fetch comes from currentPage.
        reviewRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int i, int totalItemCount) {
                if (!isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });

        // Must be set before listReviewApiCall runs below, since the first request reads it.
        currentPage = 1;

        // Created before the intent is read because the single-review branch adds to it directly.
        userReviewsAdaptor = new UserReviewArrayAdapter(UserReviewActivity.this);
        reviewRecyclerView.setAdapter(userReviewsAdaptor);

        /**
         * Get user id and listing id from intent extra
         */
        Intent intent = getIntent();
        if (intent != null) {

            reviewContext = intent.getIntExtra(getString(R.string.key_review_context), REVIEW_CONTEXT_SPACE);

            Review userReview = intent.getParcelableExtra(getString(R.string.key_review));
            // A single passed-in review is shown with a fixed count of 1 and no API request, and
            // paging is turned off.
            if (userReview != null) { // case where only one reivew is to be shown
                if (reviewContext == REVIEW_CONTEXT_SPACE)
                    setTitle(String.format(Locale.getDefault(), "%s (1)", StringUtils.toCapitalCase(getString(R.string.REVIEWS))));
                else
                    setTitle(String.format(Locale.getDefault(), "%s (1)", StringUtils.toCapitalCase(getString(R.string.REFERENCES_TEXT))));
                shouldLoadMore = false;
                userReviewsAdaptor.addReview(userReview);
            } else {
                // Missing extras leave these null; listReviewApiCall then sends empty strings for
                // them.
                userID = intent.getStringExtra(getString(R.string.key_uid));
                listingID = intent.getStringExtra(getString(R.string.key_listingid));

                if (reviewContext == REVIEW_CONTEXT_SPACE) {
                    setTitle(StringUtils.toCapitalCase(getString(R.string.REVIEWS)));

                } else {
                    setTitle(StringUtils.toCapitalCase(getString(R.string.REFERENCES_TEXT)));
                }

                shouldLoadMore = true;

                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                // Marked as loading before the first request so scrolling during it cannot trigger
                // a duplicate call.
                isLoading = true;
                listReviewApiCall();
            }
        }
        // With no intent, shouldLoadMore keeps its default false, so no footer row appears.
        userReviewsAdaptor.displayLoadingProgress = shouldLoadMore;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still passes the item to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached only from the scroll listener after it sets isLoading; when paging has ended, no
     * request is made and only the footer row is removed.
     */
    private void loadMoreData() {
        if (shouldLoadMore) {
            listReviewApiCall();
        } else {
            userReviewsAdaptor.displayLoadingProgress = false;
            userReviewsAdaptor.notifyDataSetChanged();
        }
    }

    /********************** Call List Review API **********************/
    private void listReviewApiCall() {

        /** set URL, params and header for API call **/
        String url = getResources().getString(R.string.api_list_review);
        // The shared ApiManager instance is fetched lazily on first use and then reused.
        if (apiManager == null)
            apiManager = ApiManager.getInstance();
        // The manager is shared, so params from earlier calls are cleared before this request's
        // params are set.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources()
                .getString(R.string.value_client_id));

        /** set param with previous value or empty string **/
        apiManager.setParam(getString(R.string.key_uid), StringUtils.isValid(userID) ? userID : "");
        apiManager.setParam(getString(R.string.key_listingid), StringUtils.isValid(listingID) ? listingID : "");

        // A context value other than the two constants adds no context param.
        if (reviewContext == REVIEW_CONTEXT_GUEST) {
            apiManager.setParam(getString(R.string.key_review_context), getString(R.string.review_context_guest));
        } else if (reviewContext == REVIEW_CONTEXT_SPACE) {
            apiManager.setParam(getString(R.string.key_review_context), getString(R.string.review_context_space));
        }

        /** get reviews sorted according to vote **/
        apiManager.setParam(getString(R.string.key_review_sort_order), "vote");

        // Taken from currentPage, so after two successful pages the next request sends page 3.
        apiManager.setParam(getString(R.string.page_number), String.valueOf(currentPage));
        apiManager.setParam(getString(R.string.per_page), String.valueOf(REVIEWS_PER_PAGE));
        apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(UserReviewActivity.this));
        apiManager.fetchData(onListReviewApiCallSuccess(), onListReviewApiCallFailure(),
                ReviewsList.class, url, 1);
    }

    private Response.Listener<ReviewsList> onListReviewApiCallSuccess() {
        return new Response.Listener<ReviewsList>() {
            @Override
            public void onResponse(ReviewsList response) {
                // If the activity is no longer showing, the response is dropped and the flags stay
                // as they were.
                if (!Utility.isShowing(UserReviewActivity.this))
                    return;

                // The title carries the server's total, for example "Reviews (23)" in the space
                // context.
                if (response.totalReviews > 0) {
                    Log.v(TAG, "Reviews Fetched");
                    // add total reviews in the title
                    if (reviewContext == REVIEW_CONTEXT_SPACE) {
                        setTitle(String.format(Locale.getDefault(), "%s (%d)",
                                StringUtils.toCapitalCase(getString(R.string.REVIEWS)), response.totalReviews));
                    } else {
                        setTitle(String.format(Locale.getDefault(), "%s (%d)",
                                StringUtils.toCapitalCase(getString(R.string.REFERENCES_TEXT)), response.totalReviews));
                    }
                    userReviewsAdaptor.addReviewItems(response.reviewItemList);
                    currentPage++;
                    // With 23 reviews: page 1 returns 10 (next page 2, keep paging), page 2
                    // returns 10 (next page 3), page 3 returns 3, which is below 10, so paging
                    // stops.
                    if (response.reviewItemList.size() < REVIEWS_PER_PAGE) {
                        shouldLoadMore = false;
                    } else {
                        shouldLoadMore = true;
                    }
                } else {
                    // A zero total adds nothing and ends paging.
                    shouldLoadMore = false;
                }
                finishLoadingIndicators();
            }
        };
    }

    private Response.ErrorListener onListReviewApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Reviews Failed");
                if (!Utility.isShowing(UserReviewActivity.this))
                    return;

                // After an error, paging stops, so the footer is removed and later scrolling makes
                // no request; currentPage is left unchanged.
                showNetworkError(findViewById(R.id.root_layout), null, null);
                shouldLoadMore = false;
                finishLoadingIndicators();
            }
        };
    }

    /**
     * Shared end step for both callbacks: it clears the pending flag, syncs the footer with
     * shouldLoadMore, redraws the list and hides the full-screen loader.
     */
    private void finishLoadingIndicators() {
        if (isLoading) {
            isLoading = false;
        }
        userReviewsAdaptor.displayLoadingProgress = shouldLoadMore;
        userReviewsAdaptor.notifyDataSetChanged();
        loadingView.hideLoading();
    }

    class UserReviewArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final int VIEW_TYPE_LOADING = 0;
        private final int VIEW_TYPE_ITEM = 1;
        /**
         * Written directly by the activity; it adds one footer row after the reviews.
         */
        public boolean displayLoadingProgress = false;
        private Context context;
        private List<Review> reviewList;

        public UserReviewArrayAdapter(Context context) {
            this.context = context;
            reviewList = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // The loading type gets the inflated footer layout; every other type gets a review
            // row.
            if (viewType == VIEW_TYPE_LOADING) {
                View createView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_footer, parent,
                        false);
                viewHolder = new ProgressLoadingViewHolder(createView);
            } else {
                UserReviewView createView = new UserReviewView(context);
                // The row's own separator is hidden; the list draws dividers through the
                // SimpleDividerItemDecoration added in onCreate.
                createView.hideSeparator(true);
                viewHolder = new ReviewViewHolder(createView);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Footer holders need no binding.
            if (holder instanceof ReviewViewHolder) {
                UserReviewView view = ((ReviewViewHolder) holder).reviewView;
                if (view != null) {
                    view.display(getItem(position), true, (reviewContext == REVIEW_CONTEXT_GUEST));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits one past the last review; with 10 reviews, positions 0 to 9 are
            // reviews and position 10 is the loading row.
            return (displayLoadingProgress && position == reviewList.size()) ?
                    VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            if (reviewList == null)
                return 0;
            // The count includes the footer row when it is displayed.
            return displayLoadingProgress ? reviewList.size() + 1 : reviewList.size();
        }

        public Review getItem(int index) {
            // Returns null for an out-of-range index, which includes the footer position.
            return (reviewList == null || index >= reviewList.size()) ? null : reviewList.get(index);
        }

        public void addReview(Review review) {
            reviewList.add(review);
            notifyDataSetChanged();
        }

        public void addReviews(List<Review> reviewList) {
            this.reviewList.addAll(reviewList);
            notifyDataSetChanged();
        }

        /**
         * Converts each API item into a Review, using the "overall" rating when present and an
         * empty string otherwise, then refreshes the list once after the loop.
         */
        public void addReviewItems(List<ReviewItem> reviewList) {
            for (ReviewItem item : reviewList) {
                String reviewText = item.reviewText;
                String rating = "";
                if (item.ratings != null && item.ratings.containsKey("overall"))
                    rating = item.ratings.get("overall");
                String reviewerId = item.reviewerId;
                String createdAt = item.createdTime;
                String reviewerName = item.reviewerName;
                String reviewerFirstName = item.reviewerFirstName;
                String reviewerLastName = item.reviewerLastName;
                String reviewerImageURLWithSize = item.reviewerImage;
                String reviewContextId = item.reviewContextId;

                Review review = new Review("", reviewText, rating, reviewerId, createdAt,
                        reviewerName, reviewerFirstName, reviewerLastName, reviewerImageURLWithSize,
                        reviewContextId);

                this.reviewList.add(review);
            }
            notifyDataSetChanged();
        }


        public class ProgressLoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressLoadingViewHolder(View canvas) {
                super(canvas);
            }
        }

        public class ReviewViewHolder extends RecyclerView.ViewHolder {
            public UserReviewView reviewView;

            public ReviewViewHolder(View canvas) {
                super(canvas);
                // The cast relies on onCreateViewHolder giving this holder only UserReviewView
                // instances.
                reviewView = (UserReviewView) canvas;
            }
        }
    }
}
