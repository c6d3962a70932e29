package app.image.files

object ReflectionUtils {
    /**
     * The value of a field declared on the object's class or one of its superclasses, or null.
     */
    fun readField(name: String, target: Any): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        return null
    }
}
