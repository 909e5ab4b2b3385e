// Stand-in for tranzactio-doobie's Database, which no registry here serves: it runs a doobie
// ConnectionIO in one transaction on connections from a DataSource, through doobie's Transactor.
package io.github.gaelrenoux.tranzactio.doobie

import doobie.ConnectionIO
import doobie.implicits._
import doobie.util.transactor.Transactor
import javax.sql.DataSource
import zio._
import zio.interop.catz._

final class Database(dataSource: DataSource) {
  private val transactor =
    Transactor.fromDataSource[Task](dataSource, Runtime.defaultBlockingExecutor.asExecutionContext)

  def transactionOrDie[A](query: ConnectionIO[A]): UIO[A] = query.transact(transactor).orDie
}
