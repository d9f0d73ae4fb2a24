package com.garsanix.user

import android.view.View
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import java.lang.reflect.Proxy

/**
 * The map's remote half (Google Play services) can't run here, so SupportMapFragment never calls back. This plays
 * it for a test: a GoogleMap over proxies of the SDK's delegate interfaces that keeps the markers the app adds and
 * calls the listeners the app sets (marker tap, info window, camera), as the map would.
 */
class FakeMap {
    private val setters = HashMap<String, Any?>()
    /**
     * Insertion order is kept, so shown lists markers in the order the app added them.
     */
    private val markers = LinkedHashMap<Any, MarkerOptions>()
    var target = LatLng(0.0, 0.0)
    var region: VisibleRegion? = null

    val map = GoogleMap(fake(IGoogleMapDelegate::class.java, "map"))

    init {
        BitmapDescriptorFactory.zza(fake(com.google.android.gms.internal.maps.zze::class.java, "icons"))
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java, "camera"))
    }

    /** The markers on the map, each with the options the app gave it. */
    val shown: List<Pair<Any, MarkerOptions>> get() = markers.toList()

    /** The resource of a marker's icon, as BitmapDescriptorFactory.fromResource got it. */
    fun icon(options: MarkerOptions): String = options.icon.zzb().toString()

    fun infoWindow(marker: Any): View = ObjectWrapper.unwrap(listener("setInfoWindowAdapter", "zzh", marker) as com.google.android.gms.dynamic.IObjectWrapper) as View
    fun tapInfoWindow(marker: Any) = listener("setOnInfoWindowClickListener", "zze", marker)
    fun tapMarker(marker: Any) = listener("setOnMarkerClickListener", "zza", marker)

    /** A gesture moves the camera to [to] showing [visible], then the camera settles. */
    fun pan(to: LatLng, visible: VisibleRegion) {
        target = to
        region = visible
        listener("setOnCameraMoveStartedListener", "onCameraMoveStarted", GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        listener("setOnCameraIdleListener", "onCameraIdle")
    }

    private fun listener(setter: String, method: String, vararg args: Any?): Any? {
        // Throws unless the app set that listener; only the last one set for each setter is kept.
        val wrapper = setters[setter]!!
        // The method is picked only by name and argument count.
        val call = wrapper.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        call.isAccessible = true
        return call.invoke(wrapper, *args)
    }

    private fun <T> fake(type: Class<T>, label: String): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
        val args = a ?: emptyArray()
        // Every one-argument set call is recorded, not only listeners, including those made on
        // marker and other nested proxies.
        if (m.name.startsWith("set") && args.size == 1) setters[m.name] = args[0]
        // clear() empties the markers, so shown holds only markers added after it.
        if (m.name == "clear") markers.clear()
        val r = m.returnType
        when {
            m.name == "toString" -> label
            m.name == "hashCode" -> System.identityHashCode(self)
            // Identity equality keeps each marker proxy a separate key in markers.
            m.name == "equals" -> self === args[0]
            // A one-argument boolean call answers true only when given the proxy itself; all
            // others answer false.
            r == java.lang.Boolean.TYPE -> args.size == 1 && self === args[0]
            r == Integer.TYPE -> 0
            r == java.lang.Float.TYPE -> 0f
            r == java.lang.Double.TYPE -> 0.0
            r == java.lang.Long.TYPE -> 0L
            // A marker's position is read back from the options it was added with; proxies that
            // are not markers give null.
            r == LatLng::class.java -> markers[self]?.position
            // The camera always reports zoom 10, centred on the last target set by pan().
            r == CameraPosition::class.java -> CameraPosition(target, 10f, 0f, 0f)
            // Null until pan() sets a region.
            r == VisibleRegion::class.java -> region
            m.name == "addMarker" -> fake(r, "marker").also { markers[it!!] = args[0] as MarkerOptions }
            // Any other interface return gets a new proxy, named after the method and its
            // arguments.
            r.isInterface -> fake(r, m.name + args.toList())
            else -> null
        }
    })
}
