// Stand-in for Google Play services (a sign-in service, not served by any registry): only what the
// SDK calls.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
