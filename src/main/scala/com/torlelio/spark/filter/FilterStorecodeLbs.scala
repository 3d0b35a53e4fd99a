/*
 * Cleans store-code location records. Rows with length1 above 10 are joined to a lac/ci-to-city
 * table, and the timestamp becomes a day. The sc code is then split into site, longitude and
 * latitude. Rows are grouped and counted into pv and written partitioned by city.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools.{check_args_length, group_count_order, init_spark, read_csv, timestamp_to_day, write_partitioned_orc}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.expr

object FilterStorecodeLbs {
  def main(args: Array[String]): Unit = {
    check_args_length(args, 3)

    val input = args(0)
    val output = args(1)
    val inputLngLat = args(2)

    val spark = init_spark("sc_lbs_didi")
    // 读入数据
    val schemaStringLbs = "phone lac ci t length1 sc length2"
    val lbs = read_csv(spark, input, schemaStringLbs, drop = "any").filter("int(length1) > 10")
    lbs.show(5)
    val lng_lat = spark.read.orc(inputLngLat).selectExpr("lac", "ci", "city")
    lng_lat.show(5)

    job_storecode_lbs(lbs, lng_lat, output)

    spark.stop()
  }

  /** 门店码数据清洗
    */
  def job_storecode_lbs(lbs: DataFrame, lng_lat: DataFrame, output: String): Unit = {

    // The inner join drops records whose lac/ci pair is missing from the city table.
    var df = lbs.join(lng_lat, Seq("lac", "ci"))

    df = timestamp_to_day(df)
    df = parse_storecode_lbs(df)
    df = group_count_order(
      df,
      Seq("city", "day", "site", "lac", "ci", "lng", "lat"),
      "pv"
    )

    write_partitioned_orc(df, output, 10, Seq("city"))

  }

  /** 解析门店码
    */
  def parse_storecode_lbs(spark_df: DataFrame): DataFrame = {
    // Example: sc "2729.116.4_39.9" splits into "2729.116.4" and "39.9", so lat is 39.9 and i is
    // 5. That gives site substr(lng,0,4) = 2729 and lng 116.4, and the row passes the site and
    // range filter. The i column must be computed before lng is overwritten.
    spark_df
      .withColumn("sc", expr("split(sc, '_')"))
      .withColumn("lng", expr("sc[0]"))
      .withColumn("lat", expr("float(sc[1])"))
      .withColumn("i", expr("instr(lng, '.')"))
      .withColumn("site", expr("int(substr(lng, 0, i - 1))"))
      .withColumn("lng", expr("float(substr(lng, i + 1))"))
      .filter("(site in (2729, 2730, 2669)) AND (lng BETWEEN 73 AND 136) AND (lat BETWEEN 3 AND 54)")
      .drop("sc", "i")
  }

}
