/*
 * Reports whether a token refresh succeeded, along with the resulting token.
 */
package com.evrafen.biometridonsdk.interfaces;

public interface RefreshTokenCallback {
    void onTokenRefreshed(boolean result, String token);
}
