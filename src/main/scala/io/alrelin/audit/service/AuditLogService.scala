/*
 * Receives audit events; PolicyService writes succeed even when recording fails.
 */
package io.alrelin.audit.service

import io.alrelin.auditlog.domain.CreateEvent
import zio._

trait AuditLogService {
  def create(event: CreateEvent): Task[Unit]
}
