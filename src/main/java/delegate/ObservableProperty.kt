package delegate

import kotlin.reflect.KProperty

/**
 * An object that can be used to implement delegated properties that are notified after each change.
 */
abstract class ObservableProperty<V>(initialValue: V) {

    private var value = initialValue

    /**
     * The callback which is called after the [property] changes its value.
     *
     * @param property the property which has been changed.
     * @param oldValue the property value before the change.
     * @param newValue the property value after the change.
     */
    protected abstract fun afterChange(property: KProperty<*>, oldValue: V, newValue: V)

    public operator fun getValue(thisRef: Any?, property: KProperty<*>): V {
        return value
    }

    /**
     * The new value is stored before afterChange runs, so reading the property inside the callback
     * gives newValue. The callback fires even when the value is unchanged.
     */
    public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        this.value = value
        afterChange(property, oldValue, value)
    }
}
