/*
 * Turns the listing screen into an editing screen: it hides the messaging buttons, shows three
 * edit buttons and routes each one to the calendar editor, the description editor or a photo
 * upload. A photo comes either from the gallery (request 8003) or from the camera (request 8004).
 * onActivityResult turns either result into a File and passes it to listingImageUploadApiCall. A
 * successful upload reloads the listing details. Permission results 101 and 102 send control back
 * into launchCamera or displayPhotoOptions once access is granted. The camera output path is the
 * only state that must survive the round trip to the camera app, so it is kept in a field and in
 * the saved instance state.
 */
package com.obravan.main.listings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ResponseHolder;
import com.obravan.utility.PermissionsUtil;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Supports edits to listings.
 */
public class EditListingActivity extends ListingActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Absolute path of the file the camera app is told to write into. launchCamera sets it before
     * the capture starts, and the 8004 result reads it back. It is saved under "image_file"
     * because the activity can be recreated while the camera app is in front, and the path would
     * otherwise be lost.
     */
    String imageCapturePhotoFilePath;

    /* lifecycle overrides */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove messaging buttons
        View messagingView = findViewById(R.id.contact_book_button_layout);
        messagingView.setVisibility(View.GONE);

        // show edit listing view
        View editView = findViewById(R.id.edit_button_layout);
        editView.setVisibility(View.VISIBLE);

        // labels for buttons
        TextView updatePhoto = (TextView) editView.findViewById(R.id.listing_button_update_photo);
        String title = getString(R.string.UPLOAD_PHOTOS);
        updatePhoto.setText(StringUtils.toCapitalCase(title));

        TextView updateDescription =
            (TextView) editView.findViewById(R.id.listing_button_update_description);
        title = getString(R.string.EDIT_DESCRIPTION);
        updateDescription.setText(StringUtils.toCapitalCase(title));

        TextView updateCalendar =
            (TextView) editView.findViewById(R.id.listing_button_update_calendar);
        title = getString(R.string.UPDATE_CALENDAR);
        updateCalendar.setText(StringUtils.toCapitalCase(title));

        // restore view state
        if (savedInstanceState != null) {
            // savedInstanceState is null on a first launch, so the path stays null until
            // launchCamera sets it.
            imageCapturePhotoFilePath = savedInstanceState.getString("image_file");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save view state
        outState.putString("image_file", imageCapturePhotoFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 101 re-enters launchCamera and code 102 re-enters displayPhotoOptions after a
        // grant. A denial shows an error naming the missing permission, and any other code is
        // ignored.
        switch (requestCode) {
            case 101: {
                if (PermissionsUtil.permissionsGranted(grantResults)) {
                    // Runs the full camera path again, so the hardware and storage checks are
                    // repeated after the camera grant.
                    launchCamera();
                } else {
                    PermissionsUtil.displayPermissionError(
                        getString(R.string.APP_PERMISSIONS_DENIED_CAMERA), this);
                }
                return;
            }

            case 102: {
                if (PermissionsUtil.permissionsGranted(grantResults)) {
                    displayPhotoOptions();
                } else {
                    PermissionsUtil.displayPermissionError(
                        getString(R.string.APP_PERMISSIONS_DENIED_STORAGE), this);
                }
                return;
            }
        }
    }

    /* update button click handlers */

    public void onUpdateCalendarClick(View view) {
        // The calendar screen receives both the listing id and the price currency, so the click
        // does nothing unless both are valid.
        if (listingData != null && StringUtils.isValid(listingData.listingId)
            && StringUtils.isValid(listingData.price.currency)) {
            Intent calendarIntent =
                new Intent(this, EditListingCalendarActivity.class);
            calendarIntent.putExtra(getString(R.string.key_listingid), listingData.listingId);
            calendarIntent.putExtra(getString(R.string.key_currency), listingData.price.currency);
            startActivity(calendarIntent);
        }
    }

    public void onEditDescriptionClick(View view) {
        if (listingData != null && StringUtils.isValid(listingData.listingId)) {
            Intent descriptionIntent =
                new Intent(this, EditListingDescriptionActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an editor instance already in the task and closes any
            // activities stacked above it, instead of opening a second one.
            descriptionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            descriptionIntent.putExtra(getString(R.string.key_listing_description), listingData.description);
            descriptionIntent.putExtra(getString(R.string.key_listingid), listingData.listingId);
            // The 8005 result is handled in onActivityResult, which copies the returned
            // description into listingData and redraws it.
            startActivityForResult(descriptionIntent, 8005);
        }
    }

    public void onUploadPhotoClick(View view) {
        displayPhotoOptions();
    }

    private void displayPhotoOptions() {
        // check access to external storage
        if (!PermissionsUtil.doStorageAccessCheck(this, false)) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.action_confirmation_dialog);
        // Making the window attributes MATCH_PARENT lets the dialog span the full screen width.
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        // The generic confirmation layout is reused with its title and separator hidden. Its "no"
        // button becomes "select photo" and its "yes" button becomes "take photo".
        View dialogTitle = dialog.findViewById(R.id.dialog_title);
        dialogTitle.setVisibility(View.GONE);
        View dialogSeparator = dialog.findViewById(R.id.dialog_separator);
        dialogSeparator.setVisibility(View.GONE);
        TextView dialogContent = (TextView) dialog.findViewById(R.id.dialog_content);
        dialogContent.setText(getString(R.string.UPDATE_PROFILE_PHOTO_OPTION_TEXT));

        // pick an existing photo
        Button dialogNo = (Button) dialog.findViewById(R.id.dialog_no);
        dialogNo.setText(getString(R.string.SELECT_PHOTO_TEXT));
        dialogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent selectImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                selectImageIntent.setType("image/*");
                selectImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                if (selectImageIntent.resolveActivity(getPackageManager()) != null) {
                    // start activity with result
                    startActivityForResult(selectImageIntent, 8003);
                }
            }
        });

        // take a new photo
        Button dialogYes = (Button) dialog.findViewById(R.id.dialog_yes);
        dialogYes.setText(getString(R.string.TAKE_PHOTO));
        dialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                launchCamera();
            }
        });
        dialog.show();
    }

    private void launchCamera() {
        // check for camera
        if (!SystemUtil.checkCameraHardware(this)) {
            showModalAlert(null, getString(R.string.DEVICE_NO_CAMERA));
            return;
        }

        // check access to camera
        if (!PermissionsUtil.doCameraAccessCheck(this, false)) {
            return;
        }

        // check access to external storage
        if (!PermissionsUtil.doStorageAccessCheck(this, false)) {
            return;
        }

        // launch camera in same context
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            imageCapturePhotoFilePath = null;
            File photoFile = null;
            try {
                photoFile = createTemporaryImageFile();
                imageCapturePhotoFilePath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                showModalAlert(getString(R.string.TITLE_ERROR_MESSAGE),
                        getString(R.string.ERROR_PHOTO_CREATION));
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a content URI from FileProvider rather than a raw file path.
                // The authority string must match a provider declared for the app.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, "com.obravan.main.provider", photoFile));
                startActivityForResult(takePictureIntent, 8004);
            }
        }
    }

    private File createTemporaryImageFile() throws IOException {
        // The timestamp forms only the prefix. createTempFile adds its own random digits before
        // ".jpg", so two captures in the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /* activity results handler */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8003) {
            if (resultCode == RESULT_OK) {
                // photo selected from gallery
                String photoPath = Utility.getImageAbsoluteUrl(this, data.getData(), data);
                if (StringUtils.isValid(photoPath)) {
                    // upload photo
                    File photoFile = new File(photoPath);
                    if (photoFile.exists()) {
                        listingImageUploadApiCall(photoFile);
                    }
                } else {
                    showModalAlert(getString(R.string.TITLE_ERROR_MESSAGE),
                        getString(R.string.ERROR_PHOTO_UPLOAD));
                }
            }
        } else if (requestCode == 8004) {
            if (resultCode == RESULT_OK) {
                // photo captured by camera
                if (StringUtils.isValid(imageCapturePhotoFilePath)) {
                    File photoFile = new File(imageCapturePhotoFilePath);
                    if (photoFile.exists()) {
                        listingImageUploadApiCall(photoFile);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelled or failed captures are only logged; no upload follows.
                Log.v("Profile Image Take", "Cancelled");
            } else {
                Log.v("Profile Image Take", "Failed");
            }
        } else if (requestCode == 8005) {
            // A missing result intent or a missing description extra leaves the current
            // description unchanged.
            if (resultCode == RESULT_OK && data != null) {
                String editDescription = data.getStringExtra(getString(R.string.key_listing_description));
                if (editDescription != null) {
                    listingData.description = editDescription;
                    displayDescription();
                }
            }
        }
    }

    // == api

    private void listingImageUploadApiCall(File photoFile) {
        // show loading view
        String msg = getString(R.string.UPLOADING_TEXT);
        // The loading view stays up until the failure listener hides it, or until the success path
        // hands over to the detail refresh.
        loadingView.showLoading(msg);

        // api manager
        if (apiManager == null) {
            // The manager is fetched lazily and kept in the field for later calls.
            apiManager = ApiManager.getInstance();
        }

        // form data
        String apiPath = getResources().getString(R.string.api_listing_image);

        // Parameters persist on the manager between calls. They are cleared first so values from
        // an earlier request are not sent with the upload.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id),
                            getResources().getString(R.string.value_client_id));
        // The upload is keyed by selectedListingID, while the refresh after success uses
        // listingData.listingId.
        apiManager.setParam(getResources().getString(R.string.key_listingid), selectedListingID);

        // auth token as header
        apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(this));
        // The result arrives in one of the two listeners built below. The success listener
        // receives the response parsed as a ResponseHolder.
        apiManager.uploadImage(onListingImageUploadSuccess(), onListingImageUploadFailure(),
                               ResponseHolder.class, apiPath, 1, photoFile);
    }

    private Response.Listener<ResponseHolder> onListingImageUploadSuccess() {
        return new Response.Listener<ResponseHolder>() {
            @Override
            public void onResponse(final ResponseHolder response) {
                // Responses that arrive after the activity is no longer showing are dropped, so no
                // views are touched.
                if (!Utility.isShowing(EditListingActivity.this)) {
                    return;
                }

                // The upload call can succeed while the server still reports imageUploaded as
                // false. That case is shown as a failure toast instead of triggering a refresh.
                if (response.imageUploaded) {
                    // image uploaded
                    // refresh listing detail
                    listingDetailApiCall(listingData.listingId, true /* showLoadingView */);
                } else {
                    // image upload failed
                    loadingView.showLoadingAsToast(
                        getString(R.string.MSG_UPDATE_LISTING_FAILED), true, true);
                }
            }
        };
    }

    private Response.ErrorListener onListingImageUploadFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                if (!Utility.isShowing(EditListingActivity.this)) {
                    return;
                }
                // The loading view is hidden before the network error is shown on the root layout,
                // with no retry action and no custom message.
                loadingView.hideLoading();
                showNetworkError(findViewById(R.id.root_layout), null /* clickListener */,
                        null /* snackMsg */);
            }
        };
    }

    // always pass true to the parent, whatever flag the caller gave

    @Override
    protected void listingDetailApiCall(String listingID, boolean showLoadingView) {
        // The call goes straight to the parent's two-argument version, so a caller passing false
        // still gets a visible loading view.
        super.listingDetailApiCall(listingID, true);
    }

    @Override
    protected void listingDetailApiCall(String listingID) {
        // The one-argument form is routed to the parent's two-argument version with true as well,
        // so both entry points behave the same.
        super.listingDetailApiCall(listingID, true);
    }

    @Override
    protected boolean shouldUseListingCurrency() {
        return true;
    }
}
