/*
 * Command-line demo: with two arguments it trades a one-time token for session credentials and
 * prints them. Otherwise it registers the session, connects each client id, prints the status and
 * the first client's info, disconnects that client, and prints the status again.
 */
package com.intellij.cwm.connection

import com.jetbrains.codeWithMe.model.ClientInfoQuery
import com.jetbrains.codeWithMe.model.StatusQuery
import com.jetbrains.codeWithMe.model.Transport

// Arguments: <lobby url> <session id> <lookup token> <client id>..., or <lobby url> <one-time token>
fun main(args: Array<String>) {
  if (args.size == 2) {
    println(ConnectionClient(TokenConnectionConfig(args[0])).exchangeOneTimeToken(args[1]))
    return
  }
  val started = System.currentTimeMillis()
  val client = ConnectionClient(SessionConnectionConfig(args[0], args[1], args[2]))
  // At least one client id is needed, because the first one is queried and then disconnected.
  val clientIds = args.drop(3)
  client.sendSessionInfo()
  clientIds.forEach { client.connect(Transport.DIRECT, it, "$it-host", null) }
  println(client.fetchStatus(StatusQuery(args[1])))
  println(client.fetchConnectionInfo(ClientInfoQuery(clientIds[0])))
  client.disconnect(Transport.DIRECT, System.currentTimeMillis() - started, "example done", clientIds[0], "${clientIds[0]}-host", null)
  println(client.fetchStatus(StatusQuery(args[1])))
}
