package io.alrelin.admin.service

import io.alrelin.admin.api.common.dtos.Group
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio._

trait GroupService {

  /**
   * The organisation's groups with their members' emails. A given name keeps the groups of that
   * name or, with byMember, the groups that have a member with that email.
   */
  def findBy(organizationId: OrganizationId, name: Option[String], byMember: Boolean): Task[List[(Group, List[Email])]]
}
