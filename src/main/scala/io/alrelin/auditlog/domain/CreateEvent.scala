/*
 * Describes one audit entry: what happened, in which service and organisation, the acting user's
 * email and the affected resource. Event types and resource ids are sealed, so only the data
 * masking policy cases declared here can occur.
 */
package io.alrelin.auditlog.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.datamasking.PolicyName

final case class CreateEvent(
    tpe: EventType,
    description: String,
    service: Service,
    organizationId: OrganizationId,
    userId: Email,
    resourceId: ResourceId,
    encryptionKeyId: List[String],
    tags: Option[Map[String, String]]
)

sealed trait EventType

object EventType {
  object DataMasking {
    enum Policy extends EventType {
      case Upserted, Deleted
    }
  }
}

sealed trait ResourceId

object ResourceId {
  object DataMasking {
    final case class DataMaskingPolicy(policyName: PolicyName) extends ResourceId
  }
}

enum Service {
  case DataMasking
}
