/*
 * Stand-in for Smart Lock for Passwords (com.google.android.gms:play-services-auth, credentials).
 * The real store lives in Google Play services and the user's Google account, which are not here.
 * This stand-in keeps the saved sign-ins on the device: those a run or test gives it (the system
 * property "smartlock.credentials", a JSON array of {"id", "password", "name"}) and those the app
 * saves. With none saved a request fails; with several the user is asked to pick one.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String id;
    private final String password;
    private final String name;
    private final List<IdToken> idTokens;

    private Credential(String id, String password, String name, List<IdToken> idTokens) {
        this.id = id;
        this.password = password;
        this.name = name;
        this.idTokens = Collections.unmodifiableList(new ArrayList<>(idTokens));
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public List<IdToken> getIdTokens() {
        return idTokens;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeInt(idTokens.size());
        for (IdToken token : idTokens) {
            dest.writeString(token.getAccountType());
            dest.writeString(token.getIdToken());
        }
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            String id = source.readString();
            String password = source.readString();
            String name = source.readString();
            int count = source.readInt();
            List<IdToken> tokens = new ArrayList<>();
            for (int i = 0; i < count; i++) tokens.add(new IdToken(source.readString(), source.readString()));
            return new Credential(id, password, name, tokens);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static final class Builder {
        private final String id;
        private String password;
        private String name;
        private final List<IdToken> idTokens = new ArrayList<>();

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder addIdToken(IdToken idToken) {
            idTokens.add(idToken);
            return this;
        }

        public Credential build() {
            return new Credential(id, password, name, idTokens);
        }
    }
}
