/*
 * Stand-in for Smart Lock for Passwords (com.google.android.gms:play-services-auth, credentials).
 * The real store lives in Google Play services and the user's Google account, which are not here.
 * This stand-in keeps the saved sign-ins on the device: those a run or test gives it (the system
 * property "smartlock.credentials", a JSON array of {"id", "password", "name"}) and those the app
 * saves. With none saved a request fails; with several the user is asked to pick one.
 */
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {
    private final CredentialPickerConfig hintPickerConfig;
    private final boolean emailAddressIdentifierSupported;

    private HintRequest(Builder builder) {
        hintPickerConfig = builder.hintPickerConfig;
        emailAddressIdentifierSupported = builder.emailAddressIdentifierSupported;
    }

    public CredentialPickerConfig getHintPickerConfig() {
        return hintPickerConfig;
    }

    public boolean isEmailAddressIdentifierSupported() {
        return emailAddressIdentifierSupported;
    }

    public static final class Builder {
        private CredentialPickerConfig hintPickerConfig = new CredentialPickerConfig.Builder().build();
        private boolean emailAddressIdentifierSupported;

        public Builder setHintPickerConfig(CredentialPickerConfig config) {
            hintPickerConfig = config;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            emailAddressIdentifierSupported = supported;
            return this;
        }

        public HintRequest build() {
            return new HintRequest(this);
        }
    }
}
