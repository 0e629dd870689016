// Stand-in for PictureSelector (com.wildma.pictureselector, not served by any registry): starts
// PictureSelectActivity for result from the caller, which gets RESULT_OK with the PictureBean extra PICTURE_RESULT.
package com.wildma.pictureselector;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class PictureSelector {
    public static final String PICTURE_RESULT = "picture_result";

    private final Activity mActivity;
    private final Fragment mFragment;
    private final int mRequestCode;

    private PictureSelector(Activity activity, Fragment fragment, int requestCode) {
        mActivity = activity;
        mFragment = fragment;
        mRequestCode = requestCode;
    }

    public static PictureSelector create(Activity activity, int requestCode) {
        return new PictureSelector(activity, null, requestCode);
    }

    public static PictureSelector create(Fragment fragment, int requestCode) {
        return new PictureSelector(null, fragment, requestCode);
    }

    /** {@code cropped} is ignored here: the picture is returned uncropped. */
    public void selectPicture(boolean cropped) {
        if (mFragment != null) {
            mFragment.startActivityForResult(new Intent(mFragment.getActivity(), PictureSelectActivity.class), mRequestCode);
        } else {
            mActivity.startActivityForResult(new Intent(mActivity, PictureSelectActivity.class), mRequestCode);
        }
    }
}
