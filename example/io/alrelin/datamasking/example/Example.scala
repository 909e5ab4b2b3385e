// The library's start: wires PolicyService.live with PostgresPolicyRepository on PostgreSQL and the
// platform's stand-ins from stubs/, then calls the service for one organisation.
package io.alrelin.datamasking.example

import io.alrelin.admin.api.common.dtos.Group
import io.alrelin.admin.service.{GroupService, InMemoryGroupService, PlatformLicenseService, RefusingPlatformLicenseService}
import io.alrelin.audit.service.{AuditLogService, InMemoryAuditLogService}
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.database.schemas.DatamaskingDataSource
import io.alrelin.datamasking.core.Rule
import io.alrelin.datamasking.repository.{PolicyRepository, PostgresPolicyRepository}
import io.alrelin.datamasking.service.PolicyService
import io.alrelin.devtools.api.common.types.datamasking.{Policy, PolicyScope, Resource, User}
import org.postgresql.ds.PGSimpleDataSource
import zio._

/**
 * Runs the demo against PostgreSQL with in-memory group, audit and licence services; the specs
 * reuse dataSource, so both share one database.
 */
object Example extends ZIOAppDefault {

  /** The database, from the DATAMASKING_JDBC_URL setting. */
  val dataSource: ULayer[DatamaskingDataSource] = ZLayer.succeed {
    // The JDBC URL comes from DATAMASKING_JDBC_URL, with a local default when the variable is
    // unset.
    val ds = new PGSimpleDataSource()
    ds.setURL(
      sys.env.getOrElse("DATAMASKING_JDBC_URL", "jdbc:postgresql://localhost:5432/datamasking?user=postgres&password=postgres")
    )
    DatamaskingDataSource(ds)
  }

  private val alice   = ApiCaller.User(organizationId = 1, userEmail = "alice@example.com")
  private val support = Group("g-support", "support")

  private def program(events: Ref[Chunk[CreateEvent]]) = for {
    service <- ZIO.service[PolicyService]
    _       <- service.upsert(alice, "emails", Policy("GDPR", Rule.MaskAll, "PII", "high", Set("email", "phone"), None))
    _       <- service.upsert(
      alice,
      "cards",
      Policy("PCI", Rule.MaskFirstN(12), "PCI", "high", Set("card"), Some(PolicyScope(List(Resource.Topic("orders*")), List(User.Group(support.id)))))
    )
    // Reuses the field email from policy emails under a new name, so it may be refused as a
    // conflict; catchAll prints the refusal and lets the program continue.
    _       <- service.upsert(alice, "emails-again", Policy("GDPR", Rule.MaskAll, "PII", "low", Set("email"), None))
      .catchAll(refused => Console.printLine(s"refused: $refused"))
    _       <- service.policies(alice).flatMap(ps => Console.printLine(s"policies: $ps"))
    _       <- service.ruleByField(alice.organizationId).flatMap(rs => Console.printLine(s"ruleByField: $rs"))
    // Both users' topic matches cards' orders*, but only bob is in group support, which cards
    // excludes, so the card field should appear for carol and not for bob.
    _       <- ZIO.foreachDiscard(List("bob@example.com", "carol@example.com")) { user =>
      service
        .ruleByFieldWithFiltering(alice.organizationId, Some(user), "cluster-1", "orders-eu")
        .flatMap(rs => Console.printLine(s"rules on orders-eu for $user: $rs"))
    }
    // The licence service here has data masking disabled, so this prints empty rules.
    _       <- service.getRules(alice.organizationId, "cluster-1", "orders-eu", Some("carol@example.com"))
      .flatMap(rs => Console.printLine(s"getRules (unlicensed): $rs"))
    _       <- service.remove(alice, "cards")
    // countAll spans every organisation, so rows left by the specs in the same database are
    // counted too.
    _       <- ZIO.serviceWithZIO[PolicyRepository](_.countAll()).flatMap(n => Console.printLine(s"countAll: $n"))
    _       <- events.get.flatMap(es => Console.printLine(s"audit events: ${es.mkString("\n  ", "\n  ", "")}"))
  } yield ()

  override def run: Task[Unit] = for {
    // The Ref is made outside provide so the program can print what the audit service recorded.
    events <- Ref.make(Chunk.empty[CreateEvent])
    _      <- program(events).provide(
      PolicyService.live,
      PostgresPolicyRepository.layer,
      dataSource,
      ZLayer.succeed[AuditLogService](InMemoryAuditLogService(events)),
      ZLayer.succeed[GroupService](InMemoryGroupService(Map(alice.organizationId -> List(support -> List("bob@example.com"))))),
      ZLayer.succeed[PlatformLicenseService](RefusingPlatformLicenseService)
    )
  } yield ()
}
