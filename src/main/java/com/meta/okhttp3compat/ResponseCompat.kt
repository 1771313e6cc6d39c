/*
 * Call-style accessors for okhttp3.Response, whose status code and body are properties in OkHttp 4.
 */
package com.meta.okhttp3compat

import okhttp3.Response
import okhttp3.ResponseBody

/** The HTTP status code of the response. */
fun Response.getCode(): Int = code

/**
 * The response body. A response handed to Callback.onResponse always has one; only responses
 * built without a body (such as the cache and network parts of another response) throw here.
 */
fun Response.getBody(): ResponseBody = checkNotNull(body) { "Response has no body" }
