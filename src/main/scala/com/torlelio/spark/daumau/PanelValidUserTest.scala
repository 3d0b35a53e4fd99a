/*
 * Computes which phones count as valid users in panels 1 and 2 from daily ORC records. main
 * registers SQL functions and loads the day list from a local CSV, then runs valid_user_one_panel
 * once per panel. That method keeps listed days, turns daily values into 0/1 flags, sums them per
 * panel and phone, and writes every user plus a valid-only copy.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.Collection.{array_min, frequency_above_threshold, index_pv_map}
import com.torlelio.spark.tools.SparkTools.{add_row_number, check_args_length, init_spark, read_csv, write_orc}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, SparkSession}

object PanelValidUserTest {

  def main(args: Array[String]): Unit = {
    check_args_length(args, 3)

    val input = args(0)
    val output = args(1)
    val confLocalPath = args(2)

    val spark = init_spark("panel_5.1_valid_user")

    register_sql_UDF(spark)
    var days = read_csv(spark, confLocalPath, "day", localFile = true)
    days = add_row_number(spark, days, "day desc")

    // Each pass reads input/panelN and writes its own outputs, so the panels share only the day
    // list and the registered functions.
    for (i <- 1 to 2) {
      valid_user_one_panel(spark, input, output, i, days)
    }

    spark.stop()
  }

  /**
   * Returns the first element of the pair with the largest second value; on a tie, maxBy keeps the
   * first pair it meets.
   */
  def most_frequent[T: Ordering](array: Seq[T]): T = {
    index_pv_map(array).maxBy(_._2)._1
  }

  /**
   * This must run before valid_user_one_panel, whose expr strings call these three names.
   */
  def register_sql_UDF(spark: SparkSession): Unit = {
    spark.udf.register("array_min", array_min(_: Seq[String]))
    spark.udf.register("most_frequent", most_frequent(_: Seq[Int]))
    spark.udf.register("frequency_above_threshold", frequency_above_threshold(_: Seq[Seq[String]]))
  }

  def valid_user_one_panel(spark: SparkSession, input: String, output: String, i: Int, days: DataFrame): Unit = {
    val min_pv = 3
    val min_pvi = 10
    val min_n_host = 6
    val max_rank = 30
    // Value is 75, so r1 and r3 need at least 76 qualifying days.
    val min92 = 92 - 17
    // Value is 25, so r2 needs at least 26 days that are both active and within the rank cutoff.
    val min30 = 30 - 5

    val df = spark.read.orc(input + s"/panel${i}")
    df.show(10, truncate = false)

    // The inner join drops every day not listed in the config file.
    val df1 = df.withColumn("day", expr("concat(month, day)"))
      .join(days, "day")
      .selectExpr("panel", "day", "phone", "pvi", "prov", "split(use, '') as use"
        , s"if(pv > $min_pv, 1, 0) as pva"
        , s"if(n_host > $min_n_host, 1, 0) as dt"
        , s"if(r <= $max_rank, 1, 0) as r"
        , s"if(pvi > $min_pvi, 1, 0) as start")

    // collect_list drops nulls, so start keeps only days with pvi above 10, and an empty list
    // becomes 0 instead of going to array_min.
    val df2 = df1.groupBy("panel", "phone")
      .agg(expr("sum(pva) as dc1")
        , expr("sum(pva * r) as dc2")
        , expr("sum(dt) as dt")
        , expr("sum(pvi) as pvi")
        , expr("collect_list(if(start = 1, day, null)) as start")
        , expr("most_frequent(collect_list(prov)) as prov")
        , expr("frequency_above_threshold(collect_list(use)) as use")
      ).withColumn("start", expr("if(size(start) > 0, array_min(start), 0)"))

    // valid is 1 only when the product of the three 0/1 flags is 1; for example, dc1=80, dc2=20
    // and dt=90 give r2=0, so valid is 0.
    val df3 = df2.withColumn("r1", expr(s"if(dc1 > $min92, 1, 0)"))
      .withColumn("r2", expr(s"if(dc2 > $min30, 1, 0)"))
      .withColumn("r3", expr(s"if(dt > $min92, 1, 0)"))
      .withColumn("valid", expr("if(r1 * r2 * r3 = 1, 1, 0)"))
      .selectExpr("panel", "valid", "phone", "dc1", "dc2", "dt", "pvi", "start", "prov", "use")

    write_orc(df3, output + s"/platform/panel$i")

    // Reading the written output back avoids recomputing the whole df3 pipeline for the filter.
    val df4 = spark.read.orc(output + s"/platform/panel$i")
      .filter("valid = 1")
      .drop("valid")
    write_orc(df4, output + s"/valid/panel$i")

  }

}
