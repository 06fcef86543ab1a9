package com.fenberia.margin.data

/** A non-2xx response, carrying its status code and the server's error message. */
class ApiError(val code: Int, message: String) : Exception(message)
