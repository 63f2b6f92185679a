package androidx.lifecycle

// Calls Throwable.addSuppressed reflectively; any failure is ignored.
fun addSuppressed(throwable: Throwable, suppressed: Throwable) {
    try {
        // Throws NoSuchMethodException where the runtime lacks addSuppressed; caught below.
        Throwable::class.java.getDeclaredMethod("addSuppressed", Throwable::class.java)
            .invoke(throwable, suppressed)
    } catch (exception: Exception) {
    }
}
