/*
 * Keeps a client-side Messenger channel to the file-transfer service process. bindService starts a
 * bound connection, and the ServiceConnection stores the service Messenger once it arrives.
 * sendMessageToService posts Bundles to that Messenger, with replyTo set to a main-looper handler
 * that routes each reply by URL to a callback held in a concurrent map. Terminal statuses remove
 * the map entry. On disconnect, rebind fails every waiting callback with TIMEOUT, clears the map
 * and binds again.
 */
package tv.athena.filetransfer.impl.util

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.util.concurrent.ConcurrentHashMap
import tv.athena.filetransfer.api.ErrorCode
import tv.athena.filetransfer.api.IFileTransferCallback
import tv.athena.filetransfer.impl.constants.MessageDef
import tv.athena.filetransfer.impl.service.FileTransferProcess
import tv.athena.klog.api.KLog
import tv.athena.util.RuntimeInfo

@SuppressLint("StaticFieldLeak")
/**
 * 文件传输客户端消息管理类，用于管理文件传输客户端消息的发送和处理
 *
 */
object ClientMessageManager {
    private const val TAG = "ClientMessageManager"
    /**
     * Set only in onServiceConnected and cleared on disconnect; while it is null,
     * sendMessageToService keeps re-posting itself.
     */
    private var mServiceMessenger: Messenger? = null
    /**
     * Sent as replyTo in each outgoing message, so service replies reach ClientHandler.
     */
    private val mClientMessenger = Messenger(ClientHandler())
    /**
     * Keyed by URL, with one callback per URL; an entry is removed after cancel, failure,
     * completion or failed creation.
     */
    private val callbacks = ConcurrentHashMap<String, IFileTransferCallback>()
    /**
     * Makes unbindService a no-op unless bindService ran since the last unbind.
     */
    private var running: Boolean = false
    /**
     * Within this class, only HEART replies (decrement) and rebind (reset to 0) change it.
     */
    private var heartCount: Int = 0

    /**
     * 进行service绑定
     *
     */
    fun bindService() {
        val serviceIntent = Intent(RuntimeInfo.sAppContext, FileTransferProcess::class.java)
        with(serviceIntent) {
            action = FileTransferProcess::class.java.canonicalName
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // The bind is asynchronous; the service Messenger only becomes usable in
        // onServiceConnected.
        RuntimeInfo.sAppContext?.bindService(serviceIntent, clientServiceConnection, Context.BIND_AUTO_CREATE)
        running = true

    }

    /**
     * 进行service解绑定
     *
     */
    fun unbindService() {
        if (running) {
            RuntimeInfo.sAppContext?.unbindService(clientServiceConnection)
            running = false
        }
    }

    /**
     * 添加 ipc 消息回调
     *
     * @param url           统一资源定位符
     * @param callBack      客户端回调接口
     * @return              添加是否成功
     */
    fun addIFileTransferCallback(url: String, callBack: IFileTransferCallback): Boolean {
        // If the URL already has a callback, returns false and leaves the existing one in place,
        // so the new caller gets no events.
        if (callbacks[url] == null) {
            callbacks[url] = callBack
            return true
        }
        return false
    }

    /**
     * 添加continue 回调
     *
     * @param url         统一资源定位符
     * @param callBack    客户端回调接口
     */
    fun addContinueCallback(url: String, callBack: IFileTransferCallback) {
        // Unlike addIFileTransferCallback, this overwrites any callback already registered for the
        // URL.
        callbacks[url] = callBack
    }

    /**
     * 重新绑定服务
     *
     */
    fun rebind() {
        // Unbind first, then fail and drop all waiting callbacks, then bind again with a fresh
        // heart count.
        unbindService()
        for (key in callbacks.keys) {
            callbacks[key]?.onFailure(ErrorCode.TIMEOUT, "filetransfer timeout exception!!!")
        }
        callbacks.clear()
        bindService()
        heartCount = 0
    }

    /**
     * 发送信息到service
     *
     * @param bundle    消息体
     * @param what      消息类型标识
     */
    fun sendMessageToService(bundle: Bundle, what: Int) {
        if (mServiceMessenger != null) {
            send(bundle, what)
        } else {
            // 50毫秒后再发
            Handler(Looper.getMainLooper()).postDelayed({ sendMessageToService(bundle, what) }, 50)
        }
    }

    /**
     * 发送信息到service
     *
     * @param bundle    消息体
     * @param what      消息类型标识
     */
    private fun send(bundle: Bundle, what: Int) {
        KLog.v(TAG, "send msg to service")
        val msg = Message.obtain()
        msg.data = bundle
        msg.what = what
        msg.replyTo = mClientMessenger
        try {
            mServiceMessenger?.send(msg)
        } catch (e: RemoteException) {
            // A failed send is only logged; the URL's callback stays registered.
            KLog.e(TAG, "send error", e)
        }
    }

    /**
     * client handler 消息处理
     *
     * @param msg    消息体
     */
    private fun dispatchClientMessage(msg: Message) {
        val extras = msg.data
        var key = ""
        var status = 0
        var callback: IFileTransferCallback? = null
        if (extras != null) {
            key = extras.getString(MessageDef.BUNDLE_RESPOND_KEY_URL) ?: ""
            status = extras.getInt(MessageDef.BUNDLE_RESPOND_KEY_STATUS)
            // May be null for an unregistered URL; every branch uses safe calls, so such replies
            // trigger no callback.
            callback = callbacks[key]
        } else {
            return
        }

        when (status) {
            // 进度
            MessageDef.TRANSMISSION -> {
                val progress = extras.getInt(MessageDef.BUNDLE_RESPOND_KEY_MSG)
                callback?.onProgressChange(progress)
            }
            // 取消
            MessageDef.CANCEL_TASK -> {
                // Only a true result counts as cancelled; false keeps the callback registered for
                // later events.
                if (extras.getBoolean(MessageDef.BUNDLE_RESPOND_KEY_MSG)) {
                    callback?.onCanceled()
                    callbacks.remove(key)
                }
            }
            // 暂停
            MessageDef.PAUSE_TASK -> {
                if (extras.getBoolean(MessageDef.BUNDLE_RESPOND_KEY_MSG)) {
                    callback?.onPaused()
                }
            }
            // 失败
            MessageDef.FAILURE -> {
                callback?.onFailure(ErrorCode.TRANSFER_FAIL, extras.getString(MessageDef.BUNDLE_RESPOND_KEY_MSG)
                    ?: "文件传输失败！")
                callbacks.remove(key)
            }
            // 完成
            MessageDef.FINISH -> {
                callback?.onComplete(extras.getString(MessageDef.BUNDLE_RESPOND_KEY_MSG) ?: "")
                callbacks.remove(key)
            }
            // 新建任务
            MessageDef.CREATE_TASK -> {
                // A true result just confirms creation, and the callback stays for progress; false
                // reports failure and drops it.
                if (!extras.getBoolean(MessageDef.BUNDLE_RESPOND_KEY_MSG)) {
                    callback?.onFailure(ErrorCode.CREATE_TASK_FAIL, "传输任务创建失败！")
                    callbacks.remove(key)
                }
            }
            MessageDef.HEART -> {
                heartCount--
            }
            else -> {
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class ClientHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            dispatchClientMessage(msg)
        }
    }

    // 通过Binder 来实现客户端的绑定 和 数据回传
    @SuppressLint("LongLogTag")
    private val clientServiceConnection = object : ServiceConnection {
        /**
         * 当服务绑定上时，进行 服务消息的通道initService
         *
         */
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            KLog.i(TAG, name.className)
            // Any sendMessageToService retry still waiting will use this Messenger on its next 50
            // ms attempt.
            mServiceMessenger = Messenger(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mServiceMessenger = null
            // Losing the service fails all pending transfers with TIMEOUT and starts a new bind.
            rebind()
        }
    }
}
