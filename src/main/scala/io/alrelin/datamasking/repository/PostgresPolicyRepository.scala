/*
 * Stores data-masking policies for each organization in the Postgres table cdk_datamasking.policy,
 * using doobie queries passed through the inherited run helper. Scope goes in a jsonb column,
 * masking rules as compact JSON text, and field sets as lists. A row is identified by policy name
 * plus organization, so upsert replaces an existing policy rather than adding a duplicate. The
 * companion layer builds the repository from the data source of a DatamaskingDataSource.
 */
package io.alrelin.datamasking.repository

import doobie.postgres.circe.jsonb.implicits._
import doobie.postgres.implicits._
import doobie.implicits._
import doobie.{Get, Put, Read}
import io.circe.parser._
import io.circe.syntax.EncoderOps
import io.circe.Json
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.DatamaskingDataSource
import io.alrelin.datamasking.core.{FieldName, Rule}
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.datamasking.PolicyScope
import io.alrelin.devtools.api.common.types.datamasking.PolicyScope.policyScopeCodec
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio._

import io.alrelin.devtools.api.common.types.datamasking.{Policy, PolicyName, PolicyWithName}

class PostgresPolicyRepository(val database: Database) extends PolicyRepository with DoobieUtils {

  /**
   * A stored scope that fails circe decoding becomes a doobie read error carrying the decoder's
   * message.
   */
  implicit val scopeGet: Get[PolicyScope] = Get[Json].temap(_.as[PolicyScope].left.map(_.message))
  implicit val scopePut: Put[PolicyScope] = Put[Json].tcontramap(_.asJson)

  /**
   * JSON syntax errors and decoding errors both end as the same string error through getMessage.
   */
  implicit val ruleGet: Get[Rule] = Get[String].temap(s => parse(s).flatMap(_.as[Rule]).left.map(_.getMessage))
  implicit val rulePut: Put[Rule] = Put[String].tcontramap(_.asJson.noSpaces)

  /**
   * Reading collapses duplicate field names and drops their stored order.
   */
  implicit val fieldNameSetRead: Read[Set[FieldName]] = Read[List[FieldName]].map(_.toSet)
  implicit val fieldNameSetPut: Put[Set[FieldName]]   = Put[List[String]].contramap(_.toList)

  override def upsert(
      userIdentity: User,
      policyName: PolicyName,
      policy: Policy
  ): UIO[Unit] =
    // One instant fills both created_at and updated_at on first insert. On conflict, created_by
    // and created_at keep their old values, and only the listed columns and updated_at change.
    for {
      now <- Clock.instant
      _ <-
        run(
          sql"""insert into cdk_datamasking.policy
               (name, compliance, masking_rule, kind, impact, fields, organization_id, created_by, created_at, updated_at, scope)
               values ($policyName, ${policy.compliance}, ${policy.maskingRule}, ${policy.kind}, ${policy.impact}, ${policy.fields.toList}, ${userIdentity.organizationId}, ${userIdentity.userEmail}, $now, $now, ${policy.scope})
               on conflict (name, organization_id) do update set
               compliance = ${policy.compliance},
               masking_rule = ${policy.maskingRule},
               kind = ${policy.kind},
               impact = ${policy.impact},
               fields = ${policy.fields},
               updated_at = $now,
               scope = ${policy.scope}
               """.update.run
        )
    } yield ()

  /**
   * Deleting a policy that does not exist affects zero rows, and the row count is discarded.
   */
  override def remove(
      organizationId: OrganizationId,
      policyName: PolicyName
  ): UIO[Unit] = run(
    sql"""
         delete from cdk_datamasking.policy where organization_id = $organizationId and name = $policyName
       """.update.run
  ).unit

  /**
   * The column order must match the field order that Read[PolicyWithName] expects.
   */
  override def policies(
      organizationId: OrganizationId
  ): UIO[List[PolicyWithName]] = run(
    sql"""
         select
           name, compliance, masking_rule, kind, impact, fields, scope
         from cdk_datamasking.policy where organization_id = $organizationId
       """.query[PolicyWithName].to[List]
  )

  /**
   * Counts rows across every organization, with no filter.
   */
  override def countAll(): UIO[Int] =
    run(sql"select count(*) from cdk_datamasking.policy".query[Int].unique)
}

object PostgresPolicyRepository {
  def layer: URLayer[DatamaskingDataSource, PostgresPolicyRepository] =
    DoobieUtils.buildLayer(_.datasource, new PostgresPolicyRepository(_))

}
