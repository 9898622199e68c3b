package app.core.resource

/**
 * A value the screens observe: an event with its data, or an error.
 */
sealed class Resource<out T> {
    class Event<out T>(val data: T) : Resource<T>()

    class ErrorResource<out T>(val error: Throwable) : Resource<T>()
}
