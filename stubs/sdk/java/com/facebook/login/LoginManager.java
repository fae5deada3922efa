/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login). Logging in needs the Facebook
 * app or Facebook's servers, which are not here. This stand-in logs in the account that a run or
 * test gives it (system properties "facebook.login.token" and, optionally, "facebook.login.userid")
 * when the login screen returns, and reports a cancelled login otherwise.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class LoginManager {
    public static final String PROPERTY_TOKEN = "facebook.login.token";
    public static final String PROPERTY_USER_ID = "facebook.login.userid";
    /** The request code of the login screen (the SDK's own). */
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private List<String> permissions = new ArrayList<>();
    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callback = null;
    }

    /** Opens the login screen; its result comes back through the CallbackManager. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
        Intent intent = new Intent("com.facebook.LOGIN").setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        currentToken = null;
    }

    public AccessToken getCurrentAccessToken() {
        return currentToken;
    }

    /** The login screen's result, handed over by the CallbackManager. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return false;
        FacebookCallback<LoginResult> current = callback;
        String token = System.getProperty(PROPERTY_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
            if (current != null) current.onCancel();
            return true;
        }
        currentToken = new AccessToken(token, System.getProperty(PROPERTY_USER_ID, "0"));
        if (current != null) current.onSuccess(new LoginResult(currentToken, new LinkedHashSet<>(permissions)));
        return true;
    }
}
