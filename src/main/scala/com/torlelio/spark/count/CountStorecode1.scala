/*
 * Reads pipe-delimited text lines and takes the sixth field as a dot-separated code. Codes with
 * fewer than five segments are dropped. The rest are grouped by their first five segments,
 * counting each group's rows and how many of those codes had more than five segments. The groups
 * are sorted by the five segments and written as CSV with a header. Exactly two arguments, the
 * input and output paths, are required.
 */
package com.torlelio.spark.count

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{col, split, expr}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import com.torlelio.spark.tools.SparkTools

object CountStorecode1 {
  def main(args: Array[String]) {
    if (args.length != 2) {
      println("Usage: CountStorecode1 input output")
      sys.exit(1)
    }
    val input = args(0)
    val output = args(1)

    val spark = SparkSession.builder
      .appName(s"lf_hxt_sc1@consumergoods")
      .getOrCreate()

    val schemaString = "sc"
    val fields = schemaString.split(" ").map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schema = StructType(fields)

    // Lines with fewer than six fields are skipped, since attributes(5) would otherwise throw.
    val rdd = spark.sparkContext
      .textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 6)
      .map(attributes => Row(attributes(5)))

    var df = spark.createDataFrame(rdd, schema).na.drop("all")
    df.show(5)

    // The regex "\\." splits on literal dots. For example, "a.b.c.d.e" gives size6 0 and
    // "a.b.c.d.e.f" gives size6 1.
    df = df.select(split(col("sc"), "\\.").alias("sc"))
      .filter("size(sc) >= 5")
      .selectExpr("sc[0] as sc0", "sc[1] as sc1", "sc[2] as sc2", "sc[3] as sc3", "sc[4] as sc4",
        "if(size(sc) == 5, 0, 1) as size6")
    df.show(5)

    // n is the row count per five-segment prefix, and n_size6 is how many of those rows had six or
    // more segments.
    val count = df.groupBy("sc0", "sc1", "sc2", "sc3", "sc4")
      .agg(expr("count(*) as n"), expr("sum(size6) as n_size6"))
      .orderBy("sc0", "sc1", "sc2", "sc3", "sc4")

    SparkTools.write_csv_with_header(count, output)
    spark.stop()
  }

}
