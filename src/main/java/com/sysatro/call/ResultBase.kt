package com.sysatro.call

import com.sysatro.box.BoxRequest
import okhttp3.Headers

/** What every result of a Box request tells: its url, headers, where it came from and the code. */
open class ResultBase(
    val url: String,
    val headers: Headers?,
    val from: BoxRequest.ResultFrom,
    val code: Int
)
