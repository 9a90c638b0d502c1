// Stand-in for Google Play services (a sign-in service, not served by any registry): only what the
// SDK calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
