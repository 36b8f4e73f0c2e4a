/*
 * Checks the login screen's input rules. A blank user name or a short password each set an error
 * on the matching TextInputLayout and open no dialog, while valid input opens a loading dialog and
 * clears the password error.
 */
package com.garnoren.pcmmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.garnoren.pcmmanager.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void signsInOnlyWithAUserNameAndALongEnoughPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = login.findViewById(R.id.username_edittext);
        EditText password = login.findViewById(R.id.password_edittext);

        password.setText("secret123");
        // A user name made only of spaces counts as missing, so its error shows even though the
        // password is valid.
        user.setText("  ");
        login.findViewById(R.id.login_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(login.getString(R.string.error_enter_username),
                ((TextInputLayout) login.findViewById(R.id.username_textinputlayout)).getError());

        user.setText("surveyor");
        // This nine-character password, with a space on each side, is longer than the
        // eight-character one accepted below, yet it gets the too-short error, so the spaces do
        // not count toward the length.
        password.setText(" abc1234 ");
        login.findViewById(R.id.login_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(login.getString(R.string.error_password_too_short),
                ((TextInputLayout) login.findViewById(R.id.password_textinputlayout)).getError());

        password.setText("abcd1234");
        login.findViewById(R.id.login_button).performClick();
        // No dialog has appeared before this point, so a showing dialog here comes from the first
        // accepted attempt.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertNull(((TextInputLayout) login.findViewById(R.id.password_textinputlayout)).getError());
    }
}
