/*
 * Holds a connect verdict, the session credentials to register, and an IOException for a missing
 * endpoint.
 */
package com.intellij.cwm.connection

import java.io.IOException

data class ConnectResult(val accepted: Boolean)

data class SessionInfo(val sessionId: String, val sessionLookupToken: String)

class EndpointNotFoundException(message: String, cause: Throwable) : IOException(message, cause)
