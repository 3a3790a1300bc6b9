/*
 * Drives a form that collects a student's personal details and photographed documents, uploads
 * each document, and submits the resulting profile before moving on to the contracts store. Each
 * document slot is an UploadItem tied to a request code from 1001 to 1004; the slot's image lands
 * in the card's cache directory under a fixed file name, either from the camera screen or copied
 * from a picked content URI. refreshImages marks any slot whose file exists and is not yet
 * uploaded as uploading, then requestUploadLinks fetches upload URLs when one is missing and
 * uploadPendingFiles sends the files, with onDocumentUploaded updating the slot icons. Submitting
 * validates every field and slot, asks for agreement, caches the profile under the card's key and
 * hands it to the repository.
 */
package co.evmetec.sdk.fragment;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.environment.CacheManager;
import co.evmetec.sdk.hravkav.CardData;
import co.evmetec.sdk.hravkav.HORKProfileDate;
import co.evmetec.sdk.network.v1.AcademicProfile;
import co.evmetec.sdk.network.v1.DocumentUrls;
import co.evmetec.sdk.network.v1.University;
import co.evmetec.sdk.viewmodel.ContractsViewModel;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This fragment handles the user's information gathering screens in the student renewal/issue flow
 */
public class StudentRenewalFragment extends Fragment implements BirthDatePickerFragment.DateSelectedListener {

    /**
     * Log tag shared by every log call in the fragment.
     */
    private static final String TAG = "HoStudentRenewalFrgmnt";

    // request codes
    private static final int READ_REQUEST_CODE = 1001;

    /**
     * Index chosen in the image source dialog: 0 leads to camera capture and 1 to the gallery
     * picker, as onImageOptionSelected reads it.
     */
    private int imageOption = 0;

    /**
     * Profile read from the arguments; its id selects the alternate flow and its id and date go
     * into the submitted profile.
     */
    private HORKProfileDate profileDate;
    /**
     * Document slots, three in the alternate flow and four otherwise, built in onCreate or
     * restored from saved state.
     */
    private ArrayList<UploadItem> uploadItems;
    /**
     * Academy currently shown in the academy field, set from the view model or the cached profile
     * and copied into the submitted profile.
     */
    private University academy;
    /**
     * Card whose number keys the cache directory, the cached profile and the upload link request.
     */
    private CardData ravKavCard;
    /**
     * True for profile ids 3 and 19; drops the Rav-Kav slot, hides its button and picks the
     * renewal title.
     */
    private boolean isAlternateType;
    /**
     * Null between onDestroyView and the next onCreateView, so callbacks that may arrive without a
     * view check it first.
     */
    private ViewHolder views;

    /**
     * Directory the document files live in; file names are appended directly, so the path must end
     * in a separator for them to land inside it.
     */
    private String cacheDir;
    /**
     * Request code waiting on the camera permission answer; saved in instance state so the retry
     * still knows which slot to fill.
     */
    int requestType = 0;
    /**
     * True only for an instance created without saved state, and cleared after the first
     * onActivityCreated so the refill question is asked once.
     */
    private boolean firstLaunch;


    /**
     * One document slot: which request code it answers, the cache file name it is stored under,
     * its upload progress and URL, and the three icons shown for uploaded, empty and error states.
     */
    private static class UploadItem implements Parcelable {
        final int requestType;
        final String fileName;

        /**
         * Set by refreshImages while the file exists and has not been uploaded; only such items
         * are sent by uploadPendingFiles.
         */
        boolean uploading;
        /**
         * Filled by applyUploadLinks; null until the server has supplied links.
         */
        String uploadUrl;
        /**
         * Set only on a successful upload callback; once true, refreshImages shows the uploaded
         * icon without uploading again.
         */
        boolean uploaded;

        @DrawableRes final int uploadedIconRes;
        @DrawableRes final int defaultIconRes;
        @DrawableRes final int errorIconRes;

        UploadItem(int requestType, String fileName, @DrawableRes int uploadedIconRes, @DrawableRes int defaultIconRes, @DrawableRes int errorIconRes) {
            this.requestType = requestType;
            this.fileName = fileName;
            this.uploading = false;
            this.uploaded = false;

            this.uploadedIconRes = uploadedIconRes;
            this.defaultIconRes = defaultIconRes;
            this.errorIconRes = errorIconRes;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side
         * without the other garbles restored items.
         */
        protected UploadItem(Parcel in) {
            requestType = in.readInt();
            fileName = in.readString();
            // Booleans travel as a single byte, 1 for true and 0 for false.
            uploading = in.readByte() != 0;
            uploadUrl = in.readString();
            uploaded = in.readByte() != 0;
            uploadedIconRes = in.readInt();
            defaultIconRes = in.readInt();
            errorIconRes = in.readInt();
        }

        public static final Creator<UploadItem> CREATOR = new Creator<UploadItem>() {
            @Override public UploadItem createFromParcel(Parcel in) { return new UploadItem(in); }
            @Override public UploadItem[] newArray(int size) { return new UploadItem[size]; }
        };

        @Override public int describeContents() { return 0; }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(requestType);
            dest.writeString(fileName);
            dest.writeByte((byte) (uploading ? 1 : 0));
            dest.writeString(uploadUrl);
            dest.writeByte((byte) (uploaded ? 1 : 0));
            dest.writeInt(uploadedIconRes);
            dest.writeInt(defaultIconRes);
            dest.writeInt(errorIconRes);
        }
    }

    /**
     * Maps a slot to its button by request code; returns null when the view is gone or the code
     * has no button, and every caller skips the slot in that case.
     */
    @Nullable
    private ImageView imageViewFor(UploadItem item) {
        if (views == null) return null;

        switch(item.requestType) {
            case READ_REQUEST_CODE: return views.identificationButton;
            case READ_REQUEST_CODE+1: return views.academicButton;
            case READ_REQUEST_CODE+2: return views.studentCardButton;
            case READ_REQUEST_CODE+3: return views.ravKavButton;
            default: return null;
        }
    }

    public StudentRenewalFragment() { }

    /**
     * Packs the arguments onCreate reads back; the profile and card must be non-null because
     * onCreate dereferences them, and the school year is read again at submit and link-fetch time.
     */
    public static StudentRenewalFragment newInstance(HORKProfileDate profileDate, CardData card,
                                                     String schoolYear, ArrayList<HORKProfileDate> profiles) {
        Bundle args = new Bundle();
        StudentRenewalFragment frg = new StudentRenewalFragment();
        args.putParcelable("RKCardContentFragment.PARCELABLE.CARD_PROFILE_ID_KEY", profileDate);
        args.putParcelable("hRavkavCard", card);
        args.putString("academicSchoolYear", schoolYear);
        args.putParcelableArrayList("RKCardContentFragment.PARCELABLE.CARD_PROFILE_IDS_KEY", profiles);
        frg.setArguments(args);
        return frg;
    }

    private void onAcademicButtonClick(View view) {
        showImageSourceDialog(READ_REQUEST_CODE + 1);
    }

    private void onLastNameFocusChange(View v, boolean hasFocus) {
        if (views == null) return;
        views.lastNameLayout.setErrorEnabled(false);
    }

    private void onFirstNameFocusChange(View v, boolean hasFocus) {
        if (views == null) return;
        views.firstNameLayout.setErrorEnabled(false);
    }

    /**
     * Observer target for the academy chosen elsewhere; a null academy clears the field text.
     */
    private void setSelectedAcademy(University academy) {
        this.academy = academy;
        views.academyField.setText(this.academy != null ? this.academy.name : null);
    }

    private void saveStudentData(AcademicProfile profile) {
        HORavKavSdk.getInstance()
                .getRepository()
                .saveStudentProfile(profile);
    }

    /**
     * Copies each URL from the server reply into the slot with the matching request code, then
     * starts uploading; a null reply is logged and nothing is uploaded.
     */
    private void applyUploadLinks(DocumentUrls links) {
        if(links == null) {
            Log.w(TAG, "fetchRavkavStudentProfileUploadLinks uploadLinks == null");
            return;
        }

        // apply upload links to items
        for (UploadItem uploadItem : uploadItems) {
            String url;
            switch (uploadItem.requestType) {
                case READ_REQUEST_CODE: url = links.idDoc; break;
                case READ_REQUEST_CODE + 1: url = links.academicDoc; break;
                case READ_REQUEST_CODE + 2: url = links.studentDoc; break;
                case READ_REQUEST_CODE + 3: url = links.ravKavDoc; break;
                // Slots with an unknown request code keep whatever URL they had.
                default: continue;
            }
            uploadItem.uploadUrl = url;
        }
        uploadPendingFiles();
    }

    /**
     * Streams the picked content into dst through a 1024-byte buffer until read returns zero or
     * less. A failure while copying is printed and, if the output file had been opened, the
     * partial file is deleted so refreshImages does not treat it as a ready document; closing the
     * streams can still throw to the caller.
     */
    private void copyUriToFile(File dst, Uri src, Context context) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int read = 0;

            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (out != null) dst.delete();
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    /**
     * Callback for one upload, where _path is the slot's file name rather than a full path.
     * Success marks the matching slot uploaded even with no view, then swaps its icon when a view
     * exists; failure only shows the error icon and leaves the slot unuploaded; a null result is
     * logged and ignored.
     */
    private void onDocumentUploaded(String _path, Boolean aBoolean) {
        if (aBoolean == null) {
            Log.w(TAG, "uploadDocumentToAws aBoolean == null");
            return;
        }

        if (aBoolean) {
            // upload succeeded
            for (UploadItem uploadItem : uploadItems) {
                if (_path.equals(uploadItem.fileName)) {
                    uploadItem.uploaded = true;
                }
                if (views == null) continue;

                ImageView imageView = imageViewFor(uploadItem);
                if (imageView == null) continue;
                if (!_path.equals(uploadItem.fileName)) continue;

                imageView.setImageResource(uploadItem.uploadedIconRes);
                imageView.clearAnimation();
            }
        } else {
            // upload failed
            for (UploadItem uploadItem : uploadItems) {
                ImageView imageView = imageViewFor(uploadItem);
                if (imageView == null) continue;
                if (!_path.equals(uploadItem.fileName)) continue;

                imageView.setImageResource(uploadItem.errorIconRes);
                imageView.clearAnimation();
            }
        }
    }




    /**
     * Starts the repository upload of one cached file to its URL and reports the result back
     * through onDocumentUploaded for as long as this fragment's lifecycle is active.
     */
    private void uploadDocument(String uploadUrl, String path) {
        HORavKavSdk.getInstance()
                .getRepository()
                .uploadFile(uploadUrl, path, cacheDir)
                .observe(this, aBoolean -> onDocumentUploaded(path, aBoolean));
    }

    /**
     * Cuts a URL down to everything before the first ".jpg" plus ".jpg"; split takes a regular
     * expression, so the dot there matches any character. For "dir/identification.jpg?x=1" the
     * split gives "dir/identification" and "?x=1", so the result is "dir/identification.jpg". A
     * null input, an input without a match, or one ending in the match (trailing empty parts are
     * dropped, leaving one part) all give "".
     */
    private String trimToJpgPath(String input) {
        if (input == null) return "";

        String[] split = input.split(".jpg");
        if (split.length > 1) {
            return split[0] + ".jpg";
        }
        return "";
    }

    /**
     * Recomputes each slot's state and icon from disk: uploaded slots show their uploaded icon,
     * slots with a cached file are flagged uploading and get a spinning loader, and the rest show
     * the default icon. It ends by asking for upload links, which starts the actual uploads.
     */
    private void refreshImages() {
        Log.d(TAG, "checking images");
        // set rotations
        final RotateAnimation rotationAnim = new RotateAnimation(0, 358, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotationAnim.setDuration(60000);
        rotationAnim.setInterpolator(new LinearInterpolator());

        for(UploadItem uploadItem : uploadItems) {
            File file = new File(cacheDir + uploadItem.fileName);
            // The flag is recomputed from scratch on every pass, so a slot whose file was deleted
            // stops counting as pending.
            uploadItem.uploading = false;

            ImageView imageView = imageViewFor(uploadItem);
            if (imageView == null) return;

            @DrawableRes int res;

            if (uploadItem.uploaded) {
                res = uploadItem.uploadedIconRes;
            } else {
                if (file.exists()) {
                    imageView.setImageResource(R.drawable.upload_loading);
                    imageView.startAnimation(rotationAnim);
                    uploadItem.uploading = true;
                    continue;
                } else {
                    res = uploadItem.defaultIconRes;
                }
            }

            imageView.setImageResource(res);
        }
        requestUploadLinks();
    }

    /**
     * Shows a two-item single-choice dialog with item 0 preselected; imageOption is reset to 0
     * first so it agrees with that preselection when the user confirms without tapping an item.
     */
    private void showImageSourceDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        String[] items = {"מצלמה", "תמונה מזכרון"};
        imageOption = 0;
        builder.setSingleChoiceItems(items, 0, (dialog, which) -> setImageOption(dialog, which));
        builder.setNegativeButton(R.string.rk_cancel, (dialog, which) -> onNegativeClick(dialog, which));
        builder.setPositiveButton("בחר", (dialog, which) -> onImageOptionSelected(requestCode, dialog, which));
        builder.setOnCancelListener(dialog -> dismissDialog(dialog));
        builder.setTitle("בחירת תמונה");
        builder.show();
    }

    /**
     * The chosen index comes from imageOption, updated by setImageOption on each tap, not from the
     * positive button's which argument.
     */
    private void onImageOptionSelected(int requestCode, DialogInterface dialog, int which) {
        Log.d(TAG, "image option selected: " + imageOption);

        if(imageOption == 1) {
           pickImageFromGallery(requestCode);
        } else if (imageOption == 0) {
            startCameraCapture(requestCode);
        }
    }

    private static void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void setImageOption(DialogInterface dialog, int which) {
        this.imageOption = which;
    }

    /**
     * Opens the system picker for any image type; the result comes back to onActivityResult under
     * the slot's request code.
     */
    private void pickImageFromGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Does nothing on a device without a camera. Without the permission it remembers the request
     * code and asks for it with code 123, and onRequestPermissionsResult calls back here once it
     * is granted. With the permission it opens the camera screen in place of this one, passing the
     * slot's file name, a title for the slot and the card's cache directory.
     */
    private void startCameraCapture(int requestCode) {
        FragmentActivity activity = getActivity();
        PackageManager packMan = activity.getPackageManager();
        String camPerm = Manifest.permission.CAMERA;
        if (packMan.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int permission = ContextCompat.checkSelfPermission(getContext(), camPerm);
            Log.d(TAG, "got permission: " + permission);
            if(permission != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "request camera permission");
                this.requestType = requestCode;
                requestPermissions(new String[]{ camPerm }, 123);
                return;
            }

            // Throws if no slot has this request code, as with the Rav-Kav code in the alternate
            // flow.
            UploadItem uploadItem = findUploadItem(requestCode);

            String title = "";
            switch (requestCode) {
                case READ_REQUEST_CODE: title = getString(R.string.rk_id_doc_title); break;
                case READ_REQUEST_CODE + 1: title = getString(R.string.rk_academic_doc_title); break;
                case READ_REQUEST_CODE + 2: title = getString(R.string.rk_student_card_title); break;
                case READ_REQUEST_CODE + 3: title = getString(R.string.rk_ravkav_card_title); break;
            }

            String dstDir = HORavKavSdk.getInstance().getRepository().getCardCacheDir(ravKavCard.cardNumber) ;
            if (getFragmentManager() == null) {
                Log.w(TAG, "startCameraFragment getFragmentManager() == null");
                return;
            }
            // Added to the back stack so returning from the camera recreates this view, whose
            // onActivityCreated then calls refreshImages to pick up the new file.
            getFragmentManager().beginTransaction().replace(R.id.main_content_fragment,
                    NativeCameraFragment.newInstance(uploadItem.fileName, title, dstDir))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Loads the profile cached under getCacheKey and fills the form from it. Both success and
     * error end in refreshImages so slot icons and uploads proceed either way; a cancel leaves the
     * icons unrefreshed.
     */
    private void loadStudentProfile(DialogInterface dialog, int which) {
        CacheManager.getInstance(getContext(), new Gson()).loadAsync(getCacheKey(), true, AcademicProfile.class, new CacheManager.Callback<AcademicProfile>() {
            @Override public void onSuccess(AcademicProfile data) {
                if (views == null) return;

                views.firstNameField.setText(data.firstName);
                views.lastNameField.setText(data.lastName);
                views.birthDateField.setText(data.birthDate);
                views.idNumberField.setText(data.idNumber);
                // Taken from the cached profile even when null, so a cached profile without an
                // academy clears the current one while the field text is kept.
                academy = data.academy;
                if (data.academy != null) {
                    views.academyField.setText(data.academy.name);
                }
                refreshImages();
            }

            @Override public void onError(Throwable e) {
                refreshImages();
            }

            @Override
            public void onCanceled() {

            }
        });
    }

    /**
     * Clears the field's error and, on gaining focus, forces the soft keyboard up.
     */
    private void onIdNumberFocusChange(View v, boolean hasFocus) {
        if (views == null) return;

        views.idNumberLayout.setErrorEnabled(false);

        if(hasFocus) {
            Log.d(TAG, "id number focused");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInputFromInputMethod(v.getWindowToken(), InputMethodManager.SHOW_FORCED);
        }
    }

    private void onStudentCardClick(View view) {
        showImageSourceDialog(READ_REQUEST_CODE + 2);
    }

    private void onIdentificationClick(View view) {
        showImageSourceDialog(READ_REQUEST_CODE);
    }

    private void onRavKavClick(View view) {
        showImageSourceDialog(READ_REQUEST_CODE + 3);
    }

    /**
     * Removes every slot's cached file; used when the user declines to reuse earlier data, so
     * refreshImages then shows all slots empty.
     */
    private void deleteLocalImages() {
        for (UploadItem uploadItem : uploadItems) {
            File file = new File(cacheDir + uploadItem.fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Only logs; focus changes, not clicks, open the academy selection.
     */
    private static void onAcademyClick(View v) {
        Log.d(TAG, "academy EditText clicked");
    }

    private void onSubmitClick(View v) {
        validateAndConfirm();
    }

    /**
     * Focusing the birth date opens a date picker seeded with the current text and hides the
     * keyboard; focus is then cleared so the next tap can trigger it again, and the picked value
     * arrives in onDateSelected.
     */
    private void onBirthDateFocusChange(View v, boolean hasFocus) {
        if (views == null) return;

        views.birthDateLayout.setErrorEnabled(false);
        if (hasFocus) {
            BirthDatePickerFragment.newInstance(views.birthDateField.getText().toString()).show(getChildFragmentManager(), "datePicker");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        views.birthDateField.clearFocus();
    }

    /**
     * Opens the academy selection screen in place of this one instead of allowing typing; focus is
     * cleared first so returning does not reopen it straight away. The chosen academy comes back
     * through the view model observed in observeContracts.
     */
    private void onAcademyFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "academy EditText focus changed");
        if (views == null) return;

        if (hasFocus) {
            views.academyLayout.setErrorEnabled(false);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
            views.academyField.clearFocus();
            getFragmentManager().beginTransaction().replace(R.id.main_content_fragment,
                    AcademySelectionFragment.newInstance())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Runs every check without stopping early so all problems are flagged at once: each empty
     * field gets its error state and each slot not uploaded gets its error icon. Only when nothing
     * failed does it show the agreement dialog, whose positive button builds the profile, caches
     * it, passes it to the repository and opens the contracts store.
     */
    private void validateAndConfirm() {
        boolean valid = true;
        // validating first name
        if (views.firstNameField.getText().toString().equals("")) {
            views.firstNameLayout.setErrorEnabled(true);
            // A single space as the error text turns on the layout's error styling with no visible
            // message.
            views.firstNameLayout.setError(" ");
            valid = false;
        }

        // validating last name
        if (views.lastNameField.getText().toString().equals("")) {
            views.lastNameLayout.setErrorEnabled(true);
            views.lastNameLayout.setError(" ");
            valid = false;
        }

        // validating birth date
        if (views.birthDateField.getText().toString().equals("")) {
            views.birthDateLayout.setErrorEnabled(true);
            views.birthDateLayout.setError(" ");
            valid = false;
        }

        // validating id number
        if (views.idNumberField.getText().toString().equals("")) {
            views.idNumberLayout.setErrorEnabled(true);
            views.idNumberLayout.setError(" ");
            valid = false;
        }

        // validating academy
        if (views.academyField.getText().toString().equals("")) {
            views.academyLayout.setErrorEnabled(true);
            views.academyLayout.setError(" ");
            valid = false;
        }

        // issuing error icons for documents that were not uploaded
        for (UploadItem uploadItem : uploadItems) {
            if  (uploadItem.uploaded) continue;

            ImageView imageView = imageViewFor(uploadItem);
            // A slot with no button is skipped and does not fail validation.
            if (imageView == null) continue;

            imageView.setImageResource(uploadItem.errorIconRes);
            imageView.clearAnimation();
            valid = false;
        }

        if(!valid)  {
            // don't do anything if invalid
            return;
        }

        new android.app.AlertDialog.Builder(getActivity())
                .setMessage(R.string.rk_student_renewal_agreement)
                .setPositiveButton(R.string.rk_student_renewal_agreement_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "handleStudentProfileRequestSubmission:AlertDialog:OnPostiveButton");

                        // Formats the extended profile's date as a four-digit year followed by
                        // two-digit month and day, using the device's configured locale.
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", getResources().getConfiguration().locale);
                        final AcademicProfile profile = new AcademicProfile();
                        profile.firstName = views.firstNameField.getText().toString();
                        profile.lastName = views.lastNameField.getText().toString();
                        profile.birthDate = views.birthDateField.getText().toString();
                        profile.idNumber = views.idNumberField.getText().toString();
                        profile.academy = academy;

                        String imagePath = cacheDir + "identification"
                                + ".jpg";
                        String schoolPath = cacheDir + "identification"
                                + ".jpg";
                        if (profileDate != null) {
                            profile.profileIdToExtendId = profileDate.id;
                            profile.profileIdToExtendDate = df.format(profileDate.date);
                        }

                        // update upload documents
                        for (UploadItem uploadItem : uploadItems) {
                            switch (uploadItem.requestType) {
                                // Each document name is its upload URL trimmed after ".jpg" by
                                // trimToJpgPath; a slot without a URL gives "".
                                case READ_REQUEST_CODE: profile.idDocName = trimToJpgPath(uploadItem.uploadUrl); break;
                                case READ_REQUEST_CODE+1 : profile.academicDocName = trimToJpgPath(uploadItem.uploadUrl); break;
                                case READ_REQUEST_CODE+2: profile.studentDocName = trimToJpgPath(uploadItem.uploadUrl); break;
                                case READ_REQUEST_CODE+3: profile.ravKavDocName = trimToJpgPath(uploadItem.uploadUrl); break;
                            }
                        }

                        profile.academicSchoolYear = getArguments().getString("academicSchoolYear");

                        boolean isStudy = isAlternateType;

                        try {
                            // A failed cache write is only printed; the profile is still saved and
                            // the flow continues.
                            CacheManager.getInstance(getContext(), new Gson()).save(getCacheKey(), new Date(), profile);
                        } catch (IOException  e) {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "handleStudentProfileRequestSubmission:mCallback.onStudentDataReady");
                        StudentRenewalFragment.this.saveStudentData(profile);
                        openContractsSearch();
                    }
                }).show();
        Log.i(TAG, "handleStudentProfileRequestSubmission:AlertDialog");
    }

    /**
     * True when any slot already has a cached file, which is what triggers the refill question.
     */
    private boolean hasPreviousData() {
        for(UploadItem uploadItem : uploadItems) {
            File file = new File(cacheDir + uploadItem.fileName);
            if(file.exists()) {
                Log.i(TAG ,"hasPerviousData:true");
                return true;
            }
        }
        Log.i(TAG ,"hasPerviousData:false");
        return false;
    }

    /**
     * Wires every field and document button; must run after views is built in onCreateView.
     */
    private void setupListeners() {
        // form text click listeners
        views.academyField.setOnClickListener(view -> onAcademyClick(view));
        views.submitButton.setOnClickListener(view -> onSubmitClick(view));

        // form text focus listeners
        views.firstNameField.setOnFocusChangeListener((view, hasFocus) -> onFirstNameFocusChange(view, hasFocus));
        views.lastNameField.setOnFocusChangeListener((view, hasFocus) -> onLastNameFocusChange(view, hasFocus));
        views.birthDateField.setOnFocusChangeListener((view, hasFocus) -> onBirthDateFocusChange(view, hasFocus));
        views.idNumberField.setOnFocusChangeListener((view, hasFocus) -> onIdNumberFocusChange(view, hasFocus));
        views.academyField.setOnFocusChangeListener((view, hasFocus) -> onAcademyFocusChange(view, hasFocus));

        views.identificationButton.setOnClickListener(view -> onIdentificationClick(view));
        views.academicButton.setOnClickListener(view -> onAcademicButtonClick(view));
        views.studentCardButton.setOnClickListener(view -> onStudentCardClick(view));
        views.ravKavButton.setOnClickListener(view -> onRavKavClick(view));
    }


    /**
     * True while at least one slot has a cached file awaiting upload.
     */
    private boolean hasPendingUploads() {
        for(UploadItem uploadItem : uploadItems) {
            if(uploadItem.uploading) return true;
        }

        return false;
    }

    /**
     * Only slots that are uploading count, so empty slots without a URL never trigger a link
     * request.
     */
    private boolean hasMissingLinks() {
        for (UploadItem uploadItem : uploadItems) {
            if (uploadItem.uploading && uploadItem.uploadUrl == null) return true;
        }

        return false;
    }

    /**
     * Skipped when detached or after the state is saved, because commit() would throw at that
     * point.
     */
    private void openContractsSearch() {
        if (getFragmentManager() == null || isStateSaved()) return;

        getFragmentManager().beginTransaction().replace(R.id.main_content_fragment,
                ContractsStoreFragment.newInstance(ravKavCard, false))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("ContractsSearch")
                .commit();
    }

    /**
     * onCreateView runs again each time this fragment returns from the back stack, so old
     * observers are removed first to keep one observer feeding setSelectedAcademy.
     */
    private void observeContracts() {
        ContractsViewModel viewModel = ViewModelProviders.of(this).get(ContractsViewModel.class);
        viewModel.fetchSelectedAcademy().removeObservers(this);
        viewModel.fetchSelectedAcademy().observe(this, this::setSelectedAcademy);
    }
    /**
     * With nothing pending it stops; if any pending slot lacks a URL it fetches all links for the
     * card and school year and uploads from applyUploadLinks, otherwise it uploads straight away.
     */
    private void requestUploadLinks() {
        // requests the upload links from the server only if necessary
        if (!hasPendingUploads()) return;

        if (hasMissingLinks()) {
            final String schoolYear = getArguments().getString("academicSchoolYear");

            HORavKavSdk.getInstance()
                    .getRepository()
                    .fetchUploadLinks(ravKavCard.cardNumber, schoolYear)
                    .observe(this, uploadLinks -> applyUploadLinks(uploadLinks));
        } else {
            uploadPendingFiles();
        }
    }

    /**
     * Relies on every uploading slot already holding a URL, which requestUploadLinks ensures
     * before calling here.
     */
    private void uploadPendingFiles() {
        // if this is reached, we have all the links
        for (UploadItem uploadItem : uploadItems) {
            if (uploadItem.uploading) uploadDocument(uploadItem.uploadUrl, uploadItem.fileName);
        }
    }

    /**
     * Returns the slot for a request code and throws when there is none, so callers must only pass
     * codes of slots that exist.
     */
    @NonNull UploadItem findUploadItem(int requestCode) {
        for (UploadItem item : uploadItems) {
            if (item.requestType == requestCode) return item;
        }

        throw new RuntimeException("no object for requestType:" + requestCode);
    }

    /**
     * One cached profile per card. A card number of 42 gives "cacheStudentData42".
     */
    public String getCacheKey() {
        return "cacheStudentData" + ravKavCard.cardNumber;
    }

    // DateSelectedListener
    @Override
    public void onDateSelected(String text) {
        // Puts the picked text in the field and moves focus on to the id number.
        if (views == null) return;

        views.birthDateField.setText(text);
        views.idNumberField.requestFocus();
    }

    // Fragment
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // views is read directly, so this must follow onCreateView. The refill dialog appears only
        // on a fresh instance with cached files; otherwise slots are refreshed straight away, and
        // firstLaunch is cleared so later view recreations skip the question.
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "vHolder.mFirstName.getText().length()" + views.firstNameField.getText().length());
        if(hasPreviousData() && firstLaunch) {
            Log.i(TAG, "onActivityCreated:AlertDialog");
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.rk_student_renewal_ask_refill_title)
                    .setMessage(R.string.rk_student_renewal_ask_refill_message)
                    .setPositiveButton(R.string.rk_student_renewal_ask_refill_positive_button, (dialog, which) -> loadStudentProfile(dialog, which))
                    .setNegativeButton(R.string.rk_student_renewal_ask_refill_negative_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteLocalImages();
                            refreshImages();
                        }
                    }).show();

        } else {
            refreshImages();
        }
        firstLaunch = false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.d(TAG, "on activity result: requestCode " + requestCode + " resultCode " + resultCode);
        // Results that are not OK or not for one of the four document codes go to the superclass
        // untouched.
        if (resultCode != Activity.RESULT_OK
                || !(requestCode == READ_REQUEST_CODE || requestCode == READ_REQUEST_CODE + 1 || requestCode == READ_REQUEST_CODE + 2 || requestCode == READ_REQUEST_CODE + 3)) {
            super.onActivityResult(requestCode, resultCode, resultData);
            return;
        }

        Uri uri = resultData.getData();
        String dstDir = HORavKavSdk.getInstance().getRepository().getCardCacheDir(ravKavCard.cardNumber);

        // create path if necessary
        new File(dstDir).mkdirs();

        // append file names
        switch (requestCode) {
            // Each code gets the same file name as its slot, so refreshImages finds the copied
            // file and starts uploading it.
            case READ_REQUEST_CODE: dstDir += "identification.jpg"; break;
            case READ_REQUEST_CODE+1: dstDir += "academic_confirmation.jpg"; break;
            case READ_REQUEST_CODE+2: dstDir += "student_card.jpg"; break;
            case READ_REQUEST_CODE+3: dstDir += "ravkav.jpg"; break;
        }

        try {
            // A failed copy is only printed; refreshImages then sees whatever file exists, if any.
            copyUriToFile(new File(dstDir), uri, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "got gallery result: " + resultData.getData().toString() + " -> " + dstDir);

        refreshImages();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the arguments, decides the flow type, makes sure the cache directory exists and
        // builds or restores the slots; profileDate and ravKavCard must be present since both are
        // dereferenced here.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        Bundle args = getArguments();

        this.profileDate = args.getParcelable("RKCardContentFragment.PARCELABLE.CARD_PROFILE_ID_KEY");
        this.ravKavCard = args.getParcelable("hRavkavCard");

        // these profile ids take the renewal flow, without a Rav-Kav document
        this.isAlternateType = profileDate.id == 3
                || profileDate.id == 19;

        String dstDir = HORavKavSdk.getInstance()
                .getRepository()
                .getCardCacheDir(ravKavCard.cardNumber);

        // create directory if necessary
        new File(dstDir).mkdirs();
        cacheDir = dstDir;

        firstLaunch = savedInstanceState == null;

        // Restored slots keep their uploaded flags and URLs, so documents sent before the state
        // was saved are not sent again.
        if (savedInstanceState != null) {
            // restore state
            uploadItems = savedInstanceState.getParcelableArrayList("uploadObjects");
            requestType = savedInstanceState.getInt("requestType");
        } else {
            uploadItems = new ArrayList<>();
            uploadItems.add(new UploadItem(READ_REQUEST_CODE, "identification.jpg", R.drawable.btn_upload_id_on, R.drawable.btn_upload_id, R.drawable.btn_upload_id_error));
            uploadItems.add(new UploadItem(READ_REQUEST_CODE + 1, "academic_confirmation.jpg", R.drawable.btn_academydoc_on, R.drawable.btn_academydoc, R.drawable.btn_academydoc_error));
            uploadItems.add(new UploadItem(READ_REQUEST_CODE + 2, "student_card.jpg", R.drawable.btn_studentcard_on, R.drawable.btn_studentcard, R.drawable.btn_studentcard_error));
            if (!isAlternateType) {
                // The Rav-Kav slot reuses the student card icons.
                uploadItems.add(new UploadItem(READ_REQUEST_CODE + 3, "ravkav.jpg", R.drawable.btn_studentcard_on, R.drawable.btn_studentcard, R.drawable.btn_studentcard_error));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Each call builds a fresh view holder and re-registers listeners and the academy
        // observer.
        View view = inflater.inflate(R.layout.rk_student_renewal, container, false);
        views = new ViewHolder(view);
        views.explanationView.setText(R.string.rk_student_renewal_explanation);
        setupListeners();
        getActivity().setTitle(!isAlternateType ? R.string.rk_student_issue : R.string.rk_student_renewal);
        observeContracts();
        // The Rav-Kav button is shown only when the Rav-Kav slot exists, so its click cannot reach
        // findUploadItem with a missing code.
        if (!isAlternateType) {
            views.ravKavContainer.setVisibility(View.VISIBLE);
        } else {
            views.ravKavContainer.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the holder lets late callbacks see null and skip view work.
        views = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is re-checked directly rather than read from grantResults; only request
        // code 123 with the camera granted retries the capture with the remembered request code.
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if(requestCode == 123 && permission == PackageManager.PERMISSION_GRANTED) {
            startCameraCapture(requestType);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the slots with their upload state and the pending permission request code, the two
        // things onCreate restores.
        outState.putParcelableArrayList("uploadObjects", uploadItems);
        outState.putInt("requestType", requestType);
    }

    /**
     * Caches every view the fragment touches, looked up once from the inflated layout.
     */
    private static class ViewHolder {

        private final TextView explanationView;

        private final EditText firstNameField;
        private final EditText lastNameField;
        private final EditText birthDateField;
        private final EditText idNumberField;
        private final EditText academyField;

        private final FrameLayout submitButton;

        private final TextInputLayout firstNameLayout;
        private final TextInputLayout lastNameLayout;
        private final TextInputLayout birthDateLayout;
        private final TextInputLayout idNumberLayout;
        private final TextInputLayout academyLayout;

        private final ImageView identificationButton;
        private final ImageView academicButton;
        private final ImageView studentCardButton;
        private final ImageView ravKavButton;

        private final View ravKavContainer;

        /**
         * Lookups by id in the inflated layout; any id absent from the layout leaves that field
         * null.
         */
        ViewHolder(View itemView) {
            explanationView = itemView.findViewById(R.id.student_renewal_explanation);

            firstNameField = itemView.findViewById(R.id.first_name);
            lastNameField = itemView.findViewById(R.id.last_name);
            birthDateField = itemView.findViewById(R.id.birth_date);
            idNumberField = itemView.findViewById(R.id.id_number);
            academyField = itemView.findViewById(R.id.academy);

            submitButton = itemView.findViewById(R.id.send_for_confirmation);

            firstNameLayout = itemView.findViewById(R.id.first_name_layout);
            lastNameLayout = itemView.findViewById(R.id.last_name_layout);
            birthDateLayout = itemView.findViewById(R.id.birth_date_layout);
            idNumberLayout = itemView.findViewById(R.id.id_number_layout);
            academyLayout = itemView.findViewById(R.id.academy_layout);

            identificationButton = itemView.findViewById(R.id.button_identification);
            academicButton = itemView.findViewById(R.id.button_academic_confirmation);
            studentCardButton = itemView.findViewById(R.id.button_student_card);
            LinearLayout dummyLayout = itemView.findViewById(R.id.dummy_layout);
            ravKavButton = itemView.findViewById(R.id.button_rav_kav_front);
            ravKavContainer = itemView.findViewById(R.id.button_rav_kav_front_container);
        }
    }
}
