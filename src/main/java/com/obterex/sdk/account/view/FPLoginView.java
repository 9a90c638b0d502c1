package com.obterex.sdk.account.view;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.dwcn.AccountManager;

import org.json.JSONObject;

/**
 * The passport login window. A login's answer goes to the callback; the window stays open after an
 * error so that the user can retry. Closing it without a successful login reports
 * UserCanceledLogin.
 */
public final class FPLoginView extends KGViewGroup {

    public static final String VID = FPLoginView.class.getName();

    private final ObterexAccount.AuthCallback mCallback;
    private final EditText mEmail;
    private final EditText mPassword;
    private boolean mSucceeded;

    public FPLoginView(ObterexAccount.AuthCallback callback) {
        super(KGTools.getActivity());
        setWindowGroupAndId(AccountManager.WINDOW_GROUP, VID);
        setBackgroundColor(0x99000000);
        mCallback = callback;

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);

        mEmail = new EditText(getContext());
        mEmail.setHint("Email");
        mEmail.setTextColor(Color.BLACK);
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmail.setTag("email");
        panel.addView(mEmail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mPassword = new EditText(getContext());
        mPassword.setHint("Password");
        mPassword.setTextColor(Color.BLACK);
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setTag("password");
        panel.addView(mPassword, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addButton(panel, "Login", "login", this::clickLogin);
        addButton(panel, "Close", "close", v -> closeCurrentWindow());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(panel, lp);
    }

    private void addButton(LinearLayout panel, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        panel.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void clickLogin(View v) {
        String email = String.valueOf(mEmail.getText()).trim();
        String password = String.valueOf(mPassword.getText());
        ObterexAccount.getInstance().loginWithFP(email, password, new ObterexAccount.AuthCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                mSucceeded = true;
                if (mCallback != null) {
                    mCallback.onSuccess(resp);
                }
            }

            @Override
            public void onError(ObterexError error) {
                if (mCallback != null) {
                    mCallback.onError(error);
                }
            }
        });
    }

    @Override
    protected void onDetached() {
        if (!mSucceeded && mCallback != null) {
            mCallback.onError(ObterexError.UserCanceledLogin);
        }
    }
}
