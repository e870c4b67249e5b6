/*
 * Suspends on the handler's asynchronous transceive so coroutines receive the response bytes
 * directly.
 */
package com.zallevo.mobile.kotlin

import net.dalsalix.mc.concurrent.await
import net.dalsalix.mc.nfc.TapkeyHceConnectionHandler

suspend fun TapkeyHceConnectionHandler.transceive(data: ByteArray): ByteArray {
    return transceiveAsync(data).await()
}
