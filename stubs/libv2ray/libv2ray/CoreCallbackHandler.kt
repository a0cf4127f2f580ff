// Stand-in for the Xray core binding (libv2ray): no registry serves it. See README, "Stand-ins".
package libv2ray

/** Callbacks the core calls on its controller's life: startup, shutdown and status messages. */
interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String): Long
}
