/*
 * Exception carrying a message and an int code; default -1 marks network errors.
 */
package com.raldatro.mrproxy.data

class ApiException(
    message: String,
    val code: Int = CODE_NETWORK
) : Exception(message) {
    val isNetworkError: Boolean get() = code == CODE_NETWORK

    companion object {
        const val CODE_NETWORK = -1
    }
}
