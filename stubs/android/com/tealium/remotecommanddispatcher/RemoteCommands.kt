// Stand-in for Tealium's RemoteCommands dispatcher (com.tealium:kotlin-remotecommand-dispatcher),
// which is not served here: keeps the added commands and invokes the one a dispatch names in its
// "command_id" value, with the dispatch's data as payload.
package com.tealium.remotecommanddispatcher

import com.tealium.core.DispatcherFactory
import com.tealium.core.Dispatcher
import com.tealium.core.Dispatchers
import com.tealium.core.Tealium
import com.tealium.dispatcher.Dispatch
import com.tealium.remotecommands.RemoteCommand
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class RemoteCommandDispatcher : Dispatcher {
    private val commands = ConcurrentHashMap<String, RemoteCommand>()

    fun add(remoteCommand: RemoteCommand) {
        commands[remoteCommand.commandName] = remoteCommand
    }

    override fun dispatch(dispatch: Dispatch, dataLayer: Map<String, Any>) {
        val data = dataLayer + dispatch.data.orEmpty()
        // Here a dispatch picks its command by its command_id value; in Tealium's dispatcher, tag
        // management makes the calls.
        val id = data["command_id"]?.toString() ?: return
        commands[id]?.onInvoke(RemoteCommand.Response(id, JSONObject(data)))
    }
}

val Dispatchers.RemoteCommands: DispatcherFactory
    get() = object : DispatcherFactory {
        override fun create(tealium: Tealium) = RemoteCommandDispatcher()
    }

val Tealium.remoteCommands: RemoteCommandDispatcher?
    get() = modules.filterIsInstance<RemoteCommandDispatcher>().firstOrNull()
