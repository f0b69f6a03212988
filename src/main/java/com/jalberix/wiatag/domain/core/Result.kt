/*
 * Outcome wrapper for async work: a status plus optional data. Each factory fixes the status, and
 * only error carries a message.
 */
package com.jalberix.wiatag.domain.core

enum class Status { SUCCESS, ERROR, LOADING }

data class Result<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Result<T> = Result(Status.SUCCESS, data, null)
        fun <T> error(message: String, data: T?): Result<T> = Result(Status.ERROR, data, message)
        fun <T> loading(data: T?): Result<T> = Result(Status.LOADING, data, null)
    }
}
