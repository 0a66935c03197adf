/*
 * The entry point for Amazon SNS push registration. The Builder collects the app id, Cognito
 * identity pool, sender id, context and region, then builds the IAmazonSnsManager implementation
 * that suits the host's mobile services.
 */
package co.selrania.android.mssns

import android.content.Context
import co.selrania.android.mobileservices.core.MSCore
import co.selrania.android.mobileservices.core.enums.MSHostMode
import co.selrania.android.mssns.clients.GMSAmazonSnsManager
import co.selrania.android.mssns.clients.IAmazonSnsManager
import com.amazonaws.regions.Regions

object AmazonSnsManager {

    /** A topic subscription of the platform endpoint. */
    data class Subscription(val subscriptionArn: String, val topicArn: String)

    /** Builds the SNS manager for the host's services ([MSCore.init] must have run). */
    class Builder {
        private var context: Context? = null
        private var appId: String? = null
        private var identityPoolId: String? = null
        private var senderId: String? = null
        /**
         * This region is used when forRegion is never called.
         */
        private var region: Regions = Regions.DEFAULT_REGION

        fun withContext(context: Context) = apply { this.context = context }

        fun forAppId(appId: String) = apply { this.appId = appId }

        fun forIdentityPoolId(identityPoolId: String) = apply { this.identityPoolId = identityPoolId }

        fun forSenderId(senderId: String) = apply { this.senderId = senderId }

        fun forRegion(region: Regions) = apply { this.region = region }

        fun build(): IAmazonSnsManager = when (MSCore.getServicesHostMode()) {
            // Each !! needs withContext, forAppId, forIdentityPoolId and forSenderId to have been
            // called first; otherwise build throws NullPointerException. The extra fields start as
            // null.
            MSHostMode.GOOGLE_SERVICES -> GMSAmazonSnsManager(null, appId!!, region, identityPoolId!!, senderId!!, context!!)
            // A null host mode means no mobile services were found, and it fails here at build
            // time.
            null -> throw IllegalStateException("No mobile services to receive pushes")
        }
    }
}
