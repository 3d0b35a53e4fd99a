/*
 * Reads the fourth pipe-delimited field as a phone and the sixth as a dot-separated code. It keeps
 * rows whose phone has at least 11 characters and whose code has six or more segments, with
 * "music" as the second segment and "song" as the fourth. It then counts distinct phones per site
 * and id, the third and sixth segments.
 */
package com.torlelio.spark.count

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{col, expr, split}
import com.torlelio.spark.tools.SparkTools

/** 统计音频节目的独立设备数
  */
object CountStorecodeMusic {
  def main(args: Array[String]) {
    SparkTools.check_args_length(args)
    val (input, output) = (args(0), args(1))

    val spark = SparkTools.init_spark("sc1M")
    val rdd = spark.sparkContext
      .textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 6)
      .map(attrs => Row(attrs(3), attrs(5)))
    val schema = SparkTools.generateSchema("phone sc")
    val df = spark.createDataFrame(rdd, schema)
    df.show(5, truncate = false)

    val df1 = df
      .withColumn("sc", split(col("sc"), "\\."))
      .filter("length(phone) >= 11")
      .filter("size(sc) >= 6")
      .selectExpr("phone", "sc[1] as siteType", "sc[2] as site", "sc[3] as pageType", "sc[5] as id")
      .filter("siteType = 'music'")
      .filter("pageType = 'song'")
      .selectExpr("site", "id", "phone")
      .distinct()

    val count = df1.groupBy("site", "id")
      .agg(expr("count(*) as uv"))
    SparkTools.write_csv(count, output, 10)
    spark.stop()
  }
}
