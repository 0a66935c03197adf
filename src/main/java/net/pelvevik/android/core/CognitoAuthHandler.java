/*
 * Answers Cognito sign-in callbacks for a CloudClient: when the SDK asks for credentials, the
 * handler supplies the client's stored password, and on success it copies the session's ID token
 * into the client and marks the client ready. MFA requests, other challenges and failures are only
 * logged, and none of them sets the token or the ready flag.
 */
package net.pelvevik.android.core;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;

final class CognitoAuthHandler implements AuthenticationHandler {
    final CloudClient client;

    CognitoAuthHandler(CloudClient cloudClient) {
        this.client = cloudClient;
    }

    @Override
    public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
        // Stores the JWT string of the ID token, not the access token; the ready flag is set only
        // after the token has been assigned.
        client.sessionToken = cognitoUserSession.getIdToken().getJWTToken();
        client.sessionReady = true;
    }

    @Override
    public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation,
                                         String userId) {
        // Pairs the user id chosen by the SDK with the password kept on the client; the null third
        // argument passes no validation data. continueTask must follow setAuthenticationDetails so
        // the SDK resumes sign-in with these details.
        final AuthenticationDetails authenticationDetails =
                new AuthenticationDetails(userId, client.password, null);
        authenticationContinuation.setAuthenticationDetails(authenticationDetails);
        authenticationContinuation.continueTask();
    }

    @Override
    public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
        // Only logs a warning; the continuation is neither filled in nor continued.
        Log.w(BeaconBatteryLevel.decode(""),
                Beacon.decode(""));
    }

    @Override
    public void authenticationChallenge(ChallengeContinuation continuation) {
        Log.w(BeaconBatteryLevel.decode(""),
                Beacon.decode(""));
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e(BeaconBatteryLevel.decode(""),
                Beacon.decode(""), exception);
    }
}
