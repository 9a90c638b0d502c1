/*
 * Base of the SDK account windows. The constructor registers the window under
 * AccountManager.WINDOW_GROUP with the id that the subclass passes, dims the whole view, and
 * centres one vertical white panel. Subclasses then stack text, fields and buttons onto that panel
 * through the add methods. Views appear top to bottom in the order those methods are called.
 */
package com.obterex.sdk.account.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.sdk.account.dwcn.AccountManager;

/**
 * An account window: a white panel of views, centred over the dimmed game. Views that a host
 * looks up carry a tag.
 */
abstract class AccountWindow extends KGViewGroup {

    private final LinearLayout mPanel;

    AccountWindow(String id) {
        super(KGTools.getActivity());
        // The id is the subclass's VID, its class name, so each kind of account window has its own
        // id within the group.
        setWindowGroupAndId(AccountManager.WINDOW_GROUP, id);
        // The ARGB value 0x99000000 is black at alpha 0x99, 153 of 255 or about 60% opacity, which
        // dims what lies behind.
        setBackgroundColor(0x99000000);

        // Converts 16 dp to pixels, truncated by the cast; at density 2.0 this gives 32 px of
        // padding on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        mPanel = new LinearLayout(getContext());
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(Color.WHITE);
        mPanel.setPadding(pad, pad, pad, pad);
        mPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        // With wrap-content size and CENTER_IN_PARENT, the panel is only as large as its content
        // and sits in the middle of the window.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mPanel, lp);
    }

    /**
     * Appends a dark grey label below the views added so far. It returns the label so the caller
     * can set its text later, as UserCenterView does on attach.
     */
    TextView addText(String text, String tag) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.DKGRAY);
        view.setTag(tag);
        mPanel.addView(view);
        return view;
    }

    /**
     * Appends a full-width field. inputType is a set of InputType flags; for example,
     * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD masks the typed text. The field is returned
     * so a click handler can read it.
     */
    EditText addField(String hint, String tag, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setTextColor(Color.BLACK);
        field.setInputType(inputType);
        field.setTag(tag);
        mPanel.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Appends a full-width button. No reference is returned, so the listener is the caller's only
     * hook and the tag the only way to find the button.
     */
    void addButton(String text, String tag, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        mPanel.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
