/*
 * Declares storage for named data-masking policies grouped by organization; every operation
 * returns UIO, so none exposes a typed error.
 */
package io.alrelin.datamasking.repository

import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.datamasking.{Policy, PolicyName, PolicyWithName}
import zio._

trait PolicyRepository {
  /**
   * Unlike the other operations, upsert takes a caller User instead of an OrganizationId.
   */
  def upsert(userIdentity: User, policyName: PolicyName, policy: Policy): UIO[Unit]
  def remove(organizationId: OrganizationId, policyName: PolicyName): UIO[Unit]
  def policies(organizationId: OrganizationId): UIO[List[PolicyWithName]]
  def countAll(): UIO[Int]
}
