/*
 * Builds monthly retention counts: for each index value, province and first month, it counts how
 * many users were active in each listed month. main reads ORC, calls new_remain with fixed column
 * names and writes the result.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools._
import org.apache.spark.sql.functions._

object RuleRemain {

  def main(args: Array[String]): Unit = {
    check_args_length(args, 3)
    val input = args(0)
    val output = args(1)
    val months = args(2)

    val spark = init_spark("rule_remain")

    val df = spark.read.orc(input)
    df.show(5)

    val remain = new_remain(spark, df, months, "phone", "month", "province", "host")
    write_orc(remain, output)
    spark.stop()
  }

  def new_remain(spark: org.apache.spark.sql.SparkSession,
                 spark_df: org.apache.spark.sql.DataFrame,
                 months_string: String,
                 uidCol: String,
                 monthCol: String,
                 provinceCol: String,
                 indexCol: String
                ) = {
    import spark.implicits._

    // Only the months named in this comma-separated list become pivot columns, each trimmed of
    // spaces.
    val months = months_string.split(",").map(_.trim)
    val df0 = spark_df.selectExpr(uidCol, monthCol, provinceCol, s"explode($indexCol) as $indexCol")
    // first month each user appears
    val df1 = df0.groupBy(indexCol, provinceCol, uidCol).agg(min(monthCol).alias("start_month"))
    // 0/1 flag per month whether the user is active
    var df2 = df0.groupBy(indexCol, provinceCol, uidCol).pivot(monthCol, months).agg(count("*").cast("boolean").cast("int")).na.fill(0)
    // The sums below expect the flag columns to be named n_<month>.
    df2 = rename_add_prefix(df2, "n")

    val df = df1.join(df2, Seq(indexCol, provinceCol, uidCol), "inner")

    df.createOrReplaceTempView("t1")
    val s_sum = months
      .map(x => "n_" + x.trim())
      .map(x => s"sum(${x}) as ${x}")
      .mkString(", ")
    val query =
      s"""
            SELECT $indexCol, $provinceCol, start_month, $s_sum FROM t1
            GROUP BY $indexCol, $provinceCol, start_month
            """
    // Summing the 0/1 flags per start_month counts the cohort's users active in each month;
    // repartition(1) leaves a single partition.
    spark.sql(query).repartition(1)
  }
}
