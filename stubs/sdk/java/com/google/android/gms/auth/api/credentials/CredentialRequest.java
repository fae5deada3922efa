/*
 * Stand-in for Smart Lock for Passwords (com.google.android.gms:play-services-auth, credentials).
 * The real store lives in Google Play services and the user's Google account, which are not here.
 * This stand-in keeps the saved sign-ins on the device: those a run or test gives it (the system
 * property "smartlock.credentials", a JSON array of {"id", "password", "name"}) and those the app
 * saves. With none saved a request fails; with several the user is asked to pick one.
 */
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;

    private CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean supported) {
            passwordLoginSupported = supported;
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }
}
