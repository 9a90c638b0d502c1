// Stand-in for Google Play services (a sign-in service, not served by any registry): a result that
// is already there, handed to the callback at once.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
