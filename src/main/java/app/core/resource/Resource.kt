package app.core.resource

/**
 * A value the screens observe: an event with its data, or an error.
 */
sealed class Resource<out T> {
    class Event<out T>(val data: T) : Resource<T>() {
        private var handled = false

        /** The data the first time it is asked for, then null: one screen opens per result. */
        fun getContentIfNotHandled(): T? = if (handled) null else data.also { handled = true }
    }

    class ErrorResource<out T>(val error: Throwable) : Resource<T>()
}
