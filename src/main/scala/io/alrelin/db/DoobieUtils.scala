package io.alrelin.db

import doobie.ConnectionIO
import io.github.gaelrenoux.tranzactio.doobie.Database
import javax.sql.DataSource
import zio._

trait DoobieUtils {
  def database: Database

  /**
   * Runs the query in its own transaction; a storage failure is a defect.
   */
  def run[A](query: ConnectionIO[A]): UIO[A] = database.transactionOrDie(query)
}

object DoobieUtils {
  def buildLayer[D: Tag, A: Tag](dataSource: D => DataSource, make: Database => A): URLayer[D, A] =
    ZLayer.fromFunction((d: D) => make(new Database(dataSource(d))))
}
