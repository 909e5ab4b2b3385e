/*
 * Exercises PolicyService.live end to end on PostgreSQL with in-memory group, audit and licence
 * services. It covers read-back, removal per organisation, field-to-rule pairs, scope filtering,
 * failed group lookups, licence gating, conflict detection, the policy limit and failing audits.
 * Each test builds its own service for a fresh random organisation through live, so rows stored by
 * one test never show up in another's reads. The suite runs sequentially.
 */
package io.alrelin.datamasking.service

import io.alrelin.admin.api.common.dtos.Group
import io.alrelin.admin.service._
import io.alrelin.audit.service.{AuditLogService, InMemoryAuditLogService}
import io.alrelin.auditlog.domain.{CreateEvent, EventType}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.datamasking.core.{Rule, RulesWithPolicyName}
import io.alrelin.datamasking.example.Example
import io.alrelin.datamasking.repository.PostgresPolicyRepository
import io.alrelin.devtools.api.common.types.datamasking._
import zio._
import zio.test._
import zio.test.junit.JUnitRunnableSpec

class PolicyServiceSpec extends JUnitRunnableSpec {
  private val bob   = "bob@example.com"
  private val carol = "carol@example.com"

  /**
   * Every helper policy masks all with no exclusions; with no resources given, the scope includes
   * nothing, so such a policy never matches a topic.
   */
  private def policy(fields: Set[String], include: Resource*) =
    Policy("GDPR", Rule.MaskAll, "PII", "high", fields, Some(PolicyScope(include.toList, List.empty)))

  /**
   * Runs the body on PolicyService.live as the platform wires it, for a fresh organisation whose
   * group "support" holds carol, with a caller of that organisation and the audit events.
   */
  private def live[E](
      license: PlatformLicenseService = RefusingPlatformLicenseService,
      audit: Ref[Chunk[CreateEvent]] => AuditLogService = InMemoryAuditLogService(_),
      groups: Int => GroupService = org => InMemoryGroupService(Map(org -> List(Group("g-support", "support") -> List(carol))))
  )(body: (PolicyService, ApiCaller.User, Ref[Chunk[CreateEvent]]) => IO[E, TestResult]) = for {
    // Starting from 2 keeps organisation 1, which Example writes to, out of the tests.
    org     <- ZIO.succeed(scala.util.Random.between(2, Int.MaxValue))
    events  <- Ref.make(Chunk.empty[CreateEvent])
    // Layers are provided per call, so each test gets a service wired to its own group service,
    // audit Ref and licence.
    service <- ZIO.service[PolicyService].provide(
      PolicyService.live,
      PostgresPolicyRepository.layer,
      Example.dataSource,
      ZLayer.succeed(audit(events)),
      ZLayer.succeed(groups(org)),
      ZLayer.succeed(license)
    )
    result  <- body(service, ApiCaller.User(org, "alice@example.com"), events)
  } yield result

  def spec = suite("PolicyService")(
    test("upsert stores a policy that policies reads back as written, and is audited") {
      // Mixes a cluster topic with All and a single-user with a group exclusion, so the whole
      // scope must survive storage.
      val scope = PolicyScope(List(Resource.ClusterTopic("c1", "orders*"), Resource.All), List(User.Single(bob), User.Group("g1")))
      live() { (service, alice, events) =>
        for {
          _       <- service.upsert(alice, "cards", Policy("PCI", Rule.MaskFirstN(12), "PCI", "low", Set("card", "iban"), Some(scope)))
          // Dropping the scope checks that an absent scope reads back as None and not as an empty
          // one.
          _       <- service.upsert(alice, "emails", policy(Set("email")).copy(scope = None))
          stored  <- service.policies(alice)
          audited <- events.get
        } yield assertTrue(
          stored.toSet == Set(
            PolicyWithName("cards", "PCI", Rule.MaskFirstN(12), "PCI", "low", Set("card", "iban"), Some(scope)),
            PolicyWithName("emails", "GDPR", Rule.MaskAll, "PII", "high", Set("email"), None)
          ),
          audited.map(_.tpe) == Chunk(EventType.DataMasking.Policy.Upserted, EventType.DataMasking.Policy.Upserted)
        )
      }
    },
    test("remove deletes the caller's organisation's policy only, and is audited") {
      live() { (service, alice, events) =>
        // A second organisation stores the same name, showing that names only clash within one
        // organisation.
        val other = ApiCaller.User(alice.organizationId + 1, "dave@example.com")
        for {
          _       <- service.upsert(alice, "p", policy(Set("email")))
          _       <- service.upsert(other, "p", policy(Set("email")))
          _       <- service.remove(alice, "p")
          mine    <- service.policies(alice)
          theirs  <- service.policies(other)
          audited <- events.get
          // Runs after the events are read, so audited.last is this organisation's Deleted event;
          // it only clears the other row.
          _       <- service.remove(other, "p")
        } yield assertTrue(mine.isEmpty, theirs.map(_.name) == List("p"), audited.last.tpe == EventType.DataMasking.Policy.Deleted)
      }
    },
    test("ruleByField gives one pair per field of every policy") {
      live() { (service, alice, _) =>
        for {
          _     <- service.upsert(alice, "a", policy(Set("email", "phone"), Resource.All))
          _     <- service.upsert(alice, "b", policy(Set("card"), Resource.All))
          // Two policies over three fields give three pairs, each naming the policy its rule came
          // from.
          rules <- service.ruleByField(alice.organizationId)
        } yield assertTrue(rules.map((field, rule) => field -> rule.policy).toSet == Set("email" -> "a", "phone" -> "a", "card" -> "b"))
      }
    },
    test("getFilteredRules and ruleByFieldWithFiltering keep what the scope includes, less what it excludes") {
      // Includes everything but excludes one user, so only the user check decides whether it
      // applies.
      def excluding(field: String, user: User) = policy(Set(field)).copy(scope = Some(PolicyScope(List(Resource.All), List(user))))
      val policies = List(
        "nowhere"      -> policy(Set("f1")),
        "exact"        -> policy(Set("f2"), Resource.Topic("orders")),
        "prefix"       -> policy(Set("f3"), Resource.Topic("ord*")),
        "suffix"       -> policy(Set("f4"), Resource.Topic("*ers")),
        "contains"     -> policy(Set("f5"), Resource.Topic("*rde*")),
        "cluster"      -> policy(Set("f6"), Resource.Cluster("c1")),
        "clusterTopic" -> policy(Set("f7"), Resource.ClusterTopic("c1", "orders")),
        "otherCluster" -> policy(Set("f8"), Resource.ClusterTopic("c2", "orders")),
        "otherTopic"   -> policy(Set("f9"), Resource.Topic("payments")),
        "notBob"       -> excluding("f10", User.Single(bob)),
        "notSupport"   -> excluding("f11", User.Group("g-support"))
      )
      // For topic orders on cluster c1: exact, prefix ord*, suffix *ers and infix *rde* all match,
      // and so do cluster c1 and c1 with orders. otherCluster is on c2, otherTopic names payments,
      // and nowhere includes nothing.
      val applying = Set("exact", "prefix", "suffix", "contains", "cluster", "clusterTopic")
      live() { (service, alice, _) =>
        val names = (email: Option[String]) =>
          service.getFilteredRules(alice.organizationId, email, "c1", "orders").map(_.map(_.name).toSet)
        for {
          _        <- ZIO.foreachDiscard(policies)((name, p) => service.upsert(alice, name, p))
          // bob is in no group, so only notBob drops out; carol is in group g-support, so
          // notSupport drops out for her.
          forBob   <- names(Some(bob))
          forCarol <- names(Some(carol))
          // Without an email no user can be excluded, so both exclusion policies stay.
          noEmail  <- names(None)
          // The pairs for bob carry field f11 from notSupport and nothing from notBob.
          pairs    <- service.ruleByFieldWithFiltering(alice.organizationId, Some(bob), "c1", "orders")
        } yield assertTrue(
          forBob == applying + "notSupport",
          forCarol == applying + "notBob",
          noEmail == applying + "notBob" + "notSupport",
          pairs.map((field, rule) => field -> rule.policy).toSet == Set(
            "f2" -> "exact", "f3" -> "prefix", "f4" -> "suffix", "f5" -> "contains", "f6" -> "cluster", "f7" -> "clusterTopic",
            "f11" -> "notSupport"
          )
        )
      }
    },
    test("a failed group lookup is UserNotFoundError, and no lookup runs without an email") {
      // A group service that always fails, to show how the lookup error surfaces.
      val failing = new GroupService {
        def findBy(organizationId: Int, name: Option[String], byMember: Boolean) = ZIO.fail(new Exception("down"))
      }
      live(groups = _ => failing) { (service, alice, _) =>
        for {
          _       <- service.upsert(alice, "p", policy(Set("email"), Resource.All))
          // With an email, the lookup runs even though no policy excludes anyone, and its failure
          // becomes UserNotFoundError for that email; flip turns it into the value checked.
          failed  <- service.getFilteredRules(alice.organizationId, Some(bob), "c1", "orders").flip
          // Without an email, no lookup runs, so the failing service does not matter and p is
          // returned.
          noEmail <- service.getFilteredRules(alice.organizationId, None, "c1", "orders")
        } yield assertTrue(failed == PolicyService.UserNotFoundError(bob), noEmail.map(_.name) == List("p"))
      }
    },
    test("getRules gives no rules unless the licence enables data masking") {
      // The default licence has data masking disabled: filtering still finds the policy, while
      // getRules gives the empty result.
      live() { (service, alice, _) =>
        for {
          _        <- service.upsert(alice, "p", policy(Set("email"), Resource.All))
          matching <- service.getFilteredRules(alice.organizationId, None, "c1", "orders")
          rules    <- service.getRules(alice.organizationId, "c1", "orders", None)
        } yield assertTrue(matching.nonEmpty, rules == RulesWithPolicyName.empty)
      }
    },
    test("noOp accepts writes and reports nothing") {
      val alice = ApiCaller.User(1, "alice@example.com")
      for {
        // noOp needs no database or other layers.
        service <- ZIO.service[PolicyService].provide(PolicyService.noOp)
        written <- service.upsert(alice, "p", policy(Set("email"))).either
        stored  <- service.policies(alice)
        rules   <- service.getRules(1, "c1", "orders", None)
      } yield assertTrue(written.isRight, stored.isEmpty, rules == RulesWithPolicyName.empty)
    },
    test("conflicts: shared fields in overlapping scopes, none in disjoint ones nor with the policy's own version") {
      // Each case gives the existing policy's includes (None for no scope), the candidate's
      // includes and whether a conflict is expected. orders* and *ders can both match orders;
      // Cluster a overlaps Topic x, which may sit on a; ClusterTopic b x is disjoint from Cluster
      // a either way round.
      val cases: List[(Option[List[Resource]], List[Resource], Boolean)] = List(
        (None, List(Resource.Topic("orders")), true),
        (Some(List(Resource.All)), List(Resource.Topic("x")), true),
        (Some(List(Resource.Topic("orders*"))), List(Resource.Topic("*ders")), true),
        (Some(List(Resource.Topic("orders"))), List(Resource.Topic("payments")), false),
        (Some(List(Resource.Cluster("a"))), List(Resource.Topic("x")), true),
        (Some(List(Resource.Cluster("a"))), List(Resource.ClusterTopic("a", "x")), true),
        (Some(List(Resource.Cluster("a"))), List(Resource.ClusterTopic("b", "x")), false),
        (Some(List(Resource.ClusterTopic("b", "x"))), List(Resource.Cluster("a")), false)
      )
      live() { (service, alice, events) =>
        for {
          results <- ZIO.foreach(cases.zipWithIndex) { case ((existing, candidate, _), i) =>
            // Case i uses its own field and the names ei and ci, so cases never conflict with one
            // another; only the candidate's result is kept, as an Either.
            service.upsert(alice, s"e$i", policy(Set(s"f$i")).copy(scope = existing.map(PolicyScope(_, List.empty)))) *>
              service.upsert(alice, s"c$i", policy(Set(s"f$i"), candidate*)).either
          }
          // Candidate c1 was refused, so e1 alone holds f1, and re-upserting e1 with a wider scope
          // must not conflict with its own stored version.
          again   <- service.upsert(alice, "e1", policy(Set("f1"), Resource.All)).either
          audited <- events.get
        } yield assertTrue(
          results == cases.zipWithIndex.map { case ((_, _, conflict), i) =>
            if (conflict) Left(PolicyService.ConflictingPolicy(Set(s"e$i"), Set(s"f$i"))) else Right(())
          },
          again.isRight,
          audited.size == cases.size + results.count(_.isRight) + 1
        )
      }
    },
    test("the policy limit refuses new names only, and is checked before conflicts") {
      // A licence capping the count at one policy, with data masking disabled.
      val limited = new PlatformLicenseService {
        def getLicense = ZIO.succeed(PlatformLicense(PlatformLicense.Limits(Some(1)), isDataMaskingEnabled = false))
      }
      live(license = limited) { (service, alice, _) =>
        for {
          _        <- service.upsert(alice, "a", policy(Set("email"), Resource.All))
          // b shares the field email with a under an overlapping scope, yet the error is the
          // limit, so the limit is checked before conflicts.
          newName  <- service.upsert(alice, "b", policy(Set("email"), Resource.All)).either
          // Rewriting an existing name adds no policy, so the limit does not apply even with a new
          // field.
          sameName <- service.upsert(alice, "a", policy(Set("email", "phone"), Resource.All)).either
        } yield assertTrue(newName == Left(PolicyService.NumberOfMaxPolicyReached(1)), sameName.isRight)
      }
    },
    test("an audit failure does not fail upsert or remove") {
      // An audit service that always fails, which must not undo or fail the writes.
      val failing = new AuditLogService { def create(event: CreateEvent) = ZIO.fail(new Exception("down")) }
      live(audit = _ => failing) { (service, alice, _) =>
        for {
          upserted <- service.upsert(alice, "p", policy(Set("email"))).either
          stored   <- service.policies(alice)
          _        <- service.remove(alice, "p")
          left     <- service.policies(alice)
        } yield assertTrue(upserted.isRight, stored.size == 1, left.isEmpty)
      }
    }
  ) @@ TestAspect.sequential
}
