/*
 * Keeps an SNS platform endpoint for this device's push token and subscribes that endpoint to
 * topics, building on IAmazonSnsManager. The endpoint ARN stored under "Platform.ARN" is the
 * shared state: subscribe creates and stores it on first use, later subscribes reuse it,
 * deletePlatformEndpoint clears it, and refreshTokenInternal does nothing until it exists. When
 * the ARN does exist, refreshTokenInternal pushes the current token, the enabled flag and the
 * extra fields to the endpoint. Every method calls buildSnsClient and catches its exceptions,
 * sending them to the CrashLoggingService and returning null or false instead of throwing.
 */
package co.selrania.android.mssns.clients

import android.content.Context
import android.text.TextUtils

import co.selrania.android.mobileservices.pushes.MSPushes
import co.selrania.android.serviceprovider.core.ServiceProvider
import co.selrania.android.serviceprovider.core.crashlogging.CrashLoggingService

import com.amazonaws.AmazonServiceException
import com.amazonaws.regions.Regions
import com.amazonaws.services.sns.model.AuthorizationErrorException
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.DeleteEndpointRequest
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest
import com.amazonaws.services.sns.model.NotFoundException
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest

import java.util.HashMap

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

class GMSAmazonSnsManager(
    extraFields: HashMap<String, String>?, appId: String, regions: Regions, identityPoolId: String,
    senderId: String, context: Context
) : IAmazonSnsManager(extraFields, appId, regions, identityPoolId, senderId, context) {

    /**
     * Returns the new subscription ARN, or null when any step throws. If the endpoint is created
     * but the subscribe call then fails, the stored ARN remains, so the next call skips creating
     * the endpoint.
     */
    override fun subscribe(topic: String): String? {
        val snsClient = buildSnsClient()
        var subsArn: String? = null
        try {
            var platformArn = loadPref("Platform.ARN")
            // A null or empty stored ARN both count as "no endpoint yet", so an endpoint is
            // created from the current push token.
            if (platformArn.isNullOrEmpty()) {
                val instanceId = MSPushes.getInstanceId(mContext)
                // runBlocking blocks the calling thread until the token is fetched.
                val token: String? = runBlocking {
                    instanceId.getToken()
                }

                // Create the platform endpoint
                val platformEndpointRequest = CreatePlatformEndpointRequest()
                platformEndpointRequest.token = token
                platformEndpointRequest.platformApplicationArn = mAppId
                // Extra fields become a flat JSON object, e.g. {"userId":"42"}, sent as the
                // endpoint's custom user data; with no extra fields none is sent.
                if (mExtraFields != null) {
                    val customUserDataJSON = JSONObject()
                    for (key in mExtraFields.keys) {
                        customUserDataJSON.put(key, mExtraFields[key])
                    }
                    platformEndpointRequest.customUserData =
                        customUserDataJSON.toString()
                }
                val platformEndpoint = snsClient.createPlatformEndpoint(platformEndpointRequest)
                platformArn = platformEndpoint.endpointArn
                // The ARN is stored before subscribing, so the endpoint is kept even if the topic
                // subscription below fails.
                storePref("Platform.ARN", platformArn)
            }

            // subscribe
            val subscribeResult = snsClient.subscribe(topic, "application", platformArn)
            subsArn = subscribeResult.subscriptionArn
            // The subscription is recorded only after SNS returns it.
            addSubscription(subsArn, topic)
        } catch (e: Exception) {
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        }
        return subsArn
    }

    /**
     * True only when SNS accepts the unsubscribe; on failure the stored subscription record is
     * left in place.
     */
    override fun unsubscribeSingle(subscriptionArn: String): Boolean {
        val snsClient = buildSnsClient()
        try {
            snsClient.unsubscribe(subscriptionArn)
            deleteStoredSubscription(subscriptionArn)
            return true
        } catch (e: Exception) {
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        }
        return false
    }

    /**
     * Subscribes a caller-supplied endpoint ARN; unlike subscribe it neither reads nor writes the
     * stored ARN and records no subscription.
     */
    override fun subscribePlatform(platformArn: String, topic: String): String? {
        val snsClient = buildSnsClient()
        var subsArn: String? = null
        try {
            val subscribeResult = snsClient.subscribe(topic, "application", platformArn)
            subsArn = subscribeResult.subscriptionArn
        } catch (e: Exception) {
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        }
        return subsArn
    }

    override fun deletePlatformEndpoint(customEndpoint: String?): Boolean {
        // With no custom endpoint and no stored ARN there is nothing to delete, which counts as
        // success.
        if (customEndpoint == null && loadPref("Platform.ARN") == null) {
            return true
        } else {
            try {
                val request = DeleteEndpointRequest()
                if (customEndpoint != null) {
                    request.endpointArn = customEndpoint
                } else {
                    request.endpointArn = loadPref("Platform.ARN")
                }
                buildSnsClient().deleteEndpoint(request)
                // The stored ARN is cleared only when it was the one deleted; stored subscription
                // records are cleared in both cases.
                if (customEndpoint == null) storePref("Platform.ARN", null)
                deleteAllStoredSubscriptions()
                return true
            } catch (e: Exception) {
                val crashLoggingService = ServiceProvider.get(
                    CrashLoggingService::class.java
                )
                crashLoggingService.logException(e)
            }
            return false
        }
    }

    /**
     * Brings the stored endpoint in line with the current push token and settings; it returns at
     * once when no endpoint ARN is stored.
     */
    override fun refreshTokenInternal() {
        val endpointArn = loadPref("Platform.ARN")
        // No endpoint registered
        if (endpointArn == null || TextUtils.isEmpty(endpointArn)) {
            return
        }
        try {
            val request = GetEndpointAttributesRequest()
            request.endpointArn = endpointArn

            //first check current registered token
            val client = buildSnsClient()
            val endpointAttributes = client.getEndpointAttributes(request)
            // Get the current token
            val instanceId = MSPushes.getInstanceId(mContext)
            val currentRegToken: String? = runBlocking {
                instanceId.getToken()
            }

            // Check token or check if attributes are different
            if (currentRegToken != null && (mForceRefresh
                    || !TextUtils.equals(
                    endpointAttributes.attributes["Token"],
                    currentRegToken
                )
                            || !TextUtils.equals(
                    "true", endpointAttributes
                        .attributes["Enabled"]
                ) || !TextUtils.equals(
                    loadPref("Sns.Platform.Userdata"), endpointAttributes
                        .attributes["CustomUserData"]
                ))
            ) {
                // The force flag is cleared before the update call, so it stays cleared even if
                // setEndpointAttributes then throws.
                mForceRefresh = false
                // enable and update the token
                val setRequest = SetEndpointAttributesRequest()
                setRequest.endpointArn = endpointArn
                setRequest.addAttributesEntry("Token", currentRegToken)
                setRequest.addAttributesEntry("Enabled", "true")
                // Without extra fields, the update leaves the endpoint's CustomUserData out of the
                // request.
                if (mExtraFields != null) {
                    val customUserDataJSON = JSONObject()
                    for (key in mExtraFields.keys) {
                        customUserDataJSON.put(key, mExtraFields[key])
                    }
                    setRequest.addAttributesEntry(
                        "CustomUserData",
                        customUserDataJSON.toString()
                    )
                }
                client.setEndpointAttributes(setRequest)
            }
        } catch (e: NotFoundException) {
            storePref("Platform.ARN", null)
            deleteAllStoredSubscriptions()
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        } catch (e: AuthorizationErrorException) {
            storePref("Platform.ARN", null)
            deleteAllStoredSubscriptions()
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        } catch (e: AmazonServiceException) {
            // Among other service errors, only the InvalidClientTokenId code resets the local
            // endpoint state; any other code is just logged.
            if (e.errorCode == "InvalidClientTokenId") {
                storePref("Platform.ARN", null)
                deleteAllStoredSubscriptions()
            }
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        } catch (e: Exception) {
            val crashLoggingService = ServiceProvider.get(
                CrashLoggingService::class.java
            )
            crashLoggingService.logException(e)
        }
    }
}
