// Stand-in for Play services' Api (Play services can't run here): the token a GoogleApiClient is
// built with (Wearable.API).
package com.google.android.gms.common.api;

public final class Api {
}
