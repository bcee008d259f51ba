/*
 * Lets the transfer center hold a CPU wake lock while tasks are registered.
 */
package tv.athena.filetransfer.impl.iface

interface IFileTransferProcessCallback {
    fun releaseCpuWakeLock()
    fun acquireCpuWakeLock()
}
