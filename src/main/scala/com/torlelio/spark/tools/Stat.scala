/*
 * Summary-statistic helpers: an approximate percentile with 0.001 relative error, and labels count
 * through max.
 */
package com.torlelio.spark.tools

import org.apache.spark.sql.DataFrame

object Stat {
  def percentile(spark_df: DataFrame, col: String, p: Double): Double = {
    spark_df.stat.approxQuantile(col, Array(p), 0.001)(0)
  }

  def dist_percents() = {
    Seq("count", "mean", "stddev", "min") ++ (1 until 100).map(_ + "%") ++ Seq("max")
  }

}
