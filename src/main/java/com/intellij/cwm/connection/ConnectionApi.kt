/*
 * Contract for telling a lobby service that clients of a session connected or disconnected and for
 * querying it about clients and session status. It also registers the session and trades a
 * one-time token for session credentials. The tests call sendSessionInfo before connect.
 */
package com.intellij.cwm.connection

import com.jetbrains.codeWithMe.model.ClientInfoQuery
import com.jetbrains.codeWithMe.model.ClientInfoResponse
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.jetbrains.codeWithMe.model.Transport

interface ConnectionApi {
  fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?)

  fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  )

  fun fetchConnectionInfo(request: ClientInfoQuery): ClientInfoResponse

  fun fetchStatus(request: StatusQuery): StatusResponse

  fun sendSessionInfo()

  /**
   * The result carries the session id and lookup token that the token stands for.
   */
  fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult
}
