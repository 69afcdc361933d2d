package com.syrenor.spn.download

import com.google.gson.reflect.TypeToken

/**
 * Type of an m3u8 row's stored request headers (header name to its list of values), used again
 * for its segments.
 */
class MediaHeadersTypeToken : TypeToken<Map<String, List<String>>>()
