package com.syrenor.spn.download

import com.google.gson.reflect.TypeToken

/**
 * Type of a group master's stored request headers: DownloadParam.build writes them as a JSON
 * object of header name to its list of values.
 */
class GroupHeadersTypeToken : TypeToken<Map<String, List<String>>>()
