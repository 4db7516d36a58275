package com.pelbelia.counter

/**
 * Thrown for a job that can't be processed.
 */
class BadJobException(message: String) : Exception(message)
