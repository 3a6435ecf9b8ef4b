/*
 * Every config carries the service URL; the session kind adds the session id and lookup token.
 */
package com.intellij.cwm.connection

open class ConnectionConfig(val serviceUrl: String)

class SessionConnectionConfig(serviceUrl: String, val sessionId: String, val sessionLookupToken: String) : ConnectionConfig(serviceUrl)

class TokenConnectionConfig(serviceUrl: String) : ConnectionConfig(serviceUrl)
