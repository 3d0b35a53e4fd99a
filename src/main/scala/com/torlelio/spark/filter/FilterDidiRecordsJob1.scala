/*
 * Joins cell-tower location records with a table mapping lac and ci to coordinates and city, then
 * sums pv per phone, minute and location, both per host and across all hosts. For each of the two
 * totals, filter_newest_record receives the grouping keys and a descending pv order, and the two
 * results are combined and written partitioned by city and host.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools.{check_args_length, filter_newest_record, init_spark, read_csv, write_partitioned_csv}
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel._

object FilterDidiRecordsJob1 {
  def main(args: Array[String]): Unit = {

    // input
    check_args_length(args, requiredLength = 3)
    val input = args(0)
    val inputLngLat = args(1)
    val output = args(2)

    // spark
    val spark = init_spark(appName = "didi_F1")

    // read in data
    // # data structure: phone day minute lac ci host pv
    val schemaStringLbs = "phone day minute lac ci host pv"
    val lbs = read_csv(spark, input, schemaStringLbs, drop = "any")
    lbs.show(5)

    // # lng lat
    // ## data structure: lac ci lng lat city
    val schemaStringLngLat = "lac ci lng lat city"
    val lng_lat = read_csv(spark, inputLngLat, schemaStringLngLat, drop = "any")
    lng_lat.show(5)

    // Inner join: records whose lac and ci pair has no coordinates are dropped here.
    val df = lbs.join(lng_lat, Seq("lac", "ci")).drop("lac", "ci")
    // Persisted because both df1 and df2 are computed from df.
    df.persist(MEMORY_AND_DISK_SER)

    val df1 = df
      .filter("host > 0")
      .groupBy("day", "city", "host", "phone", "minute", "lng", "lat")
      .agg(expr("sum(int(pv)) as pv"))

    // Totals across every host value, including any excluded by the host > 0 filter. The
    // selectExpr puts host, set to 0, in the same column position as df1, because union matches
    // columns by position.
    val df2 = df
      .groupBy("day", "city", "phone", "minute", "lng", "lat")
      .agg(expr("sum(int(pv)) as pv"))
      .selectExpr("day", "city", "0 as host", "phone", "minute", "lng", "lat", "pv")

    // # find largest host
    val part1 = filter_newest_record(spark, df1, "city, host, day, phone, minute", "pv Desc")
    val part2 = filter_newest_record(spark, df2, "city, host, day, phone, minute", "pv Desc")
    val largest = part1.union(part2)

    write_partitioned_csv(largest, output, n_partitions = 20, partitionCols = Seq("city", "host"))
    spark.stop()
  }
}
