/*
 * Shows the signed-in user's profile screen, lets them replace their profile photo, and opens
 * related screens. onCreateView either renders profile data restored from saved state or starts
 * profileApiCall. Its success listener stores the data and renders it through UserProfileView. Its
 * failure listener hides the content and offers a retry that calls the API again with the cache
 * bypassed. The photo flow runs from the upload button to displayPhotoOptions, then to the gallery
 * (8003) or launchCamera (8004), then onActivityResult, then profileImageUploadApiCall. A
 * successful upload triggers a fresh profile fetch, as does a successful return from the edit
 * screen (8006). Each request clears and then refills the parameters on the ApiManager instance,
 * so that order must be kept.
 */
package com.obravan.main.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.analytics.Analytics;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.HAFragment;
import com.obravan.main.listings.EditListingActivity;
import com.obravan.main.listings.MyListingsFragmentActivity;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ProfileData;
import com.obravan.models.api.ProfileListing;
import com.obravan.models.api.ResponseHolder;
import com.obravan.models.api.Tips;
import com.obravan.utility.PermissionsUtil;
import com.obravan.utility.StringUtils;
import com.obravan.utility.SystemUtil;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles clicks on its two option buttons and receives the profile view's callbacks for the about
 * text, listings, reviews, references and listing selection.
 */
public class MyProfileFragment extends HAFragment implements View.OnClickListener,
        UserProfileView.UserProfileViewActionListener {
    private static final String TAG = "PROFILE";
    /**
     * Absolute path of the temp file the camera app writes into. It is set in launchCamera before
     * the camera starts and saved under "image_file" so it survives recreation while the camera is
     * open. onActivityResult(8004) reads it, and deleteCapturedImageFile clears it.
     */
    String imageCapturePhotoFilePath;
    LoadingView loadingView;
    /**
     * Last profile returned by the API or restored from saved state, and null before the first
     * load. The success listener assigns it before checking userUniqueId, so it can hold a
     * response that was then handled as a failure.
     */
    ProfileData userProfileData;
    View userProfileOptions;
    UserProfileView userProfileView;

    /**
     * Obtained lazily from ApiManager.getInstance() on first use. Its parameters are cleared and
     * set again before every request because the same instance is reused across calls.
     */
    ApiManager apiManager;

    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);

        loadingView = rootView.findViewById(R.id.profile_loading_view);
        userProfileOptions = rootView.findViewById(R.id.profile_options_section);

        userProfileView = rootView.findViewById(R.id.profile_view);
        if(userProfileView != null) {
            // Pads the bottom of the profile view by the options-section height dimension. The
            // view is null-checked because the layout lookup may find nothing.
            final int padding = getResources().getDimensionPixelSize(R.dimen.my_profile_options_height);
            userProfileView.setPadding(0, 0, 0, padding);
        }

        if(SystemUtil.isLollipopAndAbove()) {
            View divider = rootView.findViewById(R.id.profile_options_horizontal_divider);
            if(divider != null) {
                divider.setVisibility(View.GONE);
            }
        }

        TextView uploadPhotoButton = rootView.findViewById(R.id.profile_button_update_photo);
        uploadPhotoButton.setClickable(true);
        uploadPhotoButton.setOnClickListener(this);
        String uploadPhoto = getString(R.string.UPLOAD_PHOTOS);
        uploadPhotoButton.setText(StringUtils.toCapitalCase(uploadPhoto));

        TextView editDetailsButton = rootView.findViewById(R.id.profile_button_edit_details);
        String editDetails = getString(R.string.EDIT_DETAILS);
        editDetailsButton.setText(StringUtils.toCapitalCase(editDetails));
        editDetailsButton.setClickable(true);
        editDetailsButton.setOnClickListener(this);

        // The tip appears only when Tips returns a valid string for the profile category key.
        // Otherwise the ViewStub is never inflated.
        String profileTipText = Tips.getInstance().getTipForTag(getContext(), getString(R.string.key_tip_category_profile));
        if(StringUtils.isValid(profileTipText)) {
            String tipTitle = getString(R.string.TIPS_TITLE);
            setupTip(rootView, tipTitle, profileTipText);
        }

        // Analytics
        Analytics analytics = Analytics.getInstance();
        if(analytics != null) {
            analytics.trackScreen(getActivity(), Analytics.ScreenType.MY_PROFILE);
        }

        // Saved data and the camera path are restored before the login check. A recreated fragment
        // then renders from the restored data instead of calling the network again.
        if(savedInstanceState != null) {
            this.userProfileData = savedInstanceState.getParcelable(getString(R.string.key_data));
            this.imageCapturePhotoFilePath = savedInstanceState.getString("image_file");
        }

        UserCredentials userCredentials = UserCredentials.getInstance();
        // When the user is not logged in, nothing is rendered or fetched and the inflated layout
        // is returned as is.
        if(userCredentials.isLoggedIn(getContext())) {
            if(userProfileData != null) {
                renderScreen();
            } else {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                // The first load passes false so a cached response may be used. Every later
                // refresh in this class passes true.
                profileApiCall(false);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //instance data state saving
        outState.putParcelable(getString(R.string.key_data), userProfileData);
        // Stored so a camera capture that outlives this fragment instance can still be found in
        // onActivityResult.
        outState.putString("image_file", imageCapturePhotoFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the startActivityForResult calls: 8003 is the gallery picker, 8004
        // is the camera capture, and 8006 is the edit-details screen.
        if(requestCode == 8003) {
            if(resultCode == Activity.RESULT_OK) {
                Log.v("Profile Image Select", "Selected");
                Uri imageUri = data.getData();

                // The picked content URI is resolved to a file path. An invalid path shows the
                // upload error alert, while a valid path whose file does not exist is dropped
                // without any message.
                String imagePath = Utility.getImageAbsoluteUrl(getActivity(), imageUri, data);
                if(StringUtils.isValid(imagePath)) {
                    File filePath = new File(imagePath);
                    if(filePath.exists()) {
                        profileImageUploadApiCall(filePath);
                    }
                } else {
                    String errorText = getString(R.string.ERROR_PHOTO_UPLOAD);
                    String errorTitle = getString(R.string.TITLE_ERROR_MESSAGE);
                    showModalAlert(errorTitle, errorText);
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                Log.v(TAG, "Profile Image Select Cancelled");
            } else {
                Log.v(TAG, "Profile Image Select Failed");
            }
        } else if(requestCode == 8004) {
            if(resultCode == Activity.RESULT_OK) {
                Log.v(TAG, "Profile Image Take");
                // The camera writes to the EXTRA_OUTPUT file, so the result intent is not read.
                // The file is located through the saved field instead.
                if(StringUtils.isValid(imageCapturePhotoFilePath)) {
                    File file = new File(imageCapturePhotoFilePath);
                    if(file.exists()) {
                        profileImageUploadApiCall(file);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.v("Profile Image Take", "Cancelled");
                // On cancel or failure the temp file created before launching the camera is
                // removed, and the path is cleared.
                deleteCapturedImageFile();
            } else {
                Log.v("Profile Image Take", "Failed");
                deleteCapturedImageFile();
            }
        } else if(requestCode == 8006) {
            if (resultCode == Activity.RESULT_OK) {
                // When Utility.isShowing reports false for this fragment, the refresh after
                // editing is skipped.
                if(!Utility.isShowing(this)) return;

                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                // Passes true so the details just edited are fetched again rather than served from
                // cache.
                profileApiCall(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 resumes launchCamera and 102 resumes displayPhotoOptions when permissions are
        // granted. Both methods run their own permission checks again on entry.
        switch(requestCode) {
            case 101: {
                if(PermissionsUtil.permissionsGranted(grantResults)) {
                    launchCamera();
                } else {
                    PermissionsUtil.displayPermissionError(getString(R.string.APP_PERMISSIONS_DENIED_CAMERA), getActivity());
                }

                return;
            }

            case 102: {
                if(PermissionsUtil.permissionsGranted(grantResults)) {
                    displayPhotoOptions();
                } else {
                    PermissionsUtil.displayPermissionError(getString(R.string.APP_PERMISSIONS_DENIED_STORAGE), getActivity());
                }

                return;
            }
        }
    }

    private void profileImageUploadApiCall(File imageFile) {
        Analytics analytics = Analytics.getInstance();
        if(analytics != null) {
            analytics.trackProfileEditImage(getActivity());
        }

        // The loading overlay stays up through a successful upload. It is hidden either by the
        // failure listeners or by the profile refresh that follows.
        loadingView.showLoading(getString(R.string.UPLOADING_TEXT));
        if(apiManager == null) {
            apiManager = ApiManager.getInstance();
        }

        String apiPath = getResources().getString(R.string.api_profile_image);
        String clientIdKey = getResources().getString(R.string.key_client_id);
        String clientId = getResources().getString(R.string.value_client_id);

        // Parameters left over from a previous request, such as the uid from a profile fetch, are
        // cleared first. The upload then carries only the client id plus the auth header.
        apiManager.clearParams();
        apiManager.setParam(clientIdKey, clientId);
        apiManager.setAuthHeader(UserCredentials.getInstance().getAuthenticationToken(getContext()));

        Response.Listener<ResponseHolder> successListener = onProfileImageUploadSuccess();
        Response.ErrorListener errorListener = onProfileImageUploadFailure();
        apiManager.uploadImage(successListener, errorListener, ResponseHolder.class, apiPath, 1, imageFile);
    }

    private Response.Listener<ResponseHolder> onProfileImageUploadSuccess() {
        return new Response.Listener<ResponseHolder>() {
            @Override
            public void onResponse(ResponseHolder responseHolder) {
                // On success the overlay is not hidden here. profileApiCall(true) reloads the
                // profile, and its listeners hide the overlay.
                if (! Utility.isShowing(MyProfileFragment.this)) return;

                // A response can arrive without error yet report imageUploaded false. Its server
                // message is then shown in a snackbar with a dismiss action.
                if (responseHolder.imageUploaded) {
                    Log.v(TAG, "Profile Image Upload Success");
                    profileApiCall(true);
                } else {
                    loadingView.hideLoading();
                    showSnackBarAlert(
                            getView().findViewById(R.id.root_layout),
                            responseHolder.message,
                            getString(R.string.BUTTON_DISMISS_ALERT), null);
                }
            }
        };
    }

    private Response.ErrorListener onProfileImageUploadFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Profile Upload Failed");
                // The failure is logged before the showing check, so it is recorded even when the
                // fragment has gone.
                if (! Utility.isShowing(MyProfileFragment.this)) return;

                loadingView.hideLoading();
                String dialogTitle = getString(R.string.TITLE_ERROR_MESSAGE);
                showModalAlert(dialogTitle, getString(R.string.ERROR_PHOTO_UPLOAD));
            }
        };
    }

    @Override
    public void onClick(View view) {
        int clickedId = view.getId();
        switch (clickedId) {
            case R.id.profile_button_update_photo:
                displayPhotoOptions();
                break;
            case R.id.profile_button_edit_details:
                onClickEditDetails();
                break;
        }
    }

    /**
     * bustCache is passed straight to fetchData. The request is made only while UserCredentials
     * reports the user as logged in.
     */
    private void profileApiCall(boolean bustCache) {
        if(UserCredentials.getInstance().isLoggedIn(getContext())) {

            if(apiManager == null) {
                apiManager = ApiManager.getInstance();
            }

            String apiPath = getResources().getString(R.string.api_profile);
            String clientIdKey = getResources().getString(R.string.key_client_id);
            String uidKey = getResources().getString(R.string.key_uid);
            String uid = UserCredentials.getInstance().getUserId(getContext());
            // Clears before setting the client id and uid so no upload parameter leaks into the
            // profile request.
            apiManager.clearParams();
            apiManager.setParam(clientIdKey, getResources().getString(R.string.value_client_id));
            apiManager.setParam(uidKey, uid);

            Response.Listener<ProfileData> successListener = onProfileApiCallSuccess();
            Response.ErrorListener errorListener = onProfileApiCallFailure();
            apiManager.fetchData(successListener, errorListener, ProfileData.class, apiPath, 0, bustCache);
        }
    }

    private Response.Listener<ProfileData> onProfileApiCallSuccess() {
        return new Response.Listener<ProfileData>() {
            @Override
            public void onResponse(ProfileData profileData) {
                if (!Utility.isShowing(MyProfileFragment.this)) return;
                // Assigned even when the payload is then rejected below.
                userProfileData = profileData;

                // Renders only when the payload carries userUniqueId. Otherwise it is handled
                // like a failed request.
                if (userProfileData != null && userProfileData.userUniqueId != null) {
                    renderScreen();
                    showContents(true);
                    loadingView.hideLoading();

                    UserCredentials userCredentials = UserCredentials.getInstance();
                    // The image URL is written to UserCredentials only when the response has one
                    // and none is stored or the stored one differs, compared ignoring case.
                    if (StringUtils.isValid(userProfileData.image)) {
                        String profileUrl = userCredentials.getProfileImageUrl(getContext());
                        if (!StringUtils.isValid(profileUrl) ||
                                !profileUrl.equalsIgnoreCase(userProfileData.image)) {
                            userCredentials.setProfileImageUrl(getContext(), userProfileData.image, true);
                        }
                    }
                } else {
                    // An invalid payload reuses the failure path with a synthetic VolleyError. The
                    // user then gets the same hidden content and retry snackbar as for a network
                    // error.
                    onProfileApiCallFailure().onErrorResponse(new VolleyError("Invalid profile data"));
                }
            }
        };
    }

    private Response.ErrorListener onProfileApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "ProfileAPICall Error " + error.getMessage());
                if (! Utility.isShowing(MyProfileFragment.this)) return;

                // INVISIBLE, unlike GONE, keeps both sections' layout space while they are hidden.
                showContents(false);
                loadingView.hideLoading();

                try {
                    // Retry shows the loading overlay and refetches with the cache bypassed. A
                    // retry that fails again ends up back in this listener.
                    HAActivity.SnackBarActionListener actionListener = new HAActivity.SnackBarActionListener() {
                        @Override
                        public void onSnackBarAction() {
                            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
                            profileApiCall(true);
                        }
                    };

                    View rootView = getView().findViewById(R.id.root_layout);
                    showNetworkError(rootView, getString(R.string.RETRY), actionListener);
                } catch(NullPointerException npe) {
                    Log.e(TAG, "ProfileAPICall Error unable to show error dialog");
                }
            }
        };
    }

    private void showContents(boolean show) {
        if(userProfileView != null) {
            // Hides or shows the profile view and the options section together, skipping either
            // one if it was not found in the layout.
            userProfileView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        if(userProfileOptions != null) {
            userProfileOptions.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Dereferences userProfileData, so callers reach it only after a non-null restore or inside
     * the success branch's null check.
     */
    private void renderScreen() {
        if(userProfileView != null) {
            userProfileView.setContent(userProfileData.name, userProfileData, this, this);
        }
    }

    private void setupTip(View rootView, String tipTitle, String tipContent) {
        // Any null argument skips the tip silently.
        if(rootView == null || tipTitle == null || tipContent == null) {
            return;
        }

        ViewStub tipViewStub = rootView.findViewById(R.id.stub_tip);
        // A ViewStub can be inflated only once. setupTip is reached at most once per onCreateView,
        // so this holds.
        final View tipView = tipViewStub.inflate();

        TextView title = tipView.findViewById(R.id.tip_title);
        title.setText(tipTitle);

        TextView content = tipView.findViewById(R.id.tip_content);
        content.setText(tipContent);

        Button closeButton = tipView.findViewById(R.id.tip_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides this inflated tip. It reappears the next time the view is
                // created if Tips still returns text.
                tipView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClickShowAboutMoreDescription() {
        if(userProfileData != null) {
            // A host activity that is not an HAActivity raises ClassCastException, which is logged
            // and otherwise ignored.
            try {
                ((HAActivity)getActivity()).
                        displayInfoDialog(getString(R.string.DESCRIPTION_TEXT), userProfileData.aboutMe);
            } catch (ClassCastException e) {
                Log.e(TAG, "Unable to display info");
            }
        }
    }

    @Override
    public void onClickSeeMoreListings() {
        Intent myListingIntent = new Intent(getActivity(), MyListingsFragmentActivity.class);
        startActivity(myListingIntent);
    }

    @Override
    public void onClickSeeMoreReviews() {
        UserCredentials userCredentials = UserCredentials.getInstance();
        Context context = getContext();
        // Logged-out users get no navigation, since the review screen needs the user id extra.
        if(!userCredentials.isLoggedIn(context)) {
            return;
        }

        Intent userReviewIntent = new Intent(getActivity(), UserReviewActivity.class);
        // The same activity shows reviews or references, told apart by this context extra: 0 here
        // and 1 in onClickSeeMoreReferences.
        userReviewIntent.putExtra(getString(R.string.key_review_context), 0);
        userReviewIntent.putExtra(getString(R.string.key_uid), userCredentials.getUserId(context));
        startActivity(userReviewIntent);
    }

    @Override
    public void onClickSeeMoreReferences() {
        UserCredentials userCredentials = UserCredentials.getInstance();
        Context context = getContext();
        if(!userCredentials.isLoggedIn(context)) {
            return;
        }

        Intent userVouchIntent = new Intent(getActivity(), UserReviewActivity.class);
        userVouchIntent.putExtra(getString(R.string.key_review_context), 1);
        userVouchIntent.putExtra(getString(R.string.key_uid), userCredentials.getUserId(context));
        startActivity(userVouchIntent);
    }

    @Override
    public void onSelectListing(ProfileListing listing) {
        Intent listingIntent = new Intent(getActivity(), EditListingActivity.class);
        listingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only the listing id is passed, along with an empty string under the listing key.
        listingIntent.putExtra(getString(R.string.key_listingid), listing.listingId);
        listingIntent.putExtra(getString(R.string.key_listing), "");

        startActivity(listingIntent);
    }

    private void displayPhotoOptions() {
        // The storage check runs before the dialog is built. If it fails the method returns, and
        // permission result 102 calls it again.
        if(!PermissionsUtil.doStorageAccessCheck(this, false)) {
            return;
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.action_confirmation_dialog);
        // The width is set on the window attributes after setContentView so the dialog spans the
        // screen width.
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        View title = dialog.findViewById(R.id.dialog_title);
        title.setVisibility(View.GONE);

        View divider = dialog.findViewById(R.id.dialog_separator);
        divider.setVisibility(View.GONE);

        TextView content = dialog.findViewById(R.id.dialog_content);
        content.setText(getString(R.string.UPDATE_PROFILE_PHOTO_OPTION_TEXT));

        // The confirmation dialog's "no" button is reused as select photo and its "yes" button as
        // take photo.
        Button selectPhotoButton = dialog.findViewById(R.id.dialog_no);
        selectPhotoButton.setText(getString(R.string.SELECT_PHOTO_TEXT));
        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // EXTRA_LOCAL_ONLY asks the picker for content already on the device, and the
                // result returns to onActivityResult as 8003.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setType("image/*");

                // If no app can handle the picker intent, the tap does nothing.
                if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 8003);
                }
            }
        });

        Button takePhotoButton = dialog.findViewById(R.id.dialog_yes);
        takePhotoButton.setText(getString(R.string.TAKE_PHOTO));
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                launchCamera();
            }
        });

        dialog.show();
    }

    private void launchCamera() {
        // Checks run in order: camera hardware, then camera permission, then storage permission. A
        // failed check returns, and result 101 re-enters here to repeat all three.
        if(!SystemUtil.checkCameraHardware(getActivity())) {
            showModalAlert(null, getString(R.string.DEVICE_NO_CAMERA));
            return;
        }

        if(!PermissionsUtil.doCameraAccessCheck(this, false)) {
            return;
        }

        if(!PermissionsUtil.doStorageAccessCheck(this, false)) {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            // Cleared first so a failed file creation cannot leave an older path to be uploaded or
            // deleted later.
            imageCapturePhotoFilePath = null;

            try {
                photoFile = createTemporaryImageFile();
                // Recorded before the camera starts because onActivityResult(8004) relies on this
                // field for the file's location.
                imageCapturePhotoFilePath = photoFile.getAbsolutePath();

                // Continue only if the File was successfully created
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.obravan.main.provider", photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 8004);

            } catch (IOException e) {
                // If createTempFile throws, the path field is still null, so a later 8004 result
                // uploads nothing.
                showModalAlert(null, getString(R.string.ERROR_PHOTO_CREATION));
            }
        }
    }

    private void onClickEditDetails() {
        // Does nothing until profile data exists. Only valid description, phone and country code
        // values are passed as extras.
        if(userProfileData != null) {
            Intent editUserProfileIntent = new Intent(getActivity(), MyProfileEditActivity.class);

            if (StringUtils.isValid(userProfileData.aboutMe)) {
                editUserProfileIntent.putExtra(getString(R.string.key_profile_description), userProfileData.aboutMe);
            }

            if(userProfileData.metadata != null) {
                if(StringUtils.isValid(userProfileData.metadata.phoneNumber)) {
                    editUserProfileIntent.putExtra(getString(R.string.key_profile_phone), userProfileData.metadata.phoneNumber);
                }

                if(StringUtils.isValid(userProfileData.metadata.countryCode)) {
                    editUserProfileIntent.putExtra(getString(R.string.key_user_country_code), userProfileData.metadata.countryCode);
                }
            }

            // A RESULT_OK return from the edit screen arrives as 8006 and reloads the profile.
            startActivityForResult(editUserProfileIntent, 8006);
        }
    }

    private File createTemporaryImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp;
        String imageSuffix = ".jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // createTempFile inserts generated characters between the timestamp prefix and ".jpg". Two
        // captures within the same second therefore still get different files in the public
        // Pictures directory.
        return File.createTempFile(imageFileName, imageSuffix, storageDir);
    }

    private void deleteCapturedImageFile() {
        if(StringUtils.isValid(imageCapturePhotoFilePath)) {
            // The delete result is ignored. The path is cleared either way, so a later camera
            // result cannot reuse it.
            new File(imageCapturePhotoFilePath).delete();
        }
        imageCapturePhotoFilePath = null;
    }
}
