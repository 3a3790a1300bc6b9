/*
 * Starts the system image capture activity when first created and waits for its result. It writes
 * the returned bitmap as a JPEG into the directory and file name from its arguments, then pops
 * itself off the back stack. Both onResume and onActivityResult read the arguments that
 * newInstance stores, so the fragment must be created through newInstance.
 */
package co.evmetec.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one document photo with the device's camera app, saves it as a JPEG named fileName in
 * dstDir, then leaves the screen.
 */
public class NativeCameraFragment extends Fragment {

    private static final String TAG = "NativeCameraFragment";
    private static final int CAPTURE_REQUEST_CODE = 7;

    public static NativeCameraFragment newInstance(String fileName, String title, String dstDir) {
        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        args.putString("title", title);
        args.putString("dstDir", dstDir);
        NativeCameraFragment fragment = new NativeCameraFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera starts only on a fresh creation; after a restore the pending request still
        // delivers its result, so the camera is not opened twice.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getArguments().getString("title"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE_REQUEST_CODE) return;
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            File file = new File(getArguments().getString("dstDir"), getArguments().getString("fileName"));
            File dir = file.getParentFile();
            // A failure to create the folder is only logged; opening the stream then fails and the
            // catch below logs it.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.w(TAG, "onActivityResult: cannot create " + dir);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality is 90 on the 0 to 100 scale.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                Log.w(TAG, "onActivityResult: saving " + file, e);
            }
        }
        // This runs for every result with this request code, including a cancel or missing data,
        // so the screen is left either way.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }
}
