/*
 * Filters panels 1 and 2, read as ORC from the input path, keeping rows where dc1 and dt exceed 75
 * and dc2 exceeds 25, and writes them as ORC to the matching panel path under the output path.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.{SparkSession, functions}

object PanelSampling {
  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args)

    val input = args(0)
    val output = args(1)

    val spark = SparkTools.init_spark("panel_6.1_filter_valid_user")
    (1 to 2).foreach(i => valid_user_one_panel(spark, input, output, i))
    spark.stop()
  }

  def valid_user_one_panel(spark: SparkSession, input: String, output: String, i: Int) {
    val min92 = 75
    val min30 = 25

    val df = spark.read.orc(input + s"/panel$i")
    df.show(10, truncate = false)

    // The product of the three 0/1 flags is 1 only when every strict threshold passes, so dc2 = 25
    // gives r2 = 0 and drops the row.
    val df1 = df.withColumn("r1", functions.expr(s"if(dc1 > $min92, 1, 0)"))
      .withColumn("r2", functions.expr(s"if(dc2 > $min30, 1, 0)"))
      .withColumn("r3", functions.expr(s"if(dt > $min92, 1, 0)"))
      .withColumn("valid", functions.expr("if(r1 * r2 * r3 = 1, 1, 0)"))
      .filter("valid = 1")
      .selectExpr("panel", "phone", "dc1", "dc2", "dt", "pvi", "start", "prov", "use")
    SparkTools.write_orc(df1, output + s"/panel$i")
  }

}
