// Stand-in for the lobby server, in memory on 127.0.0.1. Arguments: <port> [--legacy] (an older lobby: no /api/v2/ paths).
package lobby

import com.intellij.cwm.connection.ConnectResult
import com.intellij.cwm.connection.SessionInfo
import com.jetbrains.codeWithMe.model.ClientConnectedRequest
import com.jetbrains.codeWithMe.model.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ClientInfoQuery
import com.jetbrains.codeWithMe.model.ClientInfoResponse
import com.jetbrains.codeWithMe.model.LegacyClientConnectedRequest
import com.jetbrains.codeWithMe.model.LegacyClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ProtocolSerialization
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class LobbyServer(private val legacy: Boolean, private val print: (String) -> Unit = ::println) {
  private class Refused(val status: Int, message: String) : Exception(message)

  private val lookupTokens = ConcurrentHashMap<String, String>()
  private val sessionClients = ConcurrentHashMap<String, MutableSet<String>>()
  private val clients = ConcurrentHashMap<String, ClientInfoResponse>()
  private val oneTimeTokens = ConcurrentHashMap<String, SessionInfo>()

  fun start(port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      val (status, text) = try {
        200 to ProtocolSerialization.mapper.encode(answer(path, exchange.requestBody.readBytes().decodeToString()))
      }
      catch (e: Exception) {
        ((e as? Refused)?.status ?: 400) to "${e.message}"
      }
      print("$status $path")
      val bytes = text.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
  }

  private fun <T : Any> String.read(type: KClass<T>) = ProtocolSerialization.mapper.decode(this, type)

  private fun answer(path: String, body: String): Any = when (path.takeUnless { legacy && it.startsWith("/api/v2/") }) {
    "/api/connect" -> body.read(LegacyClientConnectedRequest::class).let {
      clients[it.connectionClientId] = ClientInfoResponse(it.transport, null, null)
      ConnectResult(true)
    }
    "/api/disconnect" -> {
      clients.remove(body.read(LegacyClientDisconnectedRequest::class).connectionClientId) ?: throw Refused(400, "client not connected")
      ConnectResult(true)
    }
    "/api/v2/session-info" -> body.read(SessionInfo::class).let {
      lookupTokens[it.sessionId] = it.sessionLookupToken
      sessionClients.putIfAbsent(it.sessionId, ConcurrentHashMap.newKeySet())
      val token = UUID.randomUUID().toString()
      oneTimeTokens[token] = it
      print("invitation to session ${it.sessionId}: one-time token $token")
      ConnectResult(true)
    }
    "/api/v2/connect" -> body.read(ClientConnectedRequest::class).let {
      clientsOf(it.sessionId, it.sessionLookupToken) += it.connectionClientId
      clients[it.connectionClientId] = ClientInfoResponse(it.transport, it.clientMoniker, it.userSubject)
      ConnectResult(true)
    }
    "/api/v2/disconnect" -> body.read(ClientDisconnectedRequest::class).let {
      if (!clientsOf(it.sessionId, it.sessionLookupToken).remove(it.connectionClientId)) throw Refused(400, "client not connected")
      clients.remove(it.connectionClientId)
      ConnectResult(true)
    }
    "/api/v2/client-info" -> clients[body.read(ClientInfoQuery::class).connectionClientId] ?: throw Refused(400, "unknown client")
    "/api/v2/status" -> StatusResponse(sessionClients[body.read(StatusQuery::class).sessionId]?.sorted() ?: throw Refused(400, "unknown session"))
    "/api/v2/token-exchange" -> oneTimeTokens.remove(body.read(String::class))
      ?.let { TokenExchangeResult(it.sessionId, it.sessionLookupToken) } ?: throw Refused(403, "unknown or used one-time token")
    else -> throw Refused(404, "no such endpoint: $path")
  }

  private fun clientsOf(sessionId: String, lookupToken: String): MutableSet<String> {
    if (lookupTokens[sessionId] != lookupToken) throw Refused(403, "wrong session or lookup token")
    return sessionClients.getValue(sessionId)
  }
}

fun main(args: Array<String>) {
  LobbyServer("--legacy" in args).start(args[0].toInt())
  println("lobby on http://127.0.0.1:${args[0]}")
}
