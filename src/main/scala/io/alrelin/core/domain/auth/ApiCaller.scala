/*
 * Identifies an API caller as a user of one organisation, by email.
 */
package io.alrelin.core.domain.auth

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

sealed trait ApiCaller

object ApiCaller {
  final case class User(organizationId: OrganizationId, userEmail: Email) extends ApiCaller
}
