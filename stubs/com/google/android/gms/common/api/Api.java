// Stand-in for Google Play services (a sign-in service, not served by any registry): only what the
// SDK calls. An API that a client adds, with options of type O.
package com.google.android.gms.common.api;

public final class Api<O> {
}
