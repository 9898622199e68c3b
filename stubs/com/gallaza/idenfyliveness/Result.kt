/*
 * Part of the liveness module's stand-in (the module is not served by the registries): the result
 * of a liveness check.
 */
package com.gallaza.idenfyliveness

sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()

    class Error(val message: String) : Result<Nothing>()
}
