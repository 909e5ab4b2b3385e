// Stand-in for the platform's audit log service, which is not part of this library: it keeps every
// event it is given, in order, in the Ref handed to it, and logs it.
package io.alrelin.audit.service

import io.alrelin.auditlog.domain.CreateEvent
import zio._

final case class InMemoryAuditLogService(events: Ref[Chunk[CreateEvent]]) extends AuditLogService {
  override def create(event: CreateEvent): Task[Unit] =
    events.update(_ :+ event) *> ZIO.logInfo(s"audit: $event")
}
