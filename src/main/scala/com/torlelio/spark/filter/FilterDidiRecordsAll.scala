/*
 * Joins cell-tower CSV records to tower coordinates on lac and ci, then writes two ORC outputs
 * partitioned by city. One keeps the summed pv per host, day, phone, minute and location; the
 * other, for a single day, keeps each phone's time-ordered rank sequence reduced by
 * filter_start_end. Both jobs read the same lbs and lng_lat DataFrames.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

object FilterDidiRecordsAll {
  // Keeps the first and last pair, plus every pair whose rank differs from one of its neighbours
  def filter_start_end(pairs: Seq[Row]): Seq[(Int, Int)] = {
    // Each Row must hold exactly two Ints (time, rank); any other shape throws a MatchError. Tuple
    // sorting orders by time, then by rank.
    var sorted_pairs = pairs.map {
      case Row(time: Int, rank: Int) => (time, rank)
    }.sorted

    val n = sorted_pairs.length

    // With two or fewer pairs every pair is kept unchanged.
    if (n > 2) {
      var mask = Seq(1)
      for (i <- 1 to n - 2) {
        val x1 = sorted_pairs(i - 1)
        val x2 = sorted_pairs(i)
        val x3 = sorted_pairs(i + 1)

        // Example: ranks 3,3,3,5 give mask 1,0,1,1, so only the second pair is dropped.
        if (x2._2 == x1._2 && x2._2 == x3._2) {
          mask = mask :+ 0
        } else {
          mask = mask :+ 1
        }
      }
      mask = mask :+ 1
      sorted_pairs = sorted_pairs.zip(mask).filter(_._2 == 1).map(_._1)
    }

    sorted_pairs
  }

  def job2_process_all(spark: SparkSession, lbs: DataFrame, lng_lat: DataFrame, logDay: String, output: String): Unit = {

    var df = lbs.filter(s"day = ${logDay}")
      .join(lng_lat, Seq("lac", "ci"))
      .groupBy("city", "phone", "minute", "rank")
      .agg(expr("sum(int(pv)) as pv"))

    df = SparkTools.filter_newest_record(
      spark,
      df,
      partition_cols = "city, phone, minute",
      order_cols = "pv Desc"
    )

    // Converts HHMMSS into a half-minute slot index, for example "123045" gives 12*120 + 30*2 +
    // 45/30 truncated to 1, which is 1501. The length check skips malformed minute strings.
    df = df.selectExpr("city", "phone", "minute as t", "rank")
      .filter("length(t) = 6")
      .withColumn("h", expr("int(substr(t, 1, 2))"))
      .withColumn("m", expr("int(substr(t, 3, 2))"))
      .withColumn("s", expr("int(substr(t, 5, 2) / 30)"))
      .selectExpr("city", "phone", "h * 60 * 2  + m * 2 + s as time", "rank")
      .selectExpr("city", "phone", "(time, rank) as pair")
      .groupBy("city", "phone")
      .agg(expr("collect_list(pair) as pairs"))
      .selectExpr("city", "phone", "filter_start_end_udf(pairs) as pairs")

    SparkTools.write_partitioned_orc(df, output, 10, Seq("city"))
  }

  def job1_process_host(spark: SparkSession, lbs: DataFrame, lng_lat: DataFrame, output: String) = {
    var df = lbs.filter("host > 0")
      .join(lng_lat, Seq("lac", "ci"))
      .groupBy("city", "host", "day", "phone", "minute", "lng", "lat")
      .agg(expr("sum(int(pv)) as pv"))

    df = SparkTools.filter_newest_record(
      spark,
      df,
      partition_cols = "city, host, day, phone, minute",
      order_cols = "pv Desc"
    )

    SparkTools.write_partitioned_orc(df, output, 10, Seq("city", "host"))
  }

  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val inputLngLat = args(2)
    val logDay = SparkTools.convert_log_day(args(3))
    val spark = SparkTools.init_spark("didi_F")

    // This registration must happen before job2_process_all, whose selectExpr looks up
    // filter_start_end_udf by name.
    spark.udf.register("filter_start_end_udf", filter_start_end _)

    // 导入基站数据
    val schemaStringLbs = "phone day minute lac ci host pv"
    val lbs = SparkTools.read_csv(spark, input, schemaStringLbs, "any")
    lbs.show(5)

    // 导入基站经纬度
    val lng_lat = spark.read.orc(inputLngLat)
    lng_lat.show(5)

    // 住宿地数据
    job1_process_host(spark, lbs, lng_lat, output + "/host")

    // 全天数据
    job2_process_all(spark, lbs, lng_lat, logDay, output + "/all")

    spark.stop()
  }
}
