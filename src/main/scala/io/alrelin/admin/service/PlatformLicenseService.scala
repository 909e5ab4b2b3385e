/*
 * A licence toggles data masking and may cap how many policies exist.
 */
package io.alrelin.admin.service

import zio._

final case class PlatformLicense(limits: PlatformLicense.Limits, isDataMaskingEnabled: Boolean)

object PlatformLicense {
  final case class Limits(dataMaskingPoliciesLimit: Option[Int])
}

trait PlatformLicenseService {
  def getLicense: UIO[PlatformLicense]
}
