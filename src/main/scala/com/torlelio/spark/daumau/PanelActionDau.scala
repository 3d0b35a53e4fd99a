/*
 * For each panel number given, reads that panel's ORC subdirectory and counts rows per panel,
 * month, day, province and value of the use and special columns. It stacks the per-column results
 * into one table and writes it as CSV under the matching panel subdirectory of the output path.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.Collection.toIntSeq
import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.expr

object PanelActionDau {
  def action_dau_one_panel(spark: SparkSession, input: String, output: String, i: Int): Unit ={
    val df = spark.read.orc(input + "/panel" + i.toString)
    df.show(10, truncate=false)
    val colNames = Seq("use", "special")
    val action_uv = dau_all_attributes(df, colNames)
    SparkTools.write_csv_with_header(action_uv, output + "/panel" + i.toString)
  }

  def dau_all_attributes(spark_df: DataFrame, colNames: Seq[String]): DataFrame = {
    // union matches columns by position, which lines up because dau_one_attribute emits the same
    // column order for every attribute; an empty colNames makes reduce throw.
    colNames.map(col => dau_one_attribute(spark_df, col)).reduce((x1, x2) => x1.union(x2))
  }

  def dau_one_attribute(spark_df: DataFrame, col: String): DataFrame = {
    // The attribute is renamed plat, and rows where it is empty are dropped; length(null) is null,
    // so nulls are dropped too. The attribute's column name becomes the action label.
    spark_df.selectExpr("panel", "month", "day", "prov", col + " as plat")
      .filter("length(plat) > 0")
      .groupBy("panel", "month", "day", "prov", "plat")
      .agg(expr("count(*) as uv"))
      .selectExpr("panel", "month", "day", "prov", "'multi' as method", s"'$col' as action", "plat", "uv")
  }

  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 3)
    val input = args(0)
    val output = args(1)
    val panels: Seq[Int] = toIntSeq(args(2))
    val spark = SparkTools.init_spark("panel_4_action_dau")
    import spark.implicits._
    panels.foreach(i => action_dau_one_panel(spark, input, output, i))
    spark.stop()
  }

}
