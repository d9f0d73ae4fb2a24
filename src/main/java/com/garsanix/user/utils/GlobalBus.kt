package com.garsanix.user.utils

import org.greenrobot.eventbus.EventBus

/** The app's one event bus, read both as GlobalBus.bus and GlobalBus.getBus(). */
object GlobalBus {
    /**
     * JvmName keeps this getter from clashing with getBus() on the JVM.
     */
    @get:JvmName("busValue")
    val bus: EventBus
        get() = EventBus.getDefault()

    fun getBus(): EventBus = bus
}
