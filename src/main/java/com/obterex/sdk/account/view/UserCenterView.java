/*
 * Shows the current session's fpid, account type, email and social platform, and binds accounts
 * through ObterexAccount.bind. The email bind takes the typed email and password. Each social
 * platform that ObterexSocial holds a helper for gets its own bind button. The info text is filled
 * in onAttached each time the window is attached, not in the constructor.
 */
package com.obterex.sdk.account.view;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.social.ObterexSocial;

import java.util.HashMap;
import java.util.Map;

/**
 * The user center window: shows the session's account and binds an email or a social account.
 * Its closing, by any means, reaches the delegate's onCloseUserCenter.
 */
public final class UserCenterView extends AccountWindow {

    public static final String VID = UserCenterView.class.getName();

    /**
     * Empty when built; onAttached fills it from the session.
     */
    private final TextView mInfo;
    private final EditText mEmail;
    private final EditText mPassword;

    public UserCenterView() {
        super(VID);
        mInfo = addText("", "account_info");
        mEmail = addField("Email", "email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPassword = addField("Password", "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton("Bind email", "bind_email", this::clickBindEmail);
        // The platforms come from a LinkedHashMap, so the buttons follow the order in which
        // helpers were initialised. With no social helper, only the email bind is left.
        for (String p : ObterexSocial.getInstance().getPlatforms()) {
            // The platform code, for example "gp", gives the tag "bind_gp" and is turned into an
            // account type. This bind passes null params.
            addButton("Bind " + p, "bind_" + p,
                    v -> ObterexAccount.getInstance().bind(ObterexAccountType.fromString(p), null));
        }
        addButton("Close", "close", v -> closeCurrentWindow());
    }

    /**
     * Builds the bind params from the two fields: "email" trimmed and "password" as typed. No
     * check for empty values is made here.
     */
    private void clickBindEmail(View v) {
        Map<String, String> params = new HashMap<>();
        params.put("email", String.valueOf(mEmail.getText()).trim());
        params.put("password", String.valueOf(mPassword.getText()));
        ObterexAccount.getInstance().bind(ObterexAccountType.Email, params);
    }

    @Override
    protected void onAttached() {
        ObterexSession session = ObterexAccount.getInstance().getSession();
        ObterexAccountType type = session.getAccountType();
        String email = session.getEmail();
        String platform = session.getSnsPlatform();
        String snsId = session.getSnsId();
        // Missing values print as "-": a null type, an empty email or an empty platform. A null
        // snsId adds nothing, giving for example "platform: gp 123" or "platform: - ".
        mInfo.setText("fpid: " + session.getFpid()
                + "\ntype: " + (type == null ? "-" : type.name())
                + "\nemail: " + (TextUtils.isEmpty(email) ? "-" : email)
                + "\nplatform: " + (TextUtils.isEmpty(platform) ? "-" : platform) + " " + (snsId == null ? "" : snsId));
    }

    @Override
    protected void onDetached() {
        // Runs on every detach; unlike the login window, no flag decides whether to report.
        ObterexAccount.getInstance().onCloseUserCenter();
    }
}
