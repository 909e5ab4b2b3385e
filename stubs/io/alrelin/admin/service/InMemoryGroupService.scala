// Stand-in for the platform's group service, which is not part of this library: each
// organisation's groups, with their members' emails, are given at construction and held in memory.
package io.alrelin.admin.service

import io.alrelin.admin.api.common.dtos.Group
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio._

final case class InMemoryGroupService(groups: Map[OrganizationId, List[(Group, List[Email])]]) extends GroupService {
  override def findBy(
      organizationId: OrganizationId,
      name: Option[String],
      byMember: Boolean
  ): Task[List[(Group, List[Email])]] =
    ZIO.succeed(groups.getOrElse(organizationId, List.empty).filter { case (group, members) =>
      name.forall(n => if (byMember) members.contains(n) else group.name == n)
    })
}
