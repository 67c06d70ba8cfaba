/*
 * Edits a listing's description and posts it to the listing endpoint. The current text and the
 * listing id come from intent extras, and the update button checks the text against a
 * minimum-length resource before sending. On a successful status the activity returns the sent
 * text in a result extra and finishes. A failed status shows the server message, or a generic
 * message, in a snackbar. A network error shows a network snackbar. Keyboard callbacks keep
 * isKeyboardOpen current so the button can hide the keyboard first.
 */
package com.obravan.main.listings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ListingActivateData;
import com.obravan.utility.KeyboardObserver;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.Locale;

public class EditListingDescriptionActivity extends HAActivity implements KeyboardObserver.SoftKeyboardStateListener {

	private LoadingView loadingView;
	private EditText description;

	String listingId;
	/**
	 * Holds the text of the request in flight. It is set before the request and read by the
	 * success handler for the result extra.
	 */
	private String pendingDescription;
	private KeyboardObserver keyboardObserver;
	private boolean isKeyboardOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_listing_description);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(StringUtils.toCapitalCase(getString(R.string.EDIT_DESCRIPTION)));
		}

		loadingView = (LoadingView) findViewById(R.id.loadingView);

		String descText = getIntent().getStringExtra(getString(R.string.key_listing_description));
		listingId = getIntent().getStringExtra(getString(R.string.key_listingid));

		TextView instructionsTextView = (TextView) findViewById(R.id.text_instructions);
		if (instructionsTextView != null) {
			// The instructions use the same minimum-length resource as the check on the button, so
			// the hint and the rule stay in step.
			instructionsTextView.setText(String.format(getString(R.string.LISTING_DESC_LIMITATION), getResources().getInteger(R.integer.listing_description_min_characters)));
		}

		description = (EditText) findViewById(R.id.text_description);
		if (description != null) {
			description.setText(descText);
			// Places the cursor after the preloaded text.
			description.setSelection(description.getText().length());
		}

		// Any touch makes the field focusable in touch mode. Returning false lets the normal touch
		// handling still run.
		description.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				description.setFocusableInTouchMode(true);
				return false;
			}
		});

		Button updateDescriptionButton = (Button) findViewById(R.id.update_description_button);
		if (updateDescriptionButton != null) {
			updateDescriptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (isKeyboardOpen) {
						SystemUtil.hideSoftKeyBoard(EditListingDescriptionActivity.this);
					}

					String descText = description.getText().toString();
					int descriptionLength = getResources().getInteger(R.integer.listing_description_min_characters);
					// Text that fails isValid, or is shorter than the resource value, stops here
					// with an alert. For example, with a minimum of 20, a 19-character text is
					// rejected and nothing is sent.
					if (!StringUtils.isValid(descText) || descText.length() < descriptionLength) {
						showModalAlert(null, String.format(Locale.getDefault(), getString(R.string.LISTING_DESC_LIMITATION), descriptionLength));
						return;
					}

					updateDescriptionApiCall(descText);
				}
			});
		}

		isKeyboardOpen = false;
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		if (scrollView != null) {
			keyboardObserver = new KeyboardObserver(scrollView);
			keyboardObserver.addSoftKeyboardStateListener(this);
		}
	}

	@Override
	protected void onDestroy() {

		if (keyboardObserver != null) {
			keyboardObserver.removeSoftKeyboardStateListener(this);
		}

		super.onDestroy();
	}

	private void updateDescriptionApiCall(String descText) {

		// Clears any earlier error snackbar before the saving indicator appears.
		dismissCurrentSnackBar();
		loadingView.showLoadingAsToast(getString(R.string.SAVING_TEXT), false);
		String apiURL = getString(R.string.api_listing);

		ApiManager apiManager = ApiManager.getInstance();
		apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
		apiManager.setParam("listing_id", listingId);
		apiManager.setParam("body", descText);
		// Assigned before fetchData, so the value is in place whenever the success listener runs.
		pendingDescription = descText;
		apiManager.fetchData(onUpdateDescriptionSuccess(), onUpdateDescriptionFailure(), ListingActivateData.class, apiURL, 2);
	}

	private Response.Listener<ListingActivateData> onUpdateDescriptionSuccess() {

		return new Response.Listener<ListingActivateData>() {

			@Override
			public void onResponse(ListingActivateData responseData) {

				// If the activity is no longer showing, the response is ignored before any view or
				// result is touched.
				if (!Utility.isShowing(EditListingDescriptionActivity.this)) {
					return;
				}

				loadingView.hideLoading();

				// Only a true update_status returns RESULT_OK. A false status keeps the user on
				// this screen to edit and try again.
				if (responseData.updateStatus) {
					Intent intent = new Intent();
					// The result carries the text that was sent with the request.
					intent.putExtra(getString(R.string.key_listing_description), pendingDescription);
					setResult(RESULT_OK, intent);
					finish();

				} else {
					if (StringUtils.isValid(responseData.message)) {
						showSnackBarAlert(findViewById(R.id.root_layout), responseData.message, null, null);
					} else {
						showSnackBarAlert(findViewById(R.id.root_layout), getString(R.string.MSG_UPDATE_LISTING_FAILED), null, null);
					}

				}
			}
		};
	}

	private Response.ErrorListener onUpdateDescriptionFailure() {

		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {

				if (!Utility.isShowing(EditListingDescriptionActivity.this)) {
					return;
				}

				loadingView.hideLoading();
				// No retry action is given here, so the user must press the update button again.
				showNetworkError(findViewById(R.id.root_layout), null, null);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true displays the options menu without adding any items to it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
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
