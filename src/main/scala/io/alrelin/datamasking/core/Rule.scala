/*
 * Defines how a field is masked and pairs each rule with the policy that defines it. Rules are
 * keyed by field name, so a field carries at most one rule and its policy.
 */
package io.alrelin.datamasking.core

import io.alrelin.devtools.api.common.types.datamasking.PolicyName
import io.circe.Codec

type FieldName = String

/**
 * How a field's value is masked.
 */
enum Rule derives Codec.AsObject {
  case MaskAll
  case MaskFirstN(n: Int)
}

final case class RuleWithPolicyName(rule: Rule, policyName: PolicyName)

final case class RulesWithPolicyName(rules: Map[FieldName, RuleWithPolicyName])

object RulesWithPolicyName {
  val empty: RulesWithPolicyName = RulesWithPolicyName(Map.empty)
}
