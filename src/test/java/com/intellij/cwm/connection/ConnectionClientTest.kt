/*
 * Tests run ConnectionClient against a lobby in the same process, with each test starting its own
 * server through lobby() and stop() shutting it down afterwards. The lines list records everything
 * the server prints: a "status path" line for each request, and an invitation line with a one-time
 * token for each session registration. Tests check client results and also these lines to see
 * which paths were hit and with what status.
 */
package com.intellij.cwm.connection

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientInfoQuery
import com.jetbrains.codeWithMe.model.ClientInfoResponse
import com.jetbrains.codeWithMe.model.IdentifierValue
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.jetbrains.codeWithMe.model.Transport
import com.sun.net.httpserver.HttpServer
import lobby.LobbyServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CopyOnWriteArrayList

class ConnectionClientTest {
  private val lines = CopyOnWriteArrayList<String>()
  private lateinit var server: HttpServer

  private fun lobby(legacy: Boolean = false): String {
    // Port 0 lets the system choose a free port; the server is kept in a field so stop() can close
    // it.
    server = LobbyServer(legacy, lines::add).start(0)
    return "http://127.0.0.1:${server.address.port}"
  }

  private fun sessionClient(url: String, lookupToken: String = "secret") =
    ConnectionClient(SessionConnectionConfig(url, "s1", lookupToken))

  /**
   * The session is registered first so that the lobby knows its lookup token before any connect.
   */
  private fun registeredSession(): ConnectionClient = sessionClient(lobby()).apply { sendSessionInfo() }

  private fun status(client: ConnectionClient) = client.fetchStatus(StatusQuery("s1")).connectedClientIds

  @AfterEach
  fun stop() = server.stop(0)

  @Test
  fun `connect stores the client that connection info answers`() {
    val client = registeredSession()
    client.connect(Transport.RELAY, "alice", "laptop", "alice@example.org")
    assertEquals(
      ClientInfoResponse(Transport.RELAY, IdentifierValue("laptop"), IdentifierValue("alice@example.org")),
      client.fetchConnectionInfo(ClientInfoQuery("alice"))
    )
  }

  @Test
  fun `status lists the session's clients and disconnect removes one`() {
    val client = registeredSession()
    client.connect(Transport.DIRECT, "bob", null, null)
    client.connect(Transport.DIRECT, "alice", null, null)
    // Bob connected first but is listed second, so the test expects the ids in sorted order.
    assertEquals(listOf("alice", "bob"), status(client))
    client.disconnect(Transport.DIRECT, 5, "closed", "bob", null, null)
    assertEquals(listOf("alice"), status(client))
  }

  @Test
  fun `session info issues a one-time token that names the session once`() {
    val url = lobby()
    sessionClient(url).sendSessionInfo()
    // The token is the last space-separated word of the single invitation line for session s1.
    val token = lines.single { it.startsWith("invitation to session s1") }.substringAfterLast(' ')
    val client = ConnectionClient(TokenConnectionConfig(url))
    assertEquals(TokenExchangeResult("s1", "secret"), client.exchangeOneTimeToken(token))
    // A second exchange of the same token must fail with 403, so a token can be exchanged only
    // once.
    assertEquals(403, assertThrows<ErrorHttpResponseException> { client.exchangeOneTimeToken(token) }.responseCode)
  }

  @Test
  fun `a wrong lookup token is refused and only logged`() {
    val url = lobby()
    sessionClient(url).sendSessionInfo()
    val intruder = sessionClient(url, "guess")
    // The refused connect does not throw here; the test expects only a logged 403 and a session
    // that stays empty.
    intruder.connect(Transport.DIRECT, "mallory", null, null)
    assertEquals(emptyList<String>(), status(intruder))
    assertEquals("403 /api/v2/connect", lines.last { it.endsWith("connect") })
  }

  @Test
  fun `an older lobby gets the legacy requests and lacks the rest`() {
    val client = sessionClient(lobby(legacy = true))
    client.connect(Transport.DIRECT, "alice", null, null)
    client.disconnect(Transport.DIRECT, 5, "closed", "alice", null, null)
    // Each v2 call is expected to get a 404 and then be retried on its legacy path, which answers
    // 200.
    assertEquals(
      listOf("404 /api/v2/connect", "200 /api/connect", "404 /api/v2/disconnect", "200 /api/disconnect"),
      lines
    )
    // Status has no legacy path, so the 404 is expected to surface as EndpointNotFoundException.
    assertThrows<EndpointNotFoundException> { status(client) }
  }

  @Test
  fun `a config of the wrong type is refused`() {
    val url = lobby()
    // A token config cannot connect a session, and a session config cannot exchange tokens; both
    // must be refused.
    assertThrows<IllegalArgumentException> { ConnectionClient(TokenConnectionConfig(url)).connect(Transport.DIRECT, "alice", null, null) }
    assertThrows<IllegalArgumentException> { sessionClient(url).exchangeOneTimeToken("token") }
  }
}
