package com.obterex.sdk.account.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.dwcn.AccountManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account manager window: lists the stored LorlaBex accounts; tapping one switches to it.
 */
public final class AccountManagerView extends KGViewGroup {

    public static final String VID = AccountManagerView.class.getName();

    public AccountManagerView() {
        super(KGTools.getActivity());
        setWindowGroupAndId(AccountManager.WINDOW_GROUP, VID);
        setBackgroundColor(0x99000000);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(pad, pad, pad, pad);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);

        JSONArray accounts = ObterexAccount.getInstance().getLorlaBexAccounts();
        int count = 0;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account == null) {
                continue;
            }
            String uid = account.optString("uid");
            String token = account.optString("token");
            String name = account.optString("name");
            String level = account.optString("level");
            addButton(panel, name + " (" + uid + ")", "account_" + uid, v -> {
                ObterexAccount.getInstance().switchRole(uid, token, name, level);
                closeCurrentWindow();
            });
            count++;
        }
        if (count == 0) {
            TextView empty = new TextView(getContext());
            empty.setText("No LorlaBex accounts");
            empty.setTextColor(Color.DKGRAY);
            empty.setTag("empty");
            panel.addView(empty);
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
}
