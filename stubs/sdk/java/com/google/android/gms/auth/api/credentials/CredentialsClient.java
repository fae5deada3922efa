/*
 * Stand-in for Smart Lock for Passwords (com.google.android.gms:play-services-auth, credentials).
 * The real store lives in Google Play services and the user's Google account, which are not here.
 * This stand-in keeps the saved sign-ins on the device: those a run or test gives it (the system
 * property "smartlock.credentials", a JSON array of {"id", "password", "name"}) and those the app
 * saves. With none saved a request fails; with several the user is asked to pick one.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CredentialsClient {
    public static final String PROPERTY_CREDENTIALS = "smartlock.credentials";

    private static final Map<String, Credential> saved = new LinkedHashMap<>();
    private static boolean propertyRead;

    private final Context context;

    CredentialsClient(Context context) {
        this.context = context;
    }

    private static synchronized Map<String, Credential> store() {
        if (!propertyRead) {
            propertyRead = true;
            String json = System.getProperty(PROPERTY_CREDENTIALS);
            if (json != null) {
                try {
                    JSONArray list = new JSONArray(json);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        Credential credential = new Credential.Builder(item.getString("id"))
                                .setPassword(item.optString("password", null))
                                .setName(item.optString("name", null))
                                .build();
                        saved.put(credential.getId(), credential);
                    }
                } catch (JSONException e) {
                    Log.w("SmartLock", "bad " + PROPERTY_CREDENTIALS, e);
                }
            }
        }
        return saved;
    }

    /** One saved sign-in is returned as is; with several the user picks (a resolution). */
    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        ArrayList<Credential> all;
        synchronized (CredentialsClient.class) {
            all = new ArrayList<>(store().values());
        }
        if (all.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no saved credential")));
        }
        if (all.size() == 1) {
            return Tasks.forResult(new CredentialRequestResponse(all.get(0)));
        }
        Intent picker = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
                .setPackage("com.google.android.gms")
                .putParcelableArrayListExtra("credentials", all);
        return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                "pick a credential", pendingIntent(picker))));
    }

    public Task<Void> save(Credential credential) {
        synchronized (CredentialsClient.class) {
            store().put(credential.getId(), credential);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete(Credential credential) {
        synchronized (CredentialsClient.class) {
            store().remove(credential.getId());
        }
        return Tasks.forResult(null);
    }

    /** The picker of the device's e-mail addresses; its result carries a Credential under EXTRA_KEY. */
    public PendingIntent getHintPickerIntent(HintRequest request) {
        Intent picker = new Intent("com.google.android.gms.auth.api.credentials.HINT_PICKER")
                .setPackage("com.google.android.gms")
                .putExtra("email_supported", request.isEmailAddressIdentifierSupported());
        return pendingIntent(picker);
    }

    private PendingIntent pendingIntent(Intent intent) {
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
