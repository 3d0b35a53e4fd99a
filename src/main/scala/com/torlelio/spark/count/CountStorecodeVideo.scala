/*
 * Counts distinct phones per video site from pipe-delimited lines, using the same field layout and
 * filters as the music count. It requires "media" as the second code segment, "video" as the
 * fourth, and the third segment in a fixed site list. It outputs one row per site plus an "all"
 * row counting each phone once across all listed sites.
 */
package com.torlelio.spark.count

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{col, expr, split}
import org.apache.spark.storage.StorageLevel

import com.torlelio.spark.tools.SparkTools

/** 统计视频节目独立设备数
  */
object CountStorecodeVideo {

  def main(args: Array[String]) {
    SparkTools.check_args_length(args)
    val (input, output) = (args(0), args(1))

    val spark = SparkTools.init_spark("sc1_uv")
    val rdd = spark.sparkContext
      .textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 6)
      .map(attrs => Row(attrs(3), attrs(5)))
    val schema = SparkTools.generateSchema("phone sc")
    val df = spark.createDataFrame(rdd, schema)
    df.show(5, truncate = false)

    val sites = Seq("iqiyi", "letv", "qq", "sohu", "tudou", "youku")
    val df1 = df
      .withColumn("sc", split(col("sc"), "\\."))
      .filter("length(phone) >= 11")
      .filter("size(sc) >= 6")
      .selectExpr("phone", "sc[1] as siteType", "sc[2] as site", "sc[3] as pageType")
      .filter("siteType = 'media'")
      .filter("pageType = 'video'")
      .filter(col("site").isin(sites: _*))
      .selectExpr("site", "phone")
      .distinct()
    // df1 feeds both uv1 and df2, so it is persisted to avoid rereading and refiltering the input
    // for the second use.
    df1.persist(StorageLevel.MEMORY_AND_DISK_SER)

    // Deduplicating on phone alone means a phone seen on two sites counts once under "all", so the
    // "all" uv can be below the sum of the per-site values.
    val df2 = df1.selectExpr("phone").distinct().selectExpr("'all' as site", "phone")

    val uv1 = df1.groupBy("site").agg(expr("count(*) as uv"))
    val uv2 = df2.groupBy("site").agg(expr("count(*) as uv"))
    // union matches columns by position, and both sides have site then uv.
    val uv = uv1.union(uv2)
    SparkTools.write_csv_with_header(uv, output)
    spark.stop()
  }
}
