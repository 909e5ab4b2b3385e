/*
 * Checks PostgresPolicyRepository against the PostgreSQL database from Example.dataSource: an
 * upsert on an existing name, and counting across organisations. Tests run sequentially on a
 * shared database.
 */
package io.alrelin.datamasking.repository

import doobie.implicits._
import doobie.postgres.implicits._
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.datamasking.core.Rule
import io.alrelin.datamasking.example.Example
import io.alrelin.devtools.api.common.types.datamasking.Policy
import java.time.Instant
import zio._
import zio.test._
import zio.test.junit.JUnitRunnableSpec

class PostgresPolicyRepositorySpec extends JUnitRunnableSpec {
  /**
   * Drawing from 2 upward keeps organisation 1, used by Example, out of the tests, and a random id
   * keeps rows from earlier runs from matching.
   */
  private val newOrganization = ZIO.succeed(scala.util.Random.between(2, Int.MaxValue))
  private val policy          = Policy("GDPR", Rule.MaskAll, "PII", "high", Set("email"), None)

  def spec = suite("PostgresPolicyRepository")(
    test("an upsert on an existing name updates it and keeps created_by and created_at") {
      for {
        repo <- ZIO.service[PostgresPolicyRepository]
        org  <- newOrganization
        _    <- repo.upsert(ApiCaller.User(org, "alice@example.com"), "p", policy)
        // The test clock starts at the epoch, so the first upsert stamps both times at EPOCH;
        // after one hour the second upsert should move only updated_at, to EPOCH plus 3600
        // seconds, and leave created_by as the first caller.
        _    <- TestClock.adjust(1.hour)
        _    <- repo.upsert(ApiCaller.User(org, "bob@example.com"), "p", policy.copy(compliance = "PCI"))
        row  <- repo.run(
          sql"select compliance, created_by, created_at, updated_at from cdk_datamasking.policy where organization_id = $org"
            .query[(String, String, Instant, Instant)]
            .to[List]
        )
      } yield assertTrue(row == List(("PCI", "alice@example.com", Instant.EPOCH, Instant.EPOCH.plusSeconds(3600))))
    },
    test("countAll counts the policies of all organisations") {
      for {
        repo   <- ZIO.service[PostgresPolicyRepository]
        // Other organisations' rows already exist, so the count is compared with its value before
        // the two inserts rather than with 2.
        before <- repo.countAll()
        orgs   <- newOrganization.zip(newOrganization)
        _      <- repo.upsert(ApiCaller.User(orgs._1, "alice@example.com"), "p", policy)
        _      <- repo.upsert(ApiCaller.User(orgs._2, "alice@example.com"), "p", policy)
        after  <- repo.countAll()
      } yield assertTrue(after == before + 2)
    }
  ).provide(PostgresPolicyRepository.layer, Example.dataSource) @@ TestAspect.sequential
}
