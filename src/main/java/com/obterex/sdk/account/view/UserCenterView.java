package com.obterex.sdk.account.view;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.dwcn.AccountManager;
import com.obterex.sdk.social.ObterexSocial;

import java.util.HashMap;
import java.util.Map;

/**
 * The user center window: shows the session's account and binds an email or a social account.
 * Its closing, by any means, reaches the delegate's onCloseUserCenter once.
 */
public final class UserCenterView extends KGViewGroup {

    public static final String VID = UserCenterView.class.getName();

    private final TextView mInfo;
    private final EditText mEmail;
    private final EditText mPassword;

    public UserCenterView() {
        super(KGTools.getActivity());
        setWindowGroupAndId(AccountManager.WINDOW_GROUP, VID);
        setBackgroundColor(0x99000000);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);

        mInfo = new TextView(getContext());
        mInfo.setTextColor(Color.DKGRAY);
        mInfo.setTag("account_info");
        panel.addView(mInfo);
        refreshInfo();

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

        addButton(panel, "Bind email", "bind_email", this::clickBindEmail);
        for (String p : ObterexSocial.getInstance().getPlatforms()) {
            addButton(panel, "Bind " + p, "bind_" + p,
                    v -> ObterexAccount.getInstance().bind(ObterexAccountType.fromString(p), null));
        }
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

    private void refreshInfo() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        ObterexAccountType type = session.getAccountType();
        String email = session.getEmail();
        String platform = session.getSnsPlatform();
        String snsId = session.getSnsId();
        mInfo.setText("fpid: " + session.getFpid()
                + "\ntype: " + (type == null ? "-" : type.name())
                + "\nemail: " + (TextUtils.isEmpty(email) ? "-" : email)
                + "\nplatform: " + (TextUtils.isEmpty(platform) ? "-" : platform) + " " + (snsId == null ? "" : snsId));
    }

    private void clickBindEmail(View v) {
        Map<String, String> params = new HashMap<>();
        params.put("email", String.valueOf(mEmail.getText()).trim());
        params.put("password", String.valueOf(mPassword.getText()));
        ObterexAccount.getInstance().bind(ObterexAccountType.Email, params);
    }

    @Override
    protected void onAttached() {
        refreshInfo();
    }

    @Override
    protected void onDetached() {
        ObterexAccount.getInstance().onCloseUserCenter();
    }
}
