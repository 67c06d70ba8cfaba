/*
 * Lets the user choose a date range, a nightly price and an availability state for one listing,
 * then posts them to a calendar endpoint. The listing id and currency come from the launching
 * intent. Dates arrive from the calendar dialog through onCalendarChanged, price text arrives
 * through the TextWatcher callbacks, and availability arrives from a popup list. Each input is
 * stored in a field first and then redrawn by one of the three update methods, so the fields hold
 * the state and the views only mirror it. The update button builds request parameters from those
 * fields, and the response handlers hide the loading view and report the outcome, offering a retry
 * on network errors.
 */
package com.obravan.main.listings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.obravan.main.R;
import com.obravan.main.calender.CalendarDialog;
import com.obravan.main.calender.CalendarDialogFragment;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.Date;
import java.util.Locale;

public class EditListingCalendarActivity extends HAActivity
		implements CalendarDialog.OnCalendarChangeListener, TextWatcher, KeyboardObserver.SoftKeyboardStateListener {

	private static final String TAG = "EDIT_LISTING_CALENDAR";

	private String listingId;
	private Date selectedStartDate;
	private Date selectedEndDate;
	/**
	 * Last parsed numeric price, starting at 0. updatePricePerNight compares each new parse
	 * against it, so the field text is rewritten only when the value actually changes.
	 */
	private long previousPrice;
	private String currency;
	/**
	 * Raw text of the price field, null until the first edit. It is parsed together with currency
	 * both when redrawing and when sending.
	 */
	private String price_per_night;
	/**
	 * Always one of the availabilityData strings. It is compared with the AVAILABLE string to pick
	 * the colour and the request state.
	 */
	private String availability;
	/**
	 * Its index order matches the popup rows, so a clicked position indexes this array directly.
	 */
	private String[] availabilityData;

	private CalendarDialog calendarDialog;
	private TextView startDateButton;
	private TextView endDateButton;
	private TextView availabilityButton;
	private ListPopupWindow availabilityPopupWindow;
	private TextView pricePerNightCurrencyText;
	private EditText pricePerNightEditText;

	private LoadingView loadingView;
	private KeyboardObserver keyboardObserver;
	/**
	 * Kept current by the keyboard callbacks, so taps and the update button can hide the keyboard
	 * only when it is shown.
	 */
	private boolean isKeyboardOpen;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_listing_calendar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			String title = getString(R.string.UPDATE_CALENDAR);
			actionBar.setTitle(StringUtils.toCapitalCase(title));
		}

		loadingView = (LoadingView) findViewById(R.id.loadingView);

		isKeyboardOpen = false;
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// The observer reports keyboard changes measured against the scroll view and calls back
		// into this activity's SoftKeyboardStateListener methods.
		keyboardObserver = new KeyboardObserver(scrollView);
		keyboardObserver.addSoftKeyboardStateListener(this);

		initializeViews();

		Intent intent = getIntent();
		// Requires the launching intent to carry extras, because getExtras() returns null when
		// there are none and this line dereferences it.
		listingId = intent.getExtras().getString(getString(R.string.key_listingid));
		currency = intent.getExtras().getString(getString(R.string.key_currency));

		// These run after initializeViews because they write to the view fields it assigns. With
		// both dates still null, the buttons show the select-date prompts.
		updateStartAndEndDates();
		updatePricePerNight();
		updateAvailabilitySpinner();
	}

	@Override
	protected void onDestroy() {

		if (keyboardObserver != null) {
			keyboardObserver.removeSoftKeyboardStateListener(this);
		}

		if (calendarDialog != null) {
			calendarDialog = null;
		}
		super.onDestroy();
	}

	private void initializeViews() {
		startDateButton = (TextView) findViewById(R.id.edit_calendar_checkin);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both date fields open the same dialog, seeded with the current range, so either
				// one can change start and end together.
				showCalendarDialog();
			}
		});

		endDateButton = (TextView) findViewById(R.id.edit_calendar_checkout);
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCalendarDialog();
			}
		});

		availabilityData = new String[2];
		availabilityData[0] = getString(R.string.AVAILABLE);
		availabilityData[1] = getString(R.string.UNAVAILABLE);
		// Defaults to Available, so a save made without opening the popup sends the available
		// state.
		availability = availabilityData[0];

		availabilityButton = (TextView) findViewById(R.id.edit_calendar_availability);
		availabilityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The popup, its adapter and its item listener are built on the first tap only and
				// reused after that.
				if (availabilityPopupWindow == null) {
					availabilityPopupWindow = new ListPopupWindow(EditListingCalendarActivity.this);
					availabilityPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					availabilityPopupWindow.setModal(true);
					availabilityPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							// The adapter is backed by this same array, so i maps straight to the
							// chosen label. The popup then redraws the button and closes.
							availability = availabilityData[i];
							updateAvailabilitySpinner();
							availabilityPopupWindow.dismiss();
						}
					});

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditListingCalendarActivity.this, R.layout.navigation_item_profile_spinner, availabilityData);
					availabilityPopupWindow.setAdapter(adapter);
					availabilityPopupWindow.setSelection(0);
				}

				// Width and anchor are set on every show, so the list always lines up under the
				// tapped view.
				availabilityPopupWindow.setWidth(view.getWidth());
				availabilityPopupWindow.setAnchorView(view);
				availabilityPopupWindow.show();
			}
		});

		pricePerNightCurrencyText = (TextView) findViewById(R.id.edit_calendar_amount_currency);
		pricePerNightEditText = (EditText) findViewById(R.id.edit_calendar_amount);
		if (pricePerNightEditText != null) {
			pricePerNightEditText.addTextChangedListener(this);
		}

		Button updateButton = (Button) findViewById(R.id.update_calendar_button);
		if (updateButton != null) {
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					updateCalendarButtonClicked();
				}
			});
		}

		View contentView = findViewById(R.id.calendar_content_view);
		if (contentView != null) {
			// Marking the container clickable lets taps on empty space reach this listener, which
			// closes an open keyboard.
			contentView.setClickable(true);
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isKeyboardOpen) {
						SystemUtil.hideSoftKeyBoard(EditListingCalendarActivity.this);
					}

				}
			});
		}
	}

	private void updateCalendarButtonClicked() {

		if (isKeyboardOpen) {
			SystemUtil.hideSoftKeyBoard(this);
		}

		// onCalendarChanged always sets both dates together, so they are either both null or both
		// set. Until a range is picked, an alert asks for one.
		if (null != selectedStartDate && null != selectedEndDate) {
			loadingView.showLoadingAsToast(getString(R.string.SAVING_TEXT), false);
			String apiURL = getString(R.string.api_calendar_listing);

			final ApiManager apiManager = ApiManager.getInstance();
			// Drops any parameters left on the manager by an earlier request before this request's
			// parameters are added.
			apiManager.clearParams();
			apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
			apiManager.setParam(getString(R.string.key_listingid), listingId);

			// Empty or non-positive input parses to 0 or less, so no price key is sent. For
			// example, typing "0" omits the price while still sending the dates and state.
			long price = Utility.getNumberUnformatted(price_per_night, currency);
			if (price > 0) {
				apiManager.setParam(getString(R.string.key_price), Long.toString(price));
			}

			// The request uses the slash date format, while the buttons display the other date
			// format.
			apiManager.setParam(getString(R.string.key_start_date), Utility.convertDateToString(selectedStartDate, getString(R.string.date_format_month_day_year_with_slash)));
			apiManager.setParam(getString(R.string.key_end_date), Utility.convertDateToString(selectedEndDate, getString(R.string.date_format_month_day_year_with_slash)));

			// Any label other than the localized AVAILABLE string maps to the blocked state.
			String stateValue = availability.equalsIgnoreCase(getString(R.string.AVAILABLE)) ? getString(R.string.key_state_available) : getString(R.string.key_state_blocked);
			apiManager.setParam(getString(R.string.key_state), stateValue);
			apiManager.fetchData(onCalendarUpdateApiCallSuccess(), onCalendarUpdateApiCallFailure(), Status.class, apiURL, 2);

		} else {
			showModalAlert(null, getString(R.string.MSG_ENTER_START_END_DATES));
		}

	}

	private Response.Listener<Status> onCalendarUpdateApiCallSuccess() {

		return new Response.Listener<Status>() {

			@Override
			public void onResponse(Status responseData) {

				Log.v(TAG, String.format(Locale.getDefault(), "onCalendarUpdate %s : %s", responseData.updateStatus, responseData.message));

				// If the activity is no longer showing, the response is ignored before any view is
				// touched.
				if (!Utility.isShowing(EditListingCalendarActivity.this)) {
					return;
				}

				loadingView.hideLoading();

				if (responseData.updateStatus) {
					showSnackBarAlert(findViewById(R.id.root_layout), getString(R.string.MSG_LISTING_UPDATED_SUCCESS), -1, null, null);
					if (calendarDialog != null) {
						calendarDialog.refreshBlockDatesIfRequired();
					}

				} else {
					showModalAlert(null, responseData.message);
				}
			}
		};
	}

	private Response.ErrorListener onCalendarUpdateApiCallFailure() {

		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {

				Log.e(TAG, "onCalendarUpdateFail - " + error.toString());

				if (!Utility.isShowing(EditListingCalendarActivity.this)) {
					return;
				}

				loadingView.hideLoading();
				SnackBarActionListener actionListener = new SnackBarActionListener() {
					@Override
					public void onSnackBarAction() {
						// A retry reruns the whole button path, so it sends the current field
						// values rather than those of the failed attempt.
						updateCalendarButtonClicked();
					}
				};
				showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), actionListener);
			}
		};
	}

	private void updateStartAndEndDates() {

		// Both buttons are reset to the light colour first, and only a set date switches its
		// button to the main text colour.
		startDateButton.setTextColor(ContextCompat.getColor(this, R.color.secondary_text_light));
		endDateButton.setTextColor(ContextCompat.getColor(this, R.color.secondary_text_light));

		if (selectedStartDate != null) {
			String fromDate = Utility.convertDateToString(selectedStartDate, getString(R.string.date_format_month_day_year));
			startDateButton.setText(fromDate);
			startDateButton.setTextColor(ContextCompat.getColor(this, R.color.main_text));
		} else {
			startDateButton.setText(getString(R.string.CALENDAR_SELECT_START_DATE));
		}

		if (selectedEndDate != null) {
			String toDate = Utility.convertDateToString(selectedEndDate, getString(R.string.date_format_month_day_year));
			endDateButton.setText(toDate);
			endDateButton.setTextColor(ContextCompat.getColor(this, R.color.main_text));
		} else {
			endDateButton.setText(getString(R.string.CALENDAR_SELECT_END_DATE));
		}
	}

	private void updatePricePerNight() {

		if (currency != null) {
			pricePerNightCurrencyText.setText(currency);
		} else {
			pricePerNightCurrencyText.setText("");
		}

		pricePerNightEditText.setTextColor(ContextCompat.getColor(this, R.color.secondary_text_light));
		// Example: previousPrice is 0 and the user types "12", which parses to 12. Since 12
		// differs, previousPrice becomes 12 and the formatted text replaces the field. Typing that
		// parses to the same value skips the rewrite.
		if (price_per_night != null) {
			long priceValue = Utility.getNumberUnformatted(price_per_night, currency);

			if (previousPrice != priceValue) {
				previousPrice = priceValue;
				if (previousPrice > 0) {
					String price = Utility.getNumberFormatted(previousPrice);
					pricePerNightEditText.setText(price);
				}
			}

			if (priceValue == 0) {
				pricePerNightEditText.setText("");
			}

			pricePerNightEditText.setTextColor(ContextCompat.getColor(this, R.color.black_87));
		} else {
			pricePerNightEditText.setText("");
		}
	}

	private void updateAvailabilitySpinner() {
		// Starts with the not-available colour, and only the AVAILABLE label switches to the
		// available colour.
		availabilityButton.setTextColor(ContextCompat.getColor(this, R.color.not_available_state_color));
		if (availability != null) {
			availabilityButton.setText(availability);
			if (availability.equalsIgnoreCase(getString(R.string.AVAILABLE))) {
				availabilityButton.setTextColor(ContextCompat.getColor(this, R.color.available_state_color));
			}
		} else {
			availabilityButton.setText(null);
		}
	}

	/**
	 * Gson fills these two fields from the calendar response's message and update_status keys.
	 */
	class Status {
		@SerializedName("message")
		String message;
		@SerializedName("update_status")
		boolean updateStatus;
	}

	private void showCalendarDialog() {
		CalendarDialogFragment calendarDialogFragment = CalendarDialogFragment.newEditListingCalendarInstance(this, selectedStartDate, selectedEndDate, listingId, this);
		calendarDialogFragment.show(getFragmentManager(), "fragment_calendar");
	}

	@Override
	public void onCalendarChanged(Date fromDate, Date toDate) {

		// A null end date means a single day was picked, so that day becomes both the start and
		// the end of the range.
		if (toDate == null) {
			selectedStartDate = fromDate;
			selectedEndDate = fromDate;
		} else {
			selectedStartDate = fromDate;
			selectedEndDate = toDate;
		}

		updateStartAndEndDates();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) { }

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The watcher is detached while updatePricePerNight may call setText. Without that, each
		// rewrite would call afterTextChanged again and recurse.
		pricePerNightEditText.removeTextChangedListener(this);
		price_per_night = pricePerNightEditText.getText().toString();
		updatePricePerNight();

		// Formatting can change the text length, so the cursor is moved to the end before the
		// watcher is attached again.
		pricePerNightEditText.setSelection(pricePerNightEditText.getText().length());
		pricePerNightEditText.addTextChangedListener(this);
	}

	@Override
	public void onSoftKeyboardOpened(int keyboardHeightInPx) {
		adjustFrameForKeyboardOpen(keyboardHeightInPx);
	}

	@Override
	public void onSoftKeyboardClosed() {
		adjustFrameForKeyboardClose();
	}

	@Override
	public void onSoftKeyboardResized(int keyboardHeightInPx) {

	}

	/**
	 * The height is ignored; only the open flag is recorded.
	 */
	private void adjustFrameForKeyboardOpen(int keyboardHeightInPx) {
		isKeyboardOpen = true;
	}

	private void adjustFrameForKeyboardClose() {
		isKeyboardOpen = false;
	}

	@Override
	protected boolean setTranslucentStatusBar() {
		return false;
	}
}
