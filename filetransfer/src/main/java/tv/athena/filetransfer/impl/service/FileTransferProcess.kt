/*
 * Runs as a bound Android service that takes file-transfer commands over a Messenger and passes
 * each one to ServiceMessageManager. onCreate builds the manager and a partial wake lock, enters
 * foreground briefly, applies the HTTP and log configs, leaves foreground, then starts a timer
 * that sends a heartbeat status bundle every two seconds through the manager's serviceMessenger.
 * Through the callback interface, acquireCpuWakeLock and releaseCpuWakeLock share one nesting
 * count: the first acquire takes the wake lock and goes foreground, and the release that brings
 * the count back to zero drops both. onDestroy cancels the heartbeat timer.
 */
package tv.athena.filetransfer.impl.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.PowerManager

import java.util.Timer
import java.util.TimerTask

import tv.athena.core.axis.Axis
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.iface.IFileTransferProcessCallback
import tv.athena.filetransfer.impl.util.HiidoRepoprt
import tv.athena.filetransfer.impl.util.ServiceForegroundHelper
import tv.athena.filetransfer.impl.util.ServiceMessageManager
import tv.athena.http.api.IHttpService
import tv.athena.klog.api.ILogService
import tv.athena.klog.api.KLog

/**
 * Service
 * ipc service
 */
class FileTransferProcess : Service(), IFileTransferProcessCallback {

    /**
     * Clients that bind get this Messenger's binder, so every message they send is delivered to
     * IncomingHandler.
     */
    private val mMessenger: Messenger = Messenger(IncomingHandler())
    private var mForegroundHelper: ServiceForegroundHelper? = null
    /**
     * Stays null until initManager runs in onCreate, and callers use safe calls that skip work
     * while it is null.
     */
    private var serviceMessageManager: ServiceMessageManager?= null

    private var mNeedSetServiceForeground = true
    /**
     * A single Timer thread runs the heartbeat; once onDestroy cancels it, it cannot be scheduled
     * again.
     */
    private val mHeartTimer = Timer()


    override fun onBind(intent: Intent?): IBinder {
        KLog.i(TAG, "service bind:$intent")
        return mMessenger.binder
    }

    @SuppressLint("HandlerLeak")
    private inner class IncomingHandler : Handler() {
        /**
         * Each message is forwarded unchanged to ServiceMessageManager, and this handler does no
         * dispatch of its own.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            KLog.i(TAG, "收到文件传输命令")
            serviceMessageManager?.handleMessage(msg)
        }
    }

    override fun onCreate() {
        KLog.i(TAG, "FileTransmissionService onCreate")
        HiidoRepoprt.init()
        initManager()
        // The flag is cleared after the first start, so foreground is forced only once per
        // instance.
        if (mNeedSetServiceForeground) {
            setServiceForeground(true)
            mNeedSetServiceForeground = false
        }
        // Each config is applied only when Axis returns that service; a missing service is
        // skipped.
        Axis.getService(IHttpService::class.java)?.apply {
            config()?.apply()
        }
        Axis.getService(ILogService::class.java)?.apply {
            config()?.apply()
        }
        // Leaves foreground and removes its notification once setup ends; acquireCpuWakeLock
        // re-enters foreground while transfers run.
        stopForeground(true)

        // 每2秒发送一次心跳消息
        mHeartTimer.schedule(object : TimerTask() {
            // Fires immediately, then every 2000 ms; send failures are only logged.
            override fun run() {
                val bundle = Bundle().apply {
                    putInt(MessageDef.BUNDLE_RESPOND_KEY_STATUS, MessageDef.HEART)
                }
                // The heartbeat Message carries only the HEART status in its bundle and leaves the
                // what code at its default.
                val message = Message.obtain()
                message.data = bundle
                try {
                    serviceMessageManager?.serviceMessenger?.send(message)
                } catch (e: Exception) {
                    KLog.w(TAG, "serviceMessageManager?.serviceMessenger?.send(message) exception: ${e.message}")
                }
            }
        }, 0, 2000)
    }

    override fun onDestroy() {
        // Stops the heartbeat thread so that no sends run after the service is destroyed.
        mHeartTimer.cancel()
        super.onDestroy()
    }

    private fun initManager() {
        serviceMessageManager = ServiceMessageManager(this)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Held only between the paired acquire and release calls below.
        mCpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this::class.java.canonicalName)
    }

    /**
     * The helper is created lazily on the first true call and then reused; a false call made
     * before any true call does nothing because the helper is still null.
     */
    private fun setServiceForeground(foreground: Boolean) {
        if (foreground) {
            if (mForegroundHelper == null) {
                mForegroundHelper = ServiceForegroundHelper(this)
            }
            mForegroundHelper?.startForeground(ForegroundAssistService::class.java)
        } else {
            mForegroundHelper?.stopForeground()
        }
    }


    private var mCpuWakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the nesting depth of acquire calls: for example, acquire, acquire, release leaves 1,
     * so the lock and foreground state stay held until a second release.
     */
    private var mWakeLockCount = 0

    override fun releaseCpuWakeLock() {
        // Every call must pair with an acquireCpuWakeLock, or the count never returns to zero.
        mWakeLockCount--
        try {
            if (mWakeLockCount == 0) {
                // The count is decremented before this try, so it stays decremented even if
                // release throws.
                mCpuWakeLock?.release()
                setServiceForeground(false)
            }
        } catch (e: Throwable) {
            KLog.e(TAG, "error ignore ${e.message}")
        }
    }

    override fun acquireCpuWakeLock() {
        // The lock is acquired only on the first of nested calls.
        mWakeLockCount++
        try {
            if (mWakeLockCount == 1) {
                // Auto-release after 30 * 60 * 1000 = 1,800,000 ms, even if release is never
                // called.
                mCpuWakeLock?.acquire(30 * 60 * 1000L /*30 minutes*/)
                // Foreground state follows the same count as the wake lock, so the two are entered
                // and left together.
                setServiceForeground(true)
            }
        } catch (e: Throwable) {
            KLog.e(TAG, "error ignore ${e.message}")
        }
    }

    companion object {
        private const val TAG = "FileTransmissionService"
    }
}
