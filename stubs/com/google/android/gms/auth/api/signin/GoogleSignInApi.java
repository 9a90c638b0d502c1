// Stand-in for Google Play services (a sign-in service, not served by any registry). The sign-in
// intent names the client id that asked; the host, as the sign-in activity, returns that intent
// with the account that signs in put in as EXTRA_ID, EXTRA_DISPLAY_NAME and EXTRA_EMAIL, and the
// result then gives that account with an id token made for the client id. Without EXTRA_ID nobody
// signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_EMAIL = "email";

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return new GoogleSignInResult(null);
        }
        String id = data.getStringExtra(EXTRA_ID);
        String clientId = data.getStringExtra(EXTRA_CLIENT_ID);
        String email = data.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? data.getStringExtra(EXTRA_EMAIL) : null;
        String claims = "{\"aud\":\"" + clientId + "\",\"sub\":\"" + id + "\"}";
        String idToken = clientId == null ? null
                : Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        return new GoogleSignInResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME), email, idToken, null));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(client.isConnected() ? 0 : 4));
    }
}
