/*
 * Sends session connect, disconnect and session-info notices, status and client-info queries, and
 * one-time-token exchanges to the service at config.serviceUrl, and reports their outcome. Each
 * public method wraps its payload in a request object, and most go through executeRequest, which
 * calls executeHttpRequest and turns a 404 into EndpointNotFoundException. Session methods need a
 * SessionConnectionConfig and token exchange needs a TokenConnectionConfig, checked with require
 * before any request is sent. The companion object holds a lazily filled cache of the message
 * texts used in those checks and in log lines.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.remote.connection.requests.ClientInfoRequest
import com.intellij.cwm.remote.connection.requests.ConnectFallbackRequest
import com.intellij.cwm.remote.connection.requests.ConnectRequest
import com.intellij.cwm.remote.connection.requests.ConnectionRequest
import com.intellij.cwm.remote.connection.requests.DisconnectFallbackRequest
import com.intellij.cwm.remote.connection.requests.DisconnectRequest
import com.intellij.cwm.remote.connection.requests.OneTimeTokenRequest
import com.intellij.cwm.remote.connection.requests.SessionInfoRequest
import com.intellij.cwm.remote.connection.requests.StatusRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientConnectedRequest
import com.jetbrains.codeWithMe.model.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ClientInfoQuery
import com.jetbrains.codeWithMe.model.ClientInfoResponse
import com.jetbrains.codeWithMe.model.IdentifierValue
import com.jetbrains.codeWithMe.model.LegacyClientConnectedRequest
import com.jetbrains.codeWithMe.model.LegacyClientDisconnectedRequest
import com.jetbrains.codeWithMe.model.ProtocolSerialization
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

internal class ConnectionClient(
  private val config: ConnectionConfig
) : AbstractRpcClient(config), ConnectionApi {

  /**
   * A new URI is built on each call, so a malformed serviceUrl fails every request; in connect and
   * disconnect that URISyntaxException is not an IOException, so the Throwable clause logs it
   * instead of trying the fallback.
   */
  @Throws(URISyntaxException::class)
  override fun getUri(): URI = URI(config.serviceUrl)

  override fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // This check runs outside the try, so a wrong config type reaches the caller as
    // IllegalArgumentException rather than being logged.
    require(config is SessionConnectionConfig) { decodeString(1017603539, -1017593108, -1017579070) }

    try {
      val request = ConnectRequest(
        getUri(),
        ClientConnectedRequest(
          config.sessionId, config.sessionLookupToken,
          transport, connectionClientId,
          connectedClientMoniker?.let(::IdentifierValue),
          connectedUserSubject?.let(::IdentifierValue)
        )
      )

      // The decoded result is discarded; only whether the call throws matters.
      executeRequest<ConnectResult>(request)
    }
    catch (e: IOException) {
      // On an IOException the notice is resent in the legacy form, which carries no session id,
      // lookup token, moniker or subject.
      logger.info(decodeString(1017603540, 1017604755, -1017579070), e)
      val request = ConnectFallbackRequest(
        getUri(),
        LegacyClientConnectedRequest(
          transport, connectionClientId
        )
      )
      // This call sits inside a catch block, so its own failure propagates to the caller and is
      // not caught by the Throwable clause below.
      executeHttpRequest(
        request.service.baseUrl, request.path, request.method, request.body, request.headers,
        ProtocolSerialization.mapper::decode, ConnectResult::class, request.requestSettings
      )
    }
    catch (throwable: Throwable) {
      // Any other failure, including EndpointNotFoundException from executeRequest, is logged and
      // swallowed, so connect returns normally.
      logger.warn(decodeString(1017603541, 1017597634, -1017579070), throwable)
    }
  }

  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // Same pattern as connect: a config check outside the try, the full notice first, a legacy
    // resend on IOException, and other errors logged.
    require(config is SessionConnectionConfig) { decodeString(-1277938344, 1277949359, 1277929795) }

    try {
      val request = DisconnectRequest(
        getUri(),
        ClientDisconnectedRequest(
          config.sessionId, config.sessionLookupToken,
          transport, connectionTimeMs,
          disconnectReason, connectionClientId,
          disconnectedClientMoniker?.let(::IdentifierValue),
          disconnectedUserSubject?.let(::IdentifierValue)
        )
      )
      executeRequest<ConnectResult>(request)
    }
    catch (e: IOException) {
      logger.info(decodeString(-1277938341, -1277940987, 1277929795), e)
      val request = DisconnectFallbackRequest(
        getUri(),
        LegacyClientDisconnectedRequest(
          transport, connectionTimeMs,
          disconnectReason, connectionClientId
        )
      )
      executeHttpRequest(
        request.service.baseUrl, request.path, request.method, request.body, request.headers,
        ProtocolSerialization.mapper::decode, ConnectResult::class, request.requestSettings
      )
    }
    catch (throwable: Throwable) {
      logger.warn(decodeString(-1277938342, -1277938528, 1277929795), throwable)
    }
  }

  /**
   * No config check applies here; HTTP errors propagate, with a 404 surfacing as
   * EndpointNotFoundException.
   */
  override fun fetchConnectionInfo(request: ClientInfoQuery): ClientInfoResponse {
    val rpcRequest = ClientInfoRequest(
      getUri(),
      request
    )
    return executeRequest<ClientInfoResponse>(rpcRequest)
  }

  override fun fetchStatus(request: StatusQuery): StatusResponse {
    val rpcRequest = StatusRequest(
      getUri(),
      request
    )
    return executeRequest<StatusResponse>(rpcRequest)
  }

  override fun sendSessionInfo() {
    // There is no try here, so unlike connect and disconnect every failure reaches the caller.
    require(config is SessionConnectionConfig) { decodeString(-382118756, 382112875, 382126215) }

    val request = SessionInfoRequest(
      getUri(),
      SessionInfo(
        config.sessionId,
        config.sessionLookupToken
      )
    )
    executeRequest<ConnectResult>(request)
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult {
    // This is the one method that requires a TokenConnectionConfig rather than a
    // SessionConnectionConfig.
    require(config is TokenConnectionConfig) { decodeString(-7503838, 7481487, 7478335) }

    val request = OneTimeTokenRequest(
      getUri(),
      oneTimeToken
    )
    // executeRequest is bypassed here, so a 404 arrives as ErrorHttpResponseException rather than
    // EndpointNotFoundException.
    return executeHttpRequest(
      request.service.baseUrl, request.path, request.method, request.body, request.headers,
      ProtocolSerialization.mapper::decode, TokenExchangeResult::class, request.requestSettings
    ).first
  }

  /**
   * The type parameter is reified so TResp::class can be passed as the runtime class to decode
   * into; only the first element of the returned pair is kept.
   */
  private inline fun <reified TResp : Any> executeRequest(request: ConnectionRequest): TResp {
    try {
      return executeHttpRequest(
        request.service.baseUrl,
        request.path,
        request.method,
        request.body,
        request.headers,
        ProtocolSerialization.mapper::decode,
        TResp::class,
        request.requestSettings
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      // a missing endpoint is reported with its own exception type
      if (e.responseCode == 404) {
        // The original exception is kept as the cause so the response details stay available.
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  companion object {
    /**
     * In the init loop, character i of a chunk is mixed with entry i % 7 of this array.
     */
    private val CHUNK_KEYS = intArrayOf(97, 39, 49, 66, 68, 122, 111)

    /**
     * The table has 256 entries, one for each value of the low byte of a string's first character.
     */
    private val SEED_TABLE = intArrayOf(
      199, 246, 30, 171, 218, 59, 206, 129, 213, 68,
      56, 162, 139, 236, 78, 15, 238, 72, 77, 142,
      89, 254, 255, 42, 18, 57, 227, 96, 166, 155,
      7, 239, 169, 49, 156, 226, 178, 125, 55, 54,
      61, 98, 168, 123, 157, 191, 82, 119, 127, 97,
      172, 242, 147, 69, 37, 2, 230, 51, 86, 174,
      201, 140, 194, 197, 217, 253, 187, 33, 22, 249,
      52, 65, 240, 228, 204, 21, 190, 9, 163, 159,
      87, 146, 183, 122, 250, 118, 60, 110, 107, 106,
      214, 29, 244, 224, 245, 102, 39, 207, 154, 184,
      36, 35, 100, 58, 132, 46, 85, 223, 251, 165,
      221, 177, 38, 148, 124, 76, 189, 128, 179, 121,
      32, 149, 153, 24, 81, 181, 235, 145, 151, 233,
      164, 175, 237, 170, 95, 28, 4, 209, 193, 31,
      195, 90, 71, 211, 220, 212, 19, 75, 5, 134,
      120, 62, 231, 205, 126, 80, 66, 203, 143, 17,
      70, 99, 50, 111, 173, 92, 243, 26, 12, 225,
      14, 216, 182, 13, 185, 88, 229, 160, 27, 144,
      219, 23, 101, 198, 113, 133, 109, 104, 34, 252,
      200, 130, 232, 79, 152, 41, 8, 234, 63, 138,
      196, 6, 112, 67, 48, 180, 16, 93, 141, 241,
      83, 47, 215, 0, 116, 192, 202, 114, 108, 161,
      64, 158, 84, 53, 1, 40, 43, 11, 10, 115,
      117, 167, 135, 25, 3, 208, 94, 45, 136, 73,
      186, 131, 210, 248, 176, 44, 103, 20, 150, 91,
      188, 74, 137, 222, 247, 105
    )

    // Encoded string table, decoded lazily by decodeString
    private val encodedStrings: Array<String?>
    /**
     * A cache parallel to encodedStrings; slot n holds the result for slot n once decodeString has
     * run for it.
     */
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var chunkLength = 13
      var position = -1
      var key = 67
      var lastPart = false
      // Each chunk is read starting at position + 1, and the character that follows the chunk
      // gives the next chunk's length.
      while (data.isNotEmpty()) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with the current key combined with CHUNK_KEYS.
          chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
          i++
        }
        while (i < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < data.length) {
          // position now points at the length character, and the position++ at the top of the loop
          // steps past it.
          chunkLength = data[position].code
          continue
        }
        if (lastPart) {
          break
        }
        // This sets up a second pass with a different key and initial chunk length, and lastPart
        // ends the loop after it.
        data = ""
        chunkLength = '6'.code
        position = -1
        key = 95
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    private fun decodeString(selector: Int, keyBits: Int, salt: Int): String {
      // Only the low 16 bits of selector xor salt xor the constant form the slot index.
      val index = (selector xor salt xor 0xffff9c12.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]?.toCharArray() ?: return ""
        // The seed depends on the stored first character, so each slot gets its own starting keys.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = keyBits xor salt
        // For example, if the low byte of mixed is 10 and the seed is 20, the result is -10, which
        // wraps to 246.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key comes from the second-lowest byte of mixed, offset by the same seed.
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within one byte and then XORed with the character just
            // produced, so each even-position character depends on the ones before it; for
            // example, key 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // Odd positions use their own key chain in the same way, independent of the even one.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is stored so later calls with the same index skip the work.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
