/*
 * Base for clients that call a JSON-over-HTTP service: a subclass names the service with getUri
 * and sends each call through executeHttpRequest, which builds a request, sends it and waits for
 * the reply, throws on a non-2xx status and otherwise decodes the body. Every instance of every
 * subclass shares one HttpClient held in the companion.
 */
package com.intellij.cwm.connection

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.reflect.KClass

abstract class AbstractRpcClient(config: ConnectionConfig) {
  abstract fun getUri(): URI

  protected fun <T : Any> executeHttpRequest(
    baseUrl: URI,
    path: String,
    method: String,
    body: String,
    headers: Map<String, String>,
    decode: (String, KClass<T>) -> T,
    responseClass: KClass<T>,
    requestSettings: Duration
  ): Pair<T, Int> {
    val request = HttpRequest.newBuilder(baseUrl.resolve(path))
      .method(method, HttpRequest.BodyPublishers.ofString(body))
      .timeout(requestSettings)
    headers.forEach(request::header)
    val response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString())
    // A status of 404 throws here, before decode runs, so decode only sees bodies from replies in
    // the range 200 to 299.
    if (response.statusCode() !in 200..299) {
      throw ErrorHttpResponseException(response.statusCode(), response.body())
    }
    return decode(response.body(), responseClass) to response.statusCode()
  }

  companion object {
    val logger: Logger = LoggerFactory.getLogger(AbstractRpcClient::class.java)
    private val httpClient = HttpClient.newHttpClient()
  }
}
