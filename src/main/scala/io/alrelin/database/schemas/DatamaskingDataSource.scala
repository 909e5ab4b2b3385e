/*
 * Wraps a JDBC DataSource so layers can require the data masking database.
 */
package io.alrelin.database.schemas

import javax.sql.DataSource

final case class DatamaskingDataSource(datasource: DataSource)
