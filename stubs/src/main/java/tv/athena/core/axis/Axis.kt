// Stand-in for the athena host library's service registry (Axis).
package tv.athena.core.axis

import java.util.concurrent.ConcurrentHashMap

/**
 * Builds the implementation of one service interface; found as the class `<interface>$$AxisBinder`.
 */
interface AxisProvider<T> {
    fun buildAxisPoint(cls: Class<T>): T
}

/**
 * A service that Axis starts with init() when it is first built.
 */
interface AxisLifecycle {
    fun init()
    fun unInit()
}

object Axis {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    /**
     * The first call for an interface builds its service through the interface's binder and keeps it;
     * an interface with no binder gives null.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getService(cls: Class<T>): T? = synchronized(this) {
        services[cls]?.let { return it as T }
        val binder = try {
            Class.forName(cls.name + "\$\$AxisBinder", true, cls.classLoader)
        } catch (e: ClassNotFoundException) {
            return null
        }
        val service = (binder.getDeclaredConstructor().newInstance() as AxisProvider<T>).buildAxisPoint(cls) ?: return null
        services[cls] = service
        (service as? AxisLifecycle)?.init()
        service
    }
}
