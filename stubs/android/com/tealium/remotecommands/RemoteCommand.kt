// Stand-in for Tealium's remote commands (com.tealium:remotecommands), which are not served here:
// a command that tag management can invoke with a payload.
package com.tealium.remotecommands

import org.json.JSONObject

abstract class RemoteCommand(val commandName: String, val description: String?) {

    /**
     * Has no send, unlike Tealium's.
     */
    class Response(val commandId: String, val requestPayload: JSONObject)

    abstract fun onInvoke(response: Response)
}
