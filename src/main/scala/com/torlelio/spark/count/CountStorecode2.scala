/*
 * Takes the fourth pipe-delimited field as a dot-separated code and groups rows by its first
 * segment. For each group it counts all rows, and as "empty" counts the rows whose code had no
 * dot. The result is written as CSV with a header.
 */
package com.torlelio.spark.count

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.{col, split, expr}
import com.torlelio.spark.tools.SparkTools

// 统计 sc 的完整性
object CountStorecode2 {

  def main(args: Array[String]) {
    SparkTools.check_args_length(args)
    val (input, output) = (args(0), args(1))

    val spark = SparkTools.init_spark("sc2_count")

    val rdd = spark.sparkContext
      .textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 4)
      .map(attributes => Row(attributes(3)))
    val schema = SparkTools.generateSchema("sc")
    var df = spark.createDataFrame(rdd, schema).na.drop("all")
    df.show(5)

    // For example, "abc" gives sc "abc" with empty 1, while "abc.x" gives sc "abc" with empty 0.
    df = df.select(split(col("sc"), "\\.").alias("sc"))
      .filter("size(sc) >= 1")
      .selectExpr("sc[0] as sc", "if(size(sc) = 1, 1, 0) as empty")
    df.show(5)

    val count = df.groupBy("sc")
      .agg(expr("count(*) as n"), expr("sum(empty) as empty"))

    SparkTools.write_csv_with_header(count, output)
    spark.stop()
  }

}
