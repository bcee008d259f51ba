/*
 * Bound service that hands each binding client a new LocalBinder, whose getService returns this
 * service instance for direct calls.
 */
package tv.athena.filetransfer.impl.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class ForegroundAssistService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return LocalBinder()
    }

    inner class LocalBinder : Binder() {
        fun getService(): ForegroundAssistService = this@ForegroundAssistService
    }
}
