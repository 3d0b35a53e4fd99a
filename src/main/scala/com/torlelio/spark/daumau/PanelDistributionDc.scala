/*
 * For panels 1 and 2, reads each panel's platform ORC data and writes two CSVs. One holds summary
 * statistics of dc1, dc2, dt and pvi over all rows and over valid rows only. The other holds
 * per-province counts of each exploded use value.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.Stat.dist_percents
import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, SparkSession}

object PanelDistributionDc {

  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args)
    val input = args(0)
    val output = args(1)
    val spark = SparkTools.init_spark("panel_5.3_platform_dist")
    import spark.implicits._
    for (i <- 1 to 2) dc_dist_one_panel(spark, input, output, i)
    spark.stop()
  }

  def dc_dist_one_panel(spark: SparkSession, input: String, output: String, i: Int): Unit = {
    val df = spark.read.orc(input + s"/platform/panel$i")
    df.show(10, truncate=false)

    val dist = dc_distribution(df)
    SparkTools.write_csv_with_header(dist, output + s"/dc_distribution/panel$i", useRepartition = false)

    val action_uv = gen_action_uv(df)
    SparkTools.write_csv_with_header(action_uv, output + s"/platform_3d_action_uv/panel$i")
  }

  def dc_distribution(spark_df: DataFrame): DataFrame = {
    // Each _valid copy is null unless valid = 1; summary ignores nulls, so those columns describe
    // only valid rows while the plain columns describe every row.
    spark_df.selectExpr("dc1", "dc2", "dt", "pvi",
      "if(valid = 1, dc1, null) as dc1_valid",
      "if(valid = 1, dc2, null) as dc2_valid",
      "if(valid = 1, dt, null) as dt_valid",
      "if(valid = 1, pvi, null) as pvi_valid")
      .summary(dist_percents: _*)
  }

  def gen_action_uv(spark_df: DataFrame, col: String = "use"): DataFrame = {
    // explode emits one row per array element, so uv counts rows holding each value; rows with an
    // empty or null array contribute nothing.
    spark_df.selectExpr("panel", "prov", s"explode($col) as $col")
      .groupBy("panel", "prov", s"$col")
      .agg(expr("count(*) as uv"))
  }

}
