/*
 * Exception for API failures whose status defaults to 0.
 */
package com.lordania.partner.data

class ApiException(message: String, val status: Int = 0) : Exception(message)
