package com.obterex.sdk.account;

public final class ObterexLoginHelp {

    private static final ObterexLoginHelp INSTANCE = new ObterexLoginHelp();
    private boolean useOldLorlaBex;

    public static ObterexLoginHelp getInstance() {
        return INSTANCE;
    }

    /**
     * From the settings' "use_old_lorlabex": the old LorlaBex flow also tracks role events.
     */
    public void setUseOldLorlaBex(boolean useOldLorlaBex) {
        this.useOldLorlaBex = useOldLorlaBex;
    }

    boolean useOldLorlaBex() {
        return useOldLorlaBex;
    }
}
