/*
 * Adapts a suspending per-connection command to the factory's promise-based handler, and launches
 * it in a fresh default coroutine scope for each TLCP connection.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.nfc.HceConnectionHandlerFactory
import com.zallevo.mobile.tlcp.TlcpConnection

import kotlinx.coroutines.async

import net.dalsalix.mc.concurrent.asPromise
import net.dalsalix.mc.concurrent.createDefaultTapkeyCoroutineScope
import net.dalsalix.mc.nfc.TapkeyHceConnectionHandler

/**
 * Creates a [TapkeyHceConnectionHandler] that runs [command] in a coroutine for each TLCP connection.
 */
fun HceConnectionHandlerFactory.create(command: suspend (TlcpConnection) -> Unit): TapkeyHceConnectionHandler {
    return create { tlcpConnection ->
        val deferred = createDefaultTapkeyCoroutineScope().async {
            // The !! fails the coroutine when the handler receives a null connection.
            command(tlcpConnection!!)
        }

        deferred.asPromise().asVoid()
    }
}
