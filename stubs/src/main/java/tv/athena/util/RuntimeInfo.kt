// Stand-in for the athena host library's runtime info: the app sets its context at start.
package tv.athena.util

import android.content.Context

object RuntimeInfo {
    @JvmField
    var sAppContext: Context? = null
}
