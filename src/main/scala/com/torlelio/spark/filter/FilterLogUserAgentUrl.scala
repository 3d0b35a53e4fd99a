/*
 * Splits pipe-delimited log lines into phone, user agent and URL, drops rows with an empty ua or
 * url, keeps only phones that match filter_iot_phones, and writes the result as ORC in 200
 * partitions.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.{DataFrame, Row}

object FilterLogUserAgentUrl {

  def main(args: Array[String]) {
    SparkTools.check_args_length(args)

    val input = args(0)
    val output = args(1)

    val spark = SparkTools.init_spark(appName = "logFilter")

    val rdd = spark.sparkContext.textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 26)
      .map(x => Row(x(0), x(15), x(25)))

    var df = SparkTools.rdd_to_DataFrame(spark, rdd, schemaString = "phone ua url")
    df.show(5, false)

    df = df.filter("length(ua) > 0 AND length(url) > 0")
    df = filter_iot_phones(df)

    SparkTools.write_orc(df.coalesce(200), output)
    spark.stop()
  }

  def filter_iot_phones(spark_df: DataFrame, phone_col: String = "phone"): DataFrame = {
    // Keeps 13-character numbers that begin 14000 or 10646, or 11-character numbers that begin
    // 146.
    val case1 = s"(length(${phone_col}) = 13 AND substr(${phone_col}, 0, 5) in ('14000', '10646'))"
    val case2 = s"(length(${phone_col}) = 11 AND substr(${phone_col}, 0, 3) = '146')"
    spark_df.filter(case1 + " OR " + case2)
  }

}
