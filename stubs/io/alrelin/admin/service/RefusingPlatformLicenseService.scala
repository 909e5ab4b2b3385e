// Stand-in for the platform's licence service: no licence server can be had here, so it always
// refuses. Its licence has data masking disabled and configures no policy limit.
package io.alrelin.admin.service

import zio._

object RefusingPlatformLicenseService extends PlatformLicenseService {
  override def getLicense: UIO[PlatformLicense] =
    ZIO.succeed(PlatformLicense(PlatformLicense.Limits(dataMaskingPoliciesLimit = None), isDataMaskingEnabled = false))
}
