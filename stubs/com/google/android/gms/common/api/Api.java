// Stand-in for Google Play services, which can't run here (it needs the Play services app): an API that a client is built with.
package com.google.android.gms.common.api;

public final class Api {
}
