package com.obterex.sdk.account.dwcn;

import com.lorlabex.tools.widget.KGViewGroup;

public enum AccountManager {
    INSTANCE;

    /**
     * The window group of the account windows.
     */
    public static final String WINDOW_GROUP = "obterex-account";

    /**
     * A finished login closes the account windows.
     */
    public void loginFinish() {
        KGViewGroup.closeGroup(WINDOW_GROUP);
    }
}
