/*
 * Counts distinct phones per city, and per city and district, from pipe-separated text. Both
 * counts are written as CSV with headers under output/city and output/dist.
 */
package com.torlelio.spark.filter

import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

object ShoppingmallCityUV {
  def main(args: Array[String]) {
    if (args.length != 2) {
      println("Usage: ShoppingmallCityUV input output")
      sys.exit(1)
    }

    val input = args(0)
    val output = args(1)

    val spark = SparkSession
      .builder
      .appName("lf_hxt_shm_c@consumergoods")
      .getOrCreate()
    import spark.implicits._

    val schemaString = "phone city_id dist_id"

    val fields = schemaString.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schema = StructType(fields)

    // Lines with fewer than three fields are dropped, and fields after the third are ignored.
    // split removes trailing empty strings, so "a|b|" yields only two fields.
    val rdd = spark.sparkContext
      .textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 3)
      .map(attributes => Row(attributes(0), attributes(1), attributes(2)))

    val df = spark.createDataFrame(rdd, schema).na.drop("all")
      .selectExpr("phone", "int(city_id) as city_id", "int(dist_id) as dist_id")
    df.show(5)

    // Deduplicating phone and city_id first counts each phone once per city. For example, a phone
    // with two records in city 1 and one in city 2 adds 1 to each.
    val count1 = df.select("phone", "city_id").distinct()
      .groupBy("city_id")
      .agg(expr("count(*) as n"))

    // The dist_id > 0 test excludes zero, negative and null districts.
    val count2 = df.filter("dist_id > 0")
      .select("phone", "city_id", "dist_id")
      .distinct()
      .groupBy("city_id", "dist_id")
      .agg(expr("count(*) as n"))

    import com.torlelio.spark.tools.SparkTools.write_csv_with_header
    write_csv_with_header(count1, output + "/city")
    write_csv_with_header(count2, output + "/dist")

    spark.stop()
  }
}
