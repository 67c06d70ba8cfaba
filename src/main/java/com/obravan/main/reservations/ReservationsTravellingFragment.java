package com.obravan.main.reservations;

import android.content.Intent;
import android.os.Bundle;

import com.obravan.main.R;
import com.obravan.models.api.Reservation;

/**
 * Guest view of the reservation list. It requests api_trips and opens rows with host flag 1.
 */
public class ReservationsTravellingFragment extends ReservationsFragment {

	public static ReservationsTravellingFragment newInstance() {
		return new ReservationsTravellingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getReservationEmptyMessage(String filterName) {

		// Matches the spinner item title. Any other title gets the past-trips message.
		if(filterName.equals(getString(R.string.PENDING_TRIPS))) {
			return getString(R.string.MSG_NO_PENDING_TRIPS);

		} else if(filterName.equals(getString(R.string.UPCOMING_TRIPS))) {
			return getString(R.string.MSG_NO_UPCOMING_TRIPS);

		} else {
			return getString(R.string.MSG_NO_PAST_TRIPS);
		}
	}

	@Override
	protected void onSelectReservation(int index) {

		//Launch the reservation request screen
		if (reservationsListAdapter == null) {
			return;
		}

		final Intent reservationRequestIntent = new Intent(getActivity(), ReservationRequestActivity.class);
		Reservation reservationObject = (Reservation) reservationsListAdapter.getItem(index);

		//pass the host/guest flag and the reservation id to the next activity
		reservationRequestIntent.putExtra(getString(R.string.key_reservation_host_or_guest), 1);
		reservationRequestIntent.putExtra(getString(R.string.key_reservation_id), reservationObject.orderId);

		// Must stay 8012, the code that onActivityResult checks before reloading.
		startActivityForResult(reservationRequestIntent, 8012);
	}

	/**
	 * Helper method to indicate if the calling fragment is for host or guest view
	 */
	@Override
	protected boolean isHostView() {
		return false;
	}
}
