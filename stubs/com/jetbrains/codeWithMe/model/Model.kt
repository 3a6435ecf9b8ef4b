// Stand-in for the lobby protocol's messages and their JSON serialization.
package com.jetbrains.codeWithMe.model

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.reflect.KClass

enum class Transport { DIRECT, RELAY }

data class IdentifierValue(val value: String)

data class ClientConnectedRequest(
  val sessionId: String,
  val sessionLookupToken: String,
  val transport: Transport,
  val connectionClientId: String,
  val clientMoniker: IdentifierValue?,
  val userSubject: IdentifierValue?
)

data class ClientDisconnectedRequest(
  val sessionId: String,
  val sessionLookupToken: String,
  val transport: Transport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String,
  val clientMoniker: IdentifierValue?,
  val userSubject: IdentifierValue?
)

data class LegacyClientConnectedRequest(val transport: Transport, val connectionClientId: String)

data class LegacyClientDisconnectedRequest(
  val transport: Transport,
  val connectionTimeMs: Long,
  val disconnectReason: String,
  val connectionClientId: String
)

data class ClientInfoQuery(val connectionClientId: String)

data class ClientInfoResponse(val transport: Transport, val clientMoniker: IdentifierValue?, val userSubject: IdentifierValue?)

data class StatusQuery(val sessionId: String)

data class StatusResponse(val connectedClientIds: List<String>)

data class TokenExchangeResult(val sessionId: String, val sessionLookupToken: String)

class ProtocolMapper(private val json: ObjectMapper) {
  fun encode(value: Any): String = json.writeValueAsString(value)

  fun <T : Any> decode(text: String, type: KClass<T>): T = json.readValue(text, type.java)
}

object ProtocolSerialization {
  val mapper = ProtocolMapper(jacksonObjectMapper())
}
