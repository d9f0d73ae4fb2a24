/*
 * Two static maps keyed by request code carry the callbacks and the Activity from
 * requestPermissions to the forwarded result; reusing a code replaces both, and nothing removes
 * them afterwards. A request with nothing missing reports granted at once and never prompts;
 * otherwise an optional rationale dialog comes before the system prompt. A forwarded result is
 * split into granted and denied names and reported through one of the three callbacks.
 */
package com.garsanix.user.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garsanix.user.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions on behalf of an Activity or a Fragment and reports the outcome to
 * the callbacks registered under the request code. Permission group names are widened to the
 * permissions they hold. A host forwards its onRequestPermissionsResult here to get the callbacks.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);

        void onPermissionsPermanentlyDeclined(int requestCode, List<String> perms);
    }

    private static final Map<Integer, PermissionCallbacks> callbacksByCode = new HashMap<>();
    private static final Map<Integer, Activity> activityByCode = new HashMap<>();

    public static void requestPermissions(final Object host, PermissionCallbacks callbacks, String rationale,
                                          final int requestCode, String... perms) {
        // A host that is not a Fragment must be an Activity, or the cast throws; a Fragment must
        // be attached for requireActivity to succeed.
        final Activity activity = host instanceof Fragment ? ((Fragment) host).requireActivity() : (Activity) host;
        // For example, the LOCATION group becomes ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION.
        final String[] wanted = expand(perms);
        // Stored first, since the result comes back later carrying only the code.
        callbacksByCode.put(requestCode, callbacks);
        activityByCode.put(requestCode, activity);

        // An empty perms list lands here too and is reported as granted with an empty list.
        if (missing(activity, wanted).isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, Arrays.asList(wanted));
            return;
        }
        // One permission that wants a rationale is enough to show the dialog.
        boolean showRationale = false;
        for (String perm : wanted) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (showRationale) {
            // Not cancelable, so OK, which goes on to the system prompt, is the only way out.
            new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ask(host, activity, wanted, requestCode);
                        }
                    })
                    .show();
        } else {
            ask(host, activity, wanted, requestCode);
        }
    }

    /**
     * Codes that were never registered here are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallbacks callbacks = callbacksByCode.get(requestCode);
        Activity activity = activityByCode.get(requestCode);
        if (callbacks == null || activity == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Bounded by both arrays, so mismatched lengths cannot index past either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        // An empty result, which the system gives when the prompt is interrupted, reaches
        // onPermissionsDenied with an empty list.
        if (permissions.length > 0 && denied.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
            return;
        }
        // One permanently declined permission sends the whole denied list to
        // onPermissionsPermanentlyDeclined instead of onPermissionsDenied.
        for (String perm : denied) {
            // Denied without a rationale to show: the user ticked "don't ask again"
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                callbacks.onPermissionsPermanentlyDeclined(requestCode, denied);
                return;
            }
        }
        callbacks.onPermissionsDenied(requestCode, denied);
    }

    /**
     * A Fragment host asks through the fragment, so the result arrives in that fragment's
     * onRequestPermissionsResult.
     */
    private static void ask(Object host, Activity activity, String[] perms, int requestCode) {
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /**
     * Keeps the input order; only whether the list is empty is used.
     */
    private static List<String> missing(Activity activity, String[] perms) {
        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing;
    }

    /**
     * Other names pass through unchanged and duplicates stay; for example, LOCATION plus
     * ACCESS_FINE_LOCATION lists fine location twice.
     */
    private static String[] expand(String... perms) {
        List<String> out = new ArrayList<>();
        for (String perm : perms) {
            if (Manifest.permission_group.LOCATION.equals(perm)) {
                out.add(Manifest.permission.ACCESS_FINE_LOCATION);
                out.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            } else if (Manifest.permission_group.STORAGE.equals(perm)) {
                out.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                out.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else if (Manifest.permission_group.CAMERA.equals(perm)) {
                out.add(Manifest.permission.CAMERA);
            } else {
                out.add(perm);
            }
        }
        return out.toArray(new String[0]);
    }
}
