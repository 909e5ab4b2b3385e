/*
 * Console errors carry a kind, a title and optional detail beside the message.
 */
package io.alrelin.errors

enum ConsoleErrorKind {
  case Conflict, Forbidden, NotFound
}

abstract class ConsoleError(val kind: ConsoleErrorKind, val title: String, message: String, val detail: Option[String])
    extends Exception(message)
