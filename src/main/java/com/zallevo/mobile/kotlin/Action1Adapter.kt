/*
 * Adapts a Kotlin lambda to Action1 and forwards every argument to it.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.utils.Action1

private class Action1Adapter(private val function: (Any?) -> Unit) : Action1<Any?, RuntimeException> {
    override fun invoke(arg: Any?) {
        function(arg)
    }
}
