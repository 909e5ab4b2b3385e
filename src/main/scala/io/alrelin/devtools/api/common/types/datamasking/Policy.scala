/*
 * Describes a masking policy as callers write it and, with its name, as it is read back: one rule
 * applied to a set of fields, under an optional scope. A scope includes resources (everything, a
 * cluster, a topic pattern, or a topic pattern on one cluster) and excludes users singly or by
 * group id. Rule, Resource, User and PolicyScope derive circe codecs.
 */
package io.alrelin.devtools.api.common.types.datamasking

import io.alrelin.admin.api.common.dtos.GroupId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.datamasking.core.{FieldName, Rule}
import io.alrelin.devtools.api.common.types.cluster.TopicNamePattern
import io.circe.Codec

type PolicyName = String

final case class Policy(
    compliance: String,
    maskingRule: Rule,
    kind: String,
    impact: String,
    fields: Set[FieldName],
    scope: Option[PolicyScope]
)

final case class PolicyWithName(
    name: PolicyName,
    compliance: String,
    maskingRule: Rule,
    kind: String,
    impact: String,
    fields: Set[FieldName],
    scope: Option[PolicyScope]
)

/**
 * Where a policy applies: on any included resource, except for the excluded users.
 */
final case class PolicyScope(include: List[Resource], exclude: List[User])

object PolicyScope {
  implicit val policyScopeCodec: Codec[PolicyScope] = Codec.AsObject.derived
}

enum Resource derives Codec.AsObject {
  case All
  case Cluster(id: ClusterId)
  case Topic(topicName: TopicNamePattern)
  case ClusterTopic(id: ClusterId, topicName: TopicNamePattern)
}

enum User derives Codec.AsObject {
  case Single(email: Email)
  case Group(id: GroupId)
}
