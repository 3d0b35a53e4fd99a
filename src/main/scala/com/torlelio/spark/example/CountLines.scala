/*
 * Prints how many lines a text file has and how many contain "a" or "b", reusing one cached Spark
 * dataset for all three counts.
 */
package com.torlelio.spark.example

import org.apache.spark.sql.SparkSession

object CountLines {
  def main(args: Array[String]): Unit = {
    if (args.length != 1) {
      println("Usage: CountLines input")
      // return with an error code
      sys.exit(1)
    }

    val input = args(0)
    val spark = SparkSession.builder()
      .appName("CountLines")
      .getOrCreate

    // Caching keeps the three count actions below from rereading the file each time.
    val df = spark.read.textFile(input).cache()

    df.show(5)

    val num = df.count()
    // Matching is case-sensitive, so a line with only "A" is not counted.
    val numAs = df.filter(line => line.contains("a")).count()
    val numBs = df.filter(line => line.contains("b")).count()

    println(s"Lines $num, Lines with a: $numAs, Lines with b: $numBs")
    spark.stop()
  }
}
