package com.amazon.sidewalk

/**
 * Severity of a log line. A sealed class of objects, so callers match levels with `is`.
 */
sealed class SidewalkLogLevel {
    object DEBUG : SidewalkLogLevel() {
        override fun toString() = "DEBUG"
    }

    object INFO : SidewalkLogLevel() {
        override fun toString() = "INFO"
    }

    object ERROR : SidewalkLogLevel() {
        override fun toString() = "ERROR"
    }
}
