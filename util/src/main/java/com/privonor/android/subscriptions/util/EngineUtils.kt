/*
 * Holds one mutable string shared process-wide through a singleton.
 */
package com.privonor.android.subscriptions.util

object EngineUtils {

    /**
     * JvmStatic lets Java callers use EngineUtils.getEngineSpec() without going through INSTANCE.
     */
    @JvmStatic
    var engineSpec: String = ""

}
