/*
 * Shows a login form whose username and password fields are checked while the user types and again
 * when the login button is pressed. Each field has its own FieldTextWatcher that calls
 * validateField after every edit. validateField picks its rule from the view's id, shows or clears
 * the error on the matching TextInputLayout, and moves focus to a failing field. A click shows the
 * non-cancelable progress dialog only when both fields pass. A "forcedOut" extra on the starting
 * intent reveals a notice view.
 */
package com.garnoren.pcmmanager.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.garnoren.pcmmanager.R;

public class LoginActivity extends AppCompatActivity {

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;

    private TextInputLayout mUsernameInputLayout;
    private TextInputLayout mPasswordInputLayout;

    private Button mLoginBtn;

    private MaterialDialog mLoadingDialog;

    /**
     * Compared with the trimmed password length, so "1234567" fails and "12345678" passes; leading
     * and trailing spaces are not counted.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mUsernameEditText = findViewById(R.id.username_edittext);
        mPasswordEditText = findViewById(R.id.password_edittext);

        mLoginBtn = findViewById(R.id.login_button);

        mUsernameInputLayout = findViewById(R.id.username_textinputlayout);
        mPasswordInputLayout = findViewById(R.id.password_textinputlayout);

        // Each watcher holds only its own field, so an edit revalidates just that field and its
        // error appears or clears as the user types.
        mUsernameEditText.addTextChangedListener(new FieldTextWatcher(mUsernameEditText));
        mPasswordEditText.addTextChangedListener(new FieldTextWatcher(mPasswordEditText));

        // Built once and reused on every valid click. progress(true, 0) makes an indeterminate
        // spinner, and cancelable(false) stops back presses or outside taps from closing it.
        mLoadingDialog = new MaterialDialog.Builder(this)
                .title(R.string.title_loading)
                .content(R.string.dialog_login_desc)
                .progress(true, 0)
                .cancelable(false)
                .build();

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             if(validateFields()) {
                 mLoadingDialog.show();
             }
            }
        });

        TextView kickedOutTextView = findViewById(R.id.kicked_out_text_view);
        // Only the presence of the extra is tested, not its value.
        if(getIntent().hasExtra("forcedOut")) {
            kickedOutTextView.setVisibility(View.VISIBLE);
        } else {
            kickedOutTextView.setVisibility(View.GONE);
        }

    }

    // Validates both fields
    private boolean validateFields() {
        // The password is checked first and && short-circuits, so when the password fails, this
        // call leaves the username error as it was and focus stays on the password field.
        return (validateField(mPasswordEditText) && validateField(mUsernameEditText));
    }

    // Validates the username and password, and displays the message in the
    // TextInputLayout
    private boolean validateField(View view) {

        // The cast requires a TextView such as the two EditTexts. Trimming means a username of
        // only spaces counts as empty.
        String fieldValue = ((TextView)view).getText().toString().trim();

        // A view with any other id matches no case and falls through to return true.
        switch (view.getId()) {
            case(R.id.username_edittext):
                if (fieldValue.length() == 0) {
                    mUsernameInputLayout.setErrorEnabled(true);
                    mUsernameInputLayout.setError(getString(R.string.error_enter_username));
                    requestFocus(view);
                    return false;
                } else {
                    mUsernameInputLayout.setErrorEnabled(false);
                }
                break;
            case(R.id.password_edittext):
                if (fieldValue.length() < MINIMUM_PASSWORD_LENGTH) {
                    mPasswordInputLayout.setErrorEnabled(true);
                    mPasswordInputLayout.setError(getString(R.string.error_password_too_short));
                    requestFocus(view);
                    return false;
                } else {
                    mPasswordInputLayout.setErrorEnabled(false);
                }
                break;
        }
        return true;
    }

    /**
     * The window's soft input mode is changed only when the view actually takes focus, which keeps
     * the keyboard shown for the failing field.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Typed on View so one class serves both fields; only afterTextChanged does any work.
     */
    private class FieldTextWatcher implements TextWatcher {

        private View mView;

        private FieldTextWatcher(View view) { mView = view; }

        @Override
        public void afterTextChanged(Editable s) {
            validateField(mView);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //do nothing
        }
    }
}
