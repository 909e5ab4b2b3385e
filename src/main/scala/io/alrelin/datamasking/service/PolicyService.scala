/*
 * Manages an organization's data-masking policies and works out which masking rule applies to each
 * field for a given cluster, topic and user. Writes go through upsert, which loads the
 * organization's policies once and uses them both for the licence limit and for a field-overlap
 * check against other policies whose include scopes overlap. Reads go getRules, then
 * ruleByFieldWithFiltering, then getFilteredRules, which looks up the user's groups, filters
 * policies by include and exclude scope and flattens them into field-to-rule pairs. The live layer
 * wraps PolicyServiceLive in AuditLoggedPolicyService, so audit events are written only after the
 * inner call succeeds.
 */
package io.alrelin.datamasking.service

import io.alrelin.admin.api.common.dtos.GroupId
import io.alrelin.admin.service.GroupService
import io.alrelin.admin.service.PlatformLicenseService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.auditlog.domain.EventType.DataMasking.{Policy => PolicyEvent}
import io.alrelin.auditlog.domain.ResourceId.DataMasking.DataMaskingPolicy
import io.alrelin.auditlog.domain.Service
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.datamasking.core.{FieldName => FieldTagName}
import io.alrelin.datamasking.core.Rule
import io.alrelin.datamasking.core.RuleWithPolicyName
import io.alrelin.datamasking.core.RulesWithPolicyName
import io.alrelin.datamasking.repository.PolicyRepository
import io.alrelin.devtools.api.common.types.cluster.TopicNamePattern
import io.alrelin.devtools.api.common.types.datamasking.Policy
import io.alrelin.devtools.api.common.types.datamasking.PolicyName
import io.alrelin.devtools.api.common.types.datamasking.PolicyScope
import io.alrelin.devtools.api.common.types.datamasking.PolicyWithName
import io.alrelin.devtools.api.common.types.datamasking.Resource
import io.alrelin.devtools.api.common.types.datamasking.User
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind
import zio._

/**
 * Keeps the masking rule together with the name of the policy it came from, so a masked field can
 * be traced back to its policy.
 */
final case class PolicyNameWithRule(maskingRule: Rule, policy: PolicyName)

trait PolicyService {
  def upsert(userIdentity: ApiCaller.User, policyName: PolicyName, policy: Policy): IO[
    PolicyService.ConflictingPolicy | PolicyService.NumberOfMaxPolicyReached,
    Unit
  ]

  def remove(userIdentity: ApiCaller.User, policyName: PolicyName): UIO[Unit]

  def policies(userIdentity: ApiCaller.User): UIO[List[PolicyWithName]]

  /**
   * Yields one pair per field of every policy in the organization, with no scope filtering.
   */
  def ruleByField(organizationId: OrganizationId): UIO[List[(FieldTagName, PolicyNameWithRule)]]

  def getRules(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topicName: TopicNamePattern,
      email: Option[Email]
  ): Task[RulesWithPolicyName]

  /**
   * Flattens the scope-filtered policies into one pair per field. For example, policy P with
   * fields [a, b] and rule R yields (a, R/P) and (b, R/P); a field listed in two policies yields
   * two pairs.
   */
  def ruleByFieldWithFiltering(
      organizationId: OrganizationId,
      userMail: Option[Email],
      clusterId: ClusterId,
      topic: TopicNamePattern
  ): IO[PolicyService.UserNotFoundError, List[(FieldTagName, PolicyNameWithRule)]] =
    getFilteredRules(organizationId, userMail, clusterId, topic).map(
      _.flatMap(namedPolicy =>
        namedPolicy.fields.map(field =>
          field -> PolicyNameWithRule(maskingRule = namedPolicy.maskingRule, policy = namedPolicy.name)
        )
      )
    )

  def getFilteredRules(
      organizationId: OrganizationId,
      userMail: Option[Email],
      clusterId: ClusterId,
      topic: TopicNamePattern
  ): IO[PolicyService.UserNotFoundError, List[PolicyWithName]]
}

object PolicyService {
  /**
   * The message lists both sets in brackets, e.g. fields {email} and policies {p1} give "Fields
   * [email] of this policy already attached to [p1] policies".
   */
  final case class ConflictingPolicy(policies: Set[PolicyName], fields: Set[FieldTagName])
      extends ConsoleError(
        ConsoleErrorKind.Conflict,
        "Conflicting policy",
        s"Fields ${fields.mkString("[", ",", "]")} of this policy already attached to ${policies.mkString("[", ",", "]")} policies",
        detail = None
      )

  final case class NumberOfMaxPolicyReached(maxPolicy: Int)
      extends ConsoleError(
        ConsoleErrorKind.Forbidden,
        "Number of max policy reached",
        s"Number of max policy reached ($maxPolicy)",
        detail = None
      )

  /**
   * id is the user's email, or "unknown" when no email was given.
   */
  final case class UserNotFoundError(id: String)
      extends ConsoleError(
        ConsoleErrorKind.NotFound,
        "User not found",
        s"User $id not found",
        detail = None
      )

  /**
   * The audit wrapper sits outside the live service, so it sees the delegate's outcome before
   * logging anything.
   */
  val live
      : URLayer[AuditLogService & PolicyRepository & GroupService & PlatformLicenseService, PolicyService] =
    ZLayer(
      for {
        auditLogService <- ZIO.service[AuditLogService]
        repository      <- ZIO.service[PolicyRepository]
        groupService    <- ZIO.service[GroupService]
        licenseService  <- ZIO.service[PlatformLicenseService]
      } yield new AuditLoggedPolicyService(auditLogService)(
        new PolicyServiceLive(repository, groupService, licenseService)
      )
    )

  /**
   * Every call succeeds without touching storage; reads return empty lists and getRules returns
   * RulesWithPolicyName.empty.
   */
  val noOp: ULayer[PolicyService] = ZLayer.succeed(new PolicyService {
    override def upsert(
        userIdentity: ApiCaller.User,
        policyName: PolicyName,
        policy: Policy
    ): IO[ConflictingPolicy | NumberOfMaxPolicyReached, Unit] = ZIO.unit

    override def remove(userIdentity: ApiCaller.User, policyName: PolicyName): UIO[Unit] = ZIO.unit

    override def policies(userIdentity: ApiCaller.User): UIO[List[PolicyWithName]] = ZIO.succeed(List.empty)

    override def ruleByField(organizationId: OrganizationId): UIO[List[(FieldTagName, PolicyNameWithRule)]] =
      ZIO.succeed(
        List.empty
      )

    override def getRules(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        topicName: TopicNamePattern,
        email: Option[Email]
    ): Task[RulesWithPolicyName] = ZIO.succeed(RulesWithPolicyName.empty)

    override def getFilteredRules(
        organizationId: OrganizationId,
        userMail: Option[Email],
        clusterId: ClusterId,
        topic: TopicNamePattern
    ): IO[UserNotFoundError, List[PolicyWithName]] = ZIO.succeed(List.empty)

  })
}

final class PolicyServiceLive(
    policyRepository: PolicyRepository,
    groupService: GroupService,
    licenseService: PlatformLicenseService
) extends PolicyService {

  override def upsert(
      userIdentity: ApiCaller.User,
      policyName: PolicyName,
      policy: Policy
  ): IO[PolicyService.ConflictingPolicy | PolicyService.NumberOfMaxPolicyReached, Unit] =
    // The policy list is read once and feeds both the limit check and the conflict check.
    for {
      existingPolicies    <- policyRepository.policies(userIdentity.organizationId)
      conflictingPolicies = findConflictingPolicies(policyName, policy, existingPolicies)
      // Fields and policy names are deduplicated separately, so the error does not say which field
      // clashes with which policy.
      fields              = conflictingPolicies.map(_._1).toSet // fields for error details, if any
      policies            = conflictingPolicies.map(_._2).toSet // policies names for error details, if any
      license <- licenseService.getLicense
      // With no limit in the licence the Option is empty and no check runs. An update of an
      // existing name passes even at the limit: with limit 3 and 3 stored policies, a new name
      // fails and an existing name proceeds. This check runs first, so it wins when both errors
      // apply.
      _       <- ZIO.foreach(license.limits.dataMaskingPoliciesLimit) { maxPolicy =>
        ZIO
          .fail(PolicyService.NumberOfMaxPolicyReached(maxPolicy))
          .unless(existingPolicies.size < maxPolicy || existingPolicies.exists(_.name == policyName))
      }
      _       <- ZIO.fail(PolicyService.ConflictingPolicy(policies, fields)).unless(fields.isEmpty)
      // Reached only when both checks pass.
      _       <- policyRepository.upsert(userIdentity, policyName, policy)
    } yield ()

  /**
   * Removes by organization and name; the result has no error channel.
   */
  override def remove(userIdentity: ApiCaller.User, policyName: PolicyName): UIO[Unit] =
    policyRepository.remove(userIdentity.organizationId, policyName)

  override def policies(userIdentity: ApiCaller.User): UIO[List[PolicyWithName]] =
    policyRepository.policies(userIdentity.organizationId)

  /**
   * Same flattening as ruleByFieldWithFiltering, but over all stored policies whatever their
   * scope.
   */
  override def ruleByField(organizationId: OrganizationId): UIO[List[(FieldTagName, PolicyNameWithRule)]] =
    policyRepository
      .policies(organizationId)
      .map(
        _.flatMap(namedPolicy =>
          namedPolicy.fields.map(field =>
            field -> PolicyNameWithRule(maskingRule = namedPolicy.maskingRule, policy = namedPolicy.name)
          )
        )
      )

  /**
   * The group lookup runs only when an email is given and any failure becomes UserNotFoundError;
   * without an email the group set is empty and exclusions are skipped in filterExclude.
   */
  def getFilteredRules(
      organizationId: OrganizationId,
      userMail: Option[Email],
      clusterId: ClusterId,
      topic: TopicNamePattern
  ): IO[PolicyService.UserNotFoundError, List[PolicyWithName]] = for {
    // The email string is passed as the name to search by, and the id of the first element of each
    // result becomes the user's group set.
    userGroups <- ZIO
      .foreach(userMail)(userMail => groupService.findBy(organizationId, name = Some(userMail.toString), true))
      .map(_.map(_.map(group => group._1.id).toSet))
      .mapBoth(
        _ => PolicyService.UserNotFoundError(userMail.map(_.toString).getOrElse("unknown")),
        _.getOrElse(Set.empty)
      )
    policies <- policyRepository.policies(organizationId)
  } yield filterRules(userMail, userGroups, clusterId, topic, policies)

  /**
   * A policy without a scope is always kept; a scoped one must match the include list and not
   * exclude this user.
   */
  private def filterRules(
      userMail: Option[Email],
      groups: Set[GroupId],
      clusterId: ClusterId,
      topic: TopicNamePattern,
      allPolicies: List[PolicyWithName]
  ): List[PolicyWithName] =
    // Keep policies without scope or whose scope matches the context
    allPolicies.filter(policy =>
      policy.scope.forall(scope =>
        filterInclude(clusterId, topic, scope) &&
          filterExclude(userMail, groups, scope)
      )
    )

  /**
   * The candidate's own stored version is skipped, so re-saving a policy never conflicts with
   * itself. Example: candidate fields {email, ssn}, P1 fields {email}, overlapping scopes, gives
   * [(email, P1)].
   */
  private def findConflictingPolicies(
      candidatePolicyName: PolicyName,
      candidatePolicy: Policy,
      existingPolicies: List[PolicyWithName]
  ): List[(FieldTagName, PolicyName)] =
    existingPolicies.view
      .filter(_.name != candidatePolicyName) // not the candidate policy itself
      .flatMap { existingPolicy =>
        val commonFields = existingPolicy.fields.intersect(candidatePolicy.fields)
        if (commonFields.nonEmpty && scopesConflicting(candidatePolicy, existingPolicy))
          commonFields.map(_ -> existingPolicy.name)
        else List.empty
      }
      .toList

  /**
   * The licence is checked on every call; when masking is disabled no rules are returned. toMap
   * keeps the last pair for a field that appears in several policies.
   */
  override def getRules(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topicName: TopicNamePattern,
      email: Option[Email]
  ): ZIO[Any, Throwable, RulesWithPolicyName] =
    ZIO.ifZIO(licenseService.getLicense.map(_.isDataMaskingEnabled))(
      onTrue = ruleByFieldWithFiltering(organizationId, email, clusterId, topicName).map(newRules =>
        RulesWithPolicyName(
          newRules.toMap
            .map { case (k, v) => k -> RuleWithPolicyName(v.maskingRule, v.policy) }
        )
      ),
      onFalse = ZIO.succeed(RulesWithPolicyName.empty)
    )

  /**
   * "*abc*" matches any topic containing "abc"; a lone "*" strips to an empty string and so
   * matches every topic.
   */
  private def containsMatch(resourceTopic: String, topic: String): Boolean =
    resourceTopic.startsWith("*") && resourceTopic.endsWith("*") && topic.contains(resourceTopic.drop(1).dropRight(1))

  /**
   * "orders*" matches "orders-eu" because init drops the trailing asterisk.
   */
  private def prefixMatch(resourceTopic: String, topic: String): Boolean =
    resourceTopic.endsWith("*") && topic.startsWith(resourceTopic.init)

  /**
   * "*-eu" matches "orders-eu" because tail drops the leading asterisk.
   */
  private def suffixMatch(resourceTopic: String, topic: String): Boolean =
    resourceTopic.startsWith("*") && topic.endsWith(resourceTopic.tail)

  /**
   * Argument order is topic first, unlike the three helpers above.
   */
  private def sameTopic(topic: String, resourceTopic: String): Boolean =
    topic == resourceTopic

  /**
   * Only a leading or trailing asterisk acts as a wildcard; an asterisk in the middle, as in
   * "a*b", matches only by equality.
   */
  private def topicMatches(topic: String, resourceTopic: String): Boolean =
    sameTopic(topic, resourceTopic) ||
      containsMatch(resourceTopic, topic) ||
      prefixMatch(resourceTopic, topic) ||
      suffixMatch(resourceTopic, topic)

  /**
   * A scope whose include list is empty never applies.
   */
  private def filterInclude(clusterId: ClusterId, topic: String, scope: PolicyScope): Boolean =
    if (scope.include.isEmpty) false // block if no rules defined
    else
      scope.include.exists {
        case Resource.All                                      => true
        case Resource.Cluster(id)                              => clusterId == id
        case Resource.Topic(topicName)                         => topicMatches(topic, topicName)
        // Both the cluster and the topic pattern must match.
        case Resource.ClusterTopic(id, topicName) => clusterId == id && topicMatches(topic, topicName)
      }

  /**
   * With no email nobody is excluded, even when the exclude list names users. Groups come from the
   * lookup in getFilteredRules.
   */
  private def filterExclude(userMail: Option[Email], groups: Set[GroupId], scope: PolicyScope): Boolean =
    if (scope.exclude.isEmpty) true // don't block if no rules defined
    else
      userMail match {
        case None       => true // no user given
        case Some(mail) => !scope.exclude.exists {
            case User.Single(userEmail) => mail == userEmail
            case User.Group(id)         => groups.contains(id)
          }
      }

  /**
   * Compares two patterns, not a topic against a pattern. Two literal names conflict only when
   * equal; otherwise one leading and one trailing asterisk are stripped and either string
   * containing the other counts as overlap, e.g. "orders*" and "orders-eu" give "orders" inside
   * "orders-eu". "*" strips to an empty string and so overlaps every pattern.
   */
  private def topicsMatch(resourceTopic1: String, resourceTopic2: String): Boolean =
    if (
      !resourceTopic1.startsWith("*") && !resourceTopic1.endsWith("*") &&
      !resourceTopic2.startsWith("*") && !resourceTopic2.endsWith("*")
    ) resourceTopic1 == resourceTopic2
    else {
      val noAsterisk1 = resourceTopic1.stripPrefix("*").stripSuffix("*")
      val noAsterisk2 = resourceTopic2.stripPrefix("*").stripSuffix("*")
      noAsterisk1.contains(noAsterisk2) || noAsterisk2.contains(noAsterisk1)
    }

  private def resourcesConflicting(res1: Resource, res2: Resource): Boolean =
    (res1, res2) match {
      case (Resource.Topic(t1), Resource.Topic(t2))                   => topicsMatch(t1, t2)
      case (Resource.Cluster(c1), Resource.Cluster(c2))               => c1 == c2
      // Cluster-topic pairs need the same cluster and overlapping topic patterns.
      case (Resource.ClusterTopic(c1, t1), Resource.ClusterTopic(c2, t2)) =>
        c1 == c2 && topicsMatch(t1, t2)
      // A plain topic applies on every cluster, so only the topic patterns are compared.
      case (Resource.ClusterTopic(_, t1), Resource.Topic(t2))             =>
        topicsMatch(t1, t2)
      case (Resource.Topic(t1), Resource.ClusterTopic(_, t2))             =>
        topicsMatch(t1, t2)
      // A whole cluster overlaps any topic on that same cluster.
      case (Resource.Cluster(c1), Resource.ClusterTopic(c2, _))           => c1 == c2
      case (Resource.ClusterTopic(c1, _), Resource.Cluster(c2))           => c1 == c2
      // Any other pairing counts as overlapping: All against anything, and Cluster against Topic,
      // since the topic may live on that cluster.
      case _                  => true
    }

  /**
   * A missing scope on either side counts as applying everywhere, hence a conflict. With both
   * scopes set, any overlapping pair of include resources conflicts; exclude lists are ignored,
   * and an empty include list on either side never conflicts.
   */
  private def scopesConflicting(candidatePolicy: Policy, existingPolicy: PolicyWithName): Boolean =
    (candidatePolicy.scope, existingPolicy.scope) match {
      case (None, _) | (_, None) => true
      case (Some(cs), Some(es))  => cs.include.exists(res1 => es.include.exists(resourcesConflicting(res1, _)))
    }
}

/**
 * Read calls pass straight through; upsert and remove write an audit event only after the delegate
 * succeeds. ruleByFieldWithFiltering keeps the trait default, which calls this wrapper's
 * getFilteredRules and so reaches the delegate.
 */
private[service] class AuditLoggedPolicyService(auditLogService: AuditLogService)(delegate: PolicyService)
    extends PolicyService {
  override def getRules(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topicName: TopicNamePattern,
      email: Option[Email]
  ): Task[RulesWithPolicyName]                                       = delegate.getRules(organizationId, clusterId, topicName, email)
  def ruleByField(organizationId: OrganizationId)                    = delegate.ruleByField(organizationId)
  def policies(userIdentity: ApiCaller.User): UIO[List[PolicyWithName]] =
    delegate.policies(userIdentity)

  def upsert(
      userIdentity: ApiCaller.User,
      policyName: PolicyName,
      policy: Policy
  ): IO[PolicyService.ConflictingPolicy | PolicyService.NumberOfMaxPolicyReached, Unit] =
    // `<*` keeps the delegate's result, and `.ignore` keeps an audit failure from failing a saved
    // upsert. If the delegate fails, no event is written.
    delegate.upsert(userIdentity, policyName, policy) <*
      auditLogService.create(
        CreateEvent(
          tpe = PolicyEvent.Upserted,
          s"Policy $policyName upserted",
          service = Service.DataMasking,
          organizationId = userIdentity.organizationId,
          userId = userIdentity.userEmail,
          resourceId = DataMaskingPolicy(policyName),
          encryptionKeyId = List.empty,
          tags = None
        )
      ).ignore

  def remove(userIdentity: ApiCaller.User, policyName: PolicyName): UIO[Unit] =
    // remove has no error channel, so an event is attempted on every completed call; audit
    // failures are ignored as in upsert.
    delegate.remove(userIdentity, policyName) <*
      auditLogService
        .create(
          CreateEvent(
            tpe = PolicyEvent.Deleted,
            s"Policy $policyName removed",
            service = Service.DataMasking,
            organizationId = userIdentity.organizationId,
            userId = userIdentity.userEmail,
            resourceId = DataMaskingPolicy(policyName),
            encryptionKeyId = List.empty,
            tags = None
          )
        )
        .ignore

  /**
   * Filtering reads are not audited.
   */
  def getFilteredRules(
      organizationId: OrganizationId,
      userMail: Option[Email],
      clusterId: ClusterId,
      topic: TopicNamePattern
  ): IO[PolicyService.UserNotFoundError, List[PolicyWithName]] =
    delegate.getFilteredRules(organizationId, userMail, clusterId, topic)
}
