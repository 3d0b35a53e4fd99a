/*
 * Reads a day's phone location records, turns each timestamp into a half-minute slot index, and
 * tags each point with a rank and city by exact match on coordinates rounded to five decimals.
 * Each phone's (slot, rank) pairs are collected per city and thinned by filter_start_end. The
 * result is written as CSV partitioned by city. The UDF must be registered before the query that
 * names it runs.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

object FilterDidiRecordsJob2 {
  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val lngLatLocalPath = args(2)
    val logDay = SparkTools.convert_log_day(args(3))
    val spark = SparkTools.init_spark("didi_F2")

    import spark.implicits._

    spark.udf.register("filter_start_end_udf", (pairs: Seq[Row]) => filter_start_end(pairs))

    // Example: t "123045" gives h 12, m 30, s 1, so time is 12*120 + 30*2 + 1 = 1501.
    val schemaStringLbs = "day phone t lng lat pv"
    // time is the index of the 30-second slot within the day
    val lbs = SparkTools.read_csv(spark, input, schemaStringLbs)
      .filter("day = " + logDay)
      .selectExpr("phone", "t", "round(lng, 5) as lng", "round(lat, 5) as lat")
      .filter("length(t) = 6")
      .withColumn("h", expr("int(substr(t, 1, 2))"))
      .withColumn("m", expr("int(substr(t, 3, 2))"))
      .withColumn("s", expr("int(substr(t, 5, 2) / 30)"))
      .selectExpr("phone", "h * 60 * 2  + m * 2 + s as time", "lng", "lat")
    lbs.show(5)

    val schemaStringLngLat = "lng lat rank city"
    val lng_lat = SparkTools.read_csv(spark, lngLatLocalPath, schemaStringLngLat, localFile = true)
    lng_lat.show(5)

    // This is an inner join, so points with no matching coordinates in the lookup table are
    // dropped.
    val df = lbs
      .join(lng_lat, Seq("lng", "lat")).drop("lng", "lat")
      .selectExpr("city", "phone", "(time, int(rank) as rank) as pair")
      .groupBy("city", "phone")
      .agg(expr("collect_list(pair) as pairs"))
      .selectExpr("city", "phone", "filter_start_end_udf(pairs) as pairs")

    SparkTools.write_partitioned_csv(df, output, 30, Seq("city"))
    spark.stop()
  }

  // Sorts the (time, rank) pairs and drops every inner pair whose rank equals
  // both neighbours' ranks, keeping only the start and end of each run.
  def filter_start_end(pairs: Seq[Row]): String = {
    var sortedPairs = pairs.map{case Row(x: Int, y: Int) => (x, y)}.sorted
    val n = sortedPairs.length
    // With two or fewer pairs there is no inner pair, so all are kept.
    if (n > 2) {
      // The first pair is always kept.
      var mask = Seq(1)
      for (i <- 1 to n - 2) {
        val x1 = sortedPairs(i - 1)
        val x2 = sortedPairs(i)
        val x3 = sortedPairs(i + 1)
        // Example: ranks 3, 3, 3 mask the middle pair, while ranks 3, 3, 4 keep it.
        if (x2._2 == x1._2 && x2._2 == x3._2) {
          mask = mask :+ 0
        } else{
          mask = mask :+ 1
        }
      }
      // The last pair is always kept, so the mask length equals n for the zip.
      mask = mask :+ 1
      sortedPairs = sortedPairs.zip(mask).filter(pair => pair._2 == 1).map(pair => pair._1)
    }
    SparkTools.array_to_string(sortedPairs)
  }
}
