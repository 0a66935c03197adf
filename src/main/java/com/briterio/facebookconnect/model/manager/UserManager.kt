/*
 * Wraps the Facebook SDK's current access token for the app. token is rebuilt on every read, so it
 * always reflects the SDK's state. refreshTokenObservable turns the SDK's asynchronous refresh
 * into an Observable that either emits once and completes or fails. The login subscription listens
 * through LocalBroadcastManager for the SDK's token-changed action.
 */
package com.briterio.facebookconnect.model.manager

import android.content.BroadcastReceiver
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.briterio.base.model.provider.DataProvider
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.FacebookException
import rx.Observable

/**
 * The user's Facebook login: the access token the Facebook SDK keeps (it stores it across starts), its refresh, and
 * the login broadcast (the SDK's token-changed broadcast).
 */
class UserManager : DataProvider() {

    /** The current access token. */
    class Token(val accessToken: AccessToken?) {
        /**
         * A null or expired token gives false.
         */
        fun exists(): Boolean = accessToken != null && !accessToken.isExpired
    }

    /**
     * A new Token on every read, so it is never stale.
     */
    val token: Token
        get() = Token(AccessToken.getCurrentAccessToken())

    /** Refreshes the current token at Facebook when subscribed; emits the new token. */
    fun refreshTokenObservable(): Observable<AccessToken> = Observable.create { subscriber ->
        AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
            override fun OnTokenRefreshed(accessToken: AccessToken?) {
                // A null token from the SDK is emitted as it is.
                subscriber.onNext(accessToken)
                subscriber.onCompleted()
            }

            override fun OnTokenRefreshFailed(exception: FacebookException?) {
                // A null exception is replaced, so subscribers always receive a Throwable.
                subscriber.onError(exception ?: FacebookException("token refresh failed"))
            }
        })
    }

    fun subscribeOnLogin(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, LOGIN_FILTER)
    }

    fun unsubscribeOnLogin(receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    companion object {
        val LOGIN_FILTER = IntentFilter(AccessTokenManager.ACTION_CURRENT_ACCESS_TOKEN_CHANGED)
    }
}
