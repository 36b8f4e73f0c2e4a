// Stand-in for Ask: requests permissions through the platform request (via the activity's result
// registry, which calls ActivityCompat.requestPermissions and receives onRequestPermissionsResult), and
// for each permission calls the activity's method annotated @AskGranted or @AskDenied with its name.
// The rationales are shown first, in a dialog, for permissions the user has already refused once.
package com.vistrav.ask;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.vistrav.ask.annotations.AskDenied;
import com.vistrav.ask.annotations.AskGranted;

import java.lang.reflect.Method;
import java.util.Map;

public class Ask {

    private static int sRequestCount;

    private final ComponentActivity mActivity;
    private String[] mPermissions = new String[0];
    private String[] mRationales = new String[0];

    private Ask(ComponentActivity activity) {
        mActivity = activity;
    }

    public static Ask on(ComponentActivity activity) {
        return new Ask(activity);
    }

    public Ask forPermissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public Ask withRationales(String... rationales) {
        mRationales = rationales;
        return this;
    }

    public void go() {
        StringBuilder rationale = new StringBuilder();
        for (int i = 0; i < mPermissions.length && i < mRationales.length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[i])) {
                rationale.append(mRationales[i]).append('\n');
            }
        }
        if (rationale.length() == 0) {
            request();
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setMessage(rationale.toString().trim())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request();
                    }
                })
                .show();
    }

    private void request() {
        // Registered here rather than in onCreate, so the callback unregisters itself when answered.
        final Answer answer = new Answer();
        answer.launcher = mActivity.getActivityResultRegistry().register("ask_" + (sRequestCount++),
                new ActivityResultContracts.RequestMultiplePermissions(), answer);
        answer.launcher.launch(mPermissions);
    }

    private class Answer implements ActivityResultCallback<Map<String, Boolean>> {

        ActivityResultLauncher<String[]> launcher;

        @Override
        public void onActivityResult(Map<String, Boolean> results) {
            launcher.unregister();
            for (Map.Entry<String, Boolean> result : results.entrySet()) {
                callAnnotated(result.getKey(), Boolean.TRUE.equals(result.getValue()));
            }
        }
    }

    /** Calls each public method of the activity annotated for this permission and outcome. */
    private void callAnnotated(String permission, boolean granted) {
        for (Method method : mActivity.getClass().getMethods()) {
            AskGranted grantedMark = method.getAnnotation(AskGranted.class);
            AskDenied deniedMark = method.getAnnotation(AskDenied.class);
            boolean matches = granted
                    ? grantedMark != null && grantedMark.value().equals(permission)
                    : deniedMark != null && deniedMark.value().equals(permission);
            if (matches) {
                try {
                    method.invoke(mActivity);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
