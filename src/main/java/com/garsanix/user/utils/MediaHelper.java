/*
 * Launches a camera app to take a picture into a freshly created, timestamp-named file and hands
 * that file back to the caller. A helper wraps either an Activity or a Fragment, and whichever one
 * is set gets the startActivityForResult call, so the result comes back to that component under
 * the caller's request code. Both constructors create the image folder up front. getNewFile picks
 * the folder and extension for each Media type, and getUriFromfile exposes the file through the
 * FileProvider so the camera app can write to it.
 */
package com.garsanix.user.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.HashMap;

public class MediaHelper {
    private static final String TAG = "-MediaHelper-";
    public static final String IMAGE_FILE_EXT = ".jpg";
    public static final String VIDEO_FILE_EXT = ".mp4";
    /**
     * Images go under Garsanix/Images and videos under MediaHelper/VIDEO on external storage, so
     * the two kinds use separate top-level folders.
     */
    public static final String IMAGE_STORAGE_DIR = Environment.getExternalStorageDirectory() + File.separator + "Garsanix" + File.separator + "Images";
    public static final String VIDEO_STORAGE_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "MediaHelper" + File.separator + "VIDEO";
    private Fragment mFragment;
    private Activity mActivity;
    public int current_code_to_send = 100;
    private HashMap<Integer, MediaCallback> mediaHolderList;

    public static Uri getUriFromfile(File imageFile, Context context) {
        Uri imageUri = null;

        // From API 19 the file is exposed through the FileProvider authority, and a null file
        // gives a null URI; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (imageFile != null) {
                imageUri = FileProvider.getUriForFile(context, "com.garsanix.user.fileprovider", imageFile);
            }
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        return imageUri;
    }

    public MediaHelper(Activity activity) {
        mActivity = activity;
        mediaHolderList = new HashMap<>();
        File file = new File(IMAGE_STORAGE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public MediaHelper(Fragment fragment) {
        mFragment = fragment;
        mediaHolderList = new HashMap<>();
        File file = new File(IMAGE_STORAGE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public enum Media {IMAGE, VIDEO}

    private File getNewFile(Media m) {
        try {
            File folder = new File(m == Media.IMAGE ? IMAGE_STORAGE_DIR : VIDEO_STORAGE_DIR);
            if (!folder.exists()) {
                // mkdir creates only the last folder of the path; for images the constructors have
                // already created the full path with mkdirs.
                folder.mkdir();
            }

            // Names are "Garsanix" plus the current millisecond count plus the extension, so a
            // count of 123 gives Garsanix123.jpg; any exception, such as a failed createNewFile,
            // makes the method return null.
            File imagePath = new File(folder + File.separator + "Garsanix" + System.currentTimeMillis() + (m == Media.IMAGE ? IMAGE_FILE_EXT : VIDEO_FILE_EXT));

            if (imagePath.exists()) {
                imagePath.delete();
            }

            if (!imagePath.exists()) {
                imagePath.createNewFile();
            }
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public File camera(int request) {

        File file = getNewFile(Media.IMAGE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // The output URI is set only while external storage is mounted; otherwise EXTRA_OUTPUT
            // is null.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getUriFromfile(file, mActivity != null ? mActivity : mFragment.getActivity()) : null);
            intent.putExtra("return-data", true);
            if (mActivity != null) {
                mActivity.startActivityForResult(intent, request);
            } else
                mFragment.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "camera:cannot take picture ", e);
        }
        // The file is returned even when no camera app could be started, so in that case the
        // caller holds an empty file.
        return file;
    }

    public File captureCamera(int request) {

        File file = getNewFile(Media.IMAGE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // Fragment-based helpers have no activity of their own
            Context context = mActivity != null ? mActivity : mFragment.getActivity();
            final Uri uri = getUriFromfile(file, context);
            // The read and write grant flags let the camera app open the content URI to store the
            // picture.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromfile(file, context));
            // Grant flags cover URIs in the intent's data or ClipData rather than its extras, so
            // on API 21 and lower the URI is also put in ClipData.
            if (Build.VERSION.SDK_INT <= 21) {
                intent.setClipData(ClipData.newRawUri("", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            if (mActivity != null) {
                mActivity.startActivityForResult(intent, request);
            } else
                mFragment.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "camera:cannot take picture ", e);
        }
        return file;
    }
}
