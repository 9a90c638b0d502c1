/*
 * Builds one window from the LorlaBex accounts that ObterexAccount holds. Each account gets a
 * button that switches the role to that account and then closes the window. An empty list shows a
 * text instead, and a Close button always follows. The list is read once, in the constructor.
 */
package com.obterex.sdk.account.view;

import com.obterex.sdk.account.ObterexAccount;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account manager window: lists the stored LorlaBex accounts; tapping one switches to it.
 */
public final class AccountManagerView extends AccountWindow {

    public static final String VID = AccountManagerView.class.getName();

    public AccountManagerView() {
        super(VID);
        JSONArray accounts = ObterexAccount.getInstance().getLorlaBexAccounts();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            String uid = account.optString("uid");
            String name = account.optString("name");
            // The lambda captures this account's uid, name and JSON, so each button switches to
            // the account it was built for. For example, the name "Hero" with uid "7" gives the
            // label "Hero (7)" and the tag "account_7".
            addButton(name + " (" + uid + ")", "account_" + uid, v -> {
                ObterexAccount.getInstance().switchRole(uid, account.optString("token"), name, account.optString("level"));
                closeCurrentWindow();
            });
        }
        if (accounts.length() == 0) {
            addText("No LorlaBex accounts", "empty");
        }
        addButton("Close", "close", v -> closeCurrentWindow());
    }
}
