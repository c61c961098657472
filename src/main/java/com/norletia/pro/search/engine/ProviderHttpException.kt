/*
 * Carries a failed HTTP status, with a message such as "HTTP 404".
 */
package com.norletia.pro.search.engine

class ProviderHttpException(val code: Int) : Exception("HTTP $code")
