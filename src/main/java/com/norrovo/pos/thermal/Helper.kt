package com.norrovo.pos.thermal

import android.util.Log

/**
 * Helper functions for native thermal printer plugin
 */
object Helper {
    
    /**
     * Logs a message with the plugin tag
     */
    fun log(message: String) {
        Log.d(Consts.TAG, message)
    }
    
    /**
     * Logs an error with the plugin tag
     */
    fun logError(message: String, throwable: Throwable? = null) {
        // When a throwable is given, it is passed on so the stack trace is logged.
        if (throwable != null) {
            Log.e(Consts.TAG, message, throwable)
        } else {
            Log.e(Consts.TAG, message)
        }
    }
    
    /**
     * Logs a warning with the plugin tag
     */
    fun logWarn(message: String) {
        Log.w(Consts.TAG, message)
    }
    
    /**
     * Formats a MAC address in upper case
     */
    fun formatMacAddress(address: String?): String {
        // A null address becomes the literal "Unknown", never null.
        return address?.uppercase() ?: "Unknown"
    }
    
    /**
     * Gets error code from exception
     */
    fun getErrorCodeFromException(e: Exception): Int {
        // The first match wins, in this order. "USB connection lost" gives ERR_BROKEN_CONNECTION,
        // and "usb permission denied" gives ERR_USB_PERMISSION_NOT_GRANTED. A null message gives
        // ERR_UNKNOWN.
        return when {
            e.message?.contains("connection", ignoreCase = true) == true -> Consts.ERR_BROKEN_CONNECTION
            e.message?.contains("encoding", ignoreCase = true) == true -> Consts.ERR_BAD_SELECTED_ENCODING
            e.message?.contains("barcode", ignoreCase = true) == true -> Consts.ERR_INVALID_BARCODE
            e.message?.contains("format", ignoreCase = true) == true -> Consts.ERR_INVALID_FORMATTED_TEXT
            e.message?.contains("permission", ignoreCase = true) == true -> Consts.ERR_USB_PERMISSION_NOT_GRANTED
            e.message?.contains("usb", ignoreCase = true) == true -> Consts.ERR_USB_DEVICE_NOT_FOUND
            else -> Consts.ERR_UNKNOWN
        }
    }
    
    /**
     * Gets error message from error code
     */
    fun getErrorMessage(errorCode: Int): String {
        // ERR_UNKNOWN and any code outside this set fall through to the generic message.
        return when (errorCode) {
            Consts.ERR_BROKEN_CONNECTION -> "Connection to printer was lost"
            Consts.ERR_INVALID_FORMATTED_TEXT -> "Invalid formatted text for printing"
            Consts.ERR_BAD_SELECTED_ENCODING -> "Invalid character encoding"
            Consts.ERR_INVALID_BARCODE -> "Invalid barcode data"
            Consts.ERR_USB_DEVICE_NOT_FOUND -> "USB device not found"
            Consts.ERR_USB_PERMISSION_NOT_GRANTED -> "USB permission not granted"
            else -> "Unknown error"
        }
    }
}
