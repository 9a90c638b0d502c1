/*
 * The Login button passes the trimmed email and the raw password to ObterexAccount.loginWithFP. An
 * inner callback relays the answer to the caller's callback and records success in mSucceeded.
 * When the window is detached, onDetached reads that flag to decide whether to report a cancel.
 */
package com.obterex.sdk.account.view;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;

import org.json.JSONObject;

/**
 * The passport login window. A login's answer goes to the callback; the window stays open after an
 * error so that the user can retry. Closing it without a successful login reports
 * UserCanceledLogin.
 */
public final class FPLoginView extends AccountWindow {

    public static final String VID = FPLoginView.class.getName();

    private final ObterexAccount.AuthCallback mCallback;
    private final EditText mEmail;
    private final EditText mPassword;
    /**
     * Only a successful login sets this flag. A login error followed by Close therefore still
     * reports UserCanceledLogin after the error.
     */
    private boolean mSucceeded;

    public FPLoginView(ObterexAccount.AuthCallback callback) {
        super(VID);
        mCallback = callback;
        mEmail = addField("Email", "email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPassword = addField("Password", "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton("Login", "login", this::clickLogin);
        addButton("Close", "close", v -> closeCurrentWindow());
    }

    private void clickLogin(View v) {
        String email = String.valueOf(mEmail.getText()).trim();
        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        String password = String.valueOf(mPassword.getText());
        ObterexAccount.getInstance().loginWithFP(email, password, new ObterexAccount.AuthCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                // The flag is set before the caller's callback runs. If that callback closes the
                // window, onDetached already sees the success and sends no cancel.
                mSucceeded = true;
                mCallback.onSuccess(resp);
            }

            @Override
            public void onError(ObterexError error) {
                // An error does not close the window. Each Login tap starts a new request, and
                // each failed try reaches the callback.
                mCallback.onError(error);
            }
        });
    }

    @Override
    protected void onDetached() {
        if (!mSucceeded) {
            mCallback.onError(ObterexError.UserCanceledLogin);
        }
    }
}
