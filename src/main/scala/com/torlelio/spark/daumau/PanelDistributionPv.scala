/*
 * Reads panel ORC data carrying a pvs array and writes province uv through write_province_uv,
 * passing it the 3% percentile of pv over the listed days. It then writes pv, pv1 and pv2
 * percentile summaries for those same days.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.daumau.PanelHostAndProvinceDau.write_province_uv
import com.torlelio.spark.tools.{SparkTools, Stat}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.DataFrame

object PanelDistributionPv {

  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 3)
    val input = args(0)
    val output = args(1)
    val daysLocalPath = args(2)

    val spark = SparkTools.init_spark("panel_3_dist")
    import spark.implicits._
    val days = SparkTools.read_local_file(daysLocalPath)
    // The first three pvs elements become the pv, pv1 and pv2 columns used by the statistics
    // below.
    val df = spark.read.orc(input).selectExpr("*", "pvs[0] as pv", "pvs[1] as pv1", "pvs[2] as pv2")
    df.show(20, truncate=false)
    // month concatenated with day must exactly equal one of the lines read from the local days
    // file.
    val df92 = df.filter(expr("concat(month, day)").isin(days: _*))
    val a = Stat.percentile(df92, "pv", 0.03)
    println(s"total pv 3% percentile = $a")
    // The percentile comes from day-filtered df92, but province uv is written from the unfiltered
    // df; toInt drops the fraction.
    write_province_uv(df, output + "/province_uv", a.toInt)

    write_pv_distribution(df92, output + "/pv_distribution")

    spark.stop()
  }

  def write_pv_distribution(spark_df: DataFrame, output: String): Unit = {
    val percents = Stat.dist_percents
    // Zero pv1 and pv2 values become null so summary describes only positive values, while pv
    // keeps its zeros.
    val percentiles = spark_df.selectExpr("pv"
      , "if(pv1 > 0, pv1, null) as pv1"
      , "if(pv2 > 0, pv2, null) as pv2")
      .summary(percents: _*)
    SparkTools.write_csv_with_header(percentiles, output, useRepartition = false)
  }

}
