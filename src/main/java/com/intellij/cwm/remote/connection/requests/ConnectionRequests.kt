/*
 * Each request class fixes one lobby path and one payload type. The base class turns the payload
 * into JSON when the request is built. It also sets POST, a JSON content-type header and a
 * 10-second timeout, which match the arguments of executeHttpRequest. The Fallback classes target
 * the older paths without /api/v2/, and their legacy bodies carry no session id or lookup token.
 */
package com.intellij.cwm.remote.connection.requests

import com.intellij.cwm.connection.SessionInfo
import com.jetbrains.codeWithMe.model.ClientConnectedRequest
import com.jetbrains.codeWithMe.model.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ClientInfoQuery
import com.jetbrains.codeWithMe.model.LegacyClientConnectedRequest
import com.jetbrains.codeWithMe.model.LegacyClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ProtocolSerialization
import com.jetbrains.codeWithMe.model.StatusQuery
import java.net.URI
import java.time.Duration

class LobbyService(val baseUrl: URI)

sealed class ConnectionRequest(uri: URI, val path: String, payload: Any) {
  val service = LobbyService(uri)
  val method = "POST"
  /**
   * Because the payload is encoded in the constructor, a payload that cannot be serialized fails
   * when the request is created, not when it is sent.
   */
  val body = ProtocolSerialization.mapper.encode(payload)
  val headers = mapOf("Content-Type" to "application/json")
  val requestSettings: Duration = Duration.ofSeconds(10)
}

class ConnectRequest(uri: URI, body: ClientConnectedRequest) : ConnectionRequest(uri, "/api/v2/connect", body)

class ConnectFallbackRequest(uri: URI, body: LegacyClientConnectedRequest) : ConnectionRequest(uri, "/api/connect", body)

class DisconnectRequest(uri: URI, body: ClientDisconnectedRequest) : ConnectionRequest(uri, "/api/v2/disconnect", body)

class DisconnectFallbackRequest(uri: URI, body: LegacyClientDisconnectedRequest) : ConnectionRequest(uri, "/api/disconnect", body)

class ClientInfoRequest(uri: URI, body: ClientInfoQuery) : ConnectionRequest(uri, "/api/v2/client-info", body)

class StatusRequest(uri: URI, body: StatusQuery) : ConnectionRequest(uri, "/api/v2/status", body)

class SessionInfoRequest(uri: URI, body: SessionInfo) : ConnectionRequest(uri, "/api/v2/session-info", body)

/**
 * The token is the whole payload, so it is sent as a bare JSON string rather than as an object
 * with fields.
 */
class OneTimeTokenRequest(uri: URI, token: String) : ConnectionRequest(uri, "/api/v2/token-exchange", token)
