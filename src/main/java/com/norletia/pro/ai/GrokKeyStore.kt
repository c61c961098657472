package com.norletia.pro.ai

/** Grok key persisted via [SecureKeyField]. */
object GrokKeyStore : SecureKeyField("grok_key")
