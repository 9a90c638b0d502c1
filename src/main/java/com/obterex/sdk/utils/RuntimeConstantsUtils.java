/*
 * Holds the passport client endpoint in a static field: null until set, and the value last set
 * after that.
 */
package com.obterex.sdk.utils;

public final class RuntimeConstantsUtils {

    private static String passportClientEndpoint;

    /**
     * Set by ObterexSdk.install from the settings.
     */
    public static void setPassportClientEndpoint(String endpoint) {
        passportClientEndpoint = endpoint;
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }
}
