package com.obnevio.inspectonmobile

private const val DEFAULT_START_URL = "https://example.com"

/**
 * Long value in milliseconds, so 2_000L is two seconds.
 */
private const val COPY_LONG_PRESS_DELAY_MS = 2_000L
