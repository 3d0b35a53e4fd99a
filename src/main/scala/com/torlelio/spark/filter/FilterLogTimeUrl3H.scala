/*
 * Reads a three-column CSV of phone, hms and url, keeps rows whose hour and minute fall in one of
 * three daily windows, and writes them back as CSV.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.functions

object FilterLogTimeUrl3H {

  def main(args: Array[String]) {
    SparkTools.check_args_length(args)

    val input = args(0)
    val output = args(1)

    val spark = SparkTools.init_spark("logF")

    var df = SparkTools.read_csv(spark, input, "phone hms url")
    df.show(5, false)

    // The first four characters of hms, such as 0745 from 074530, are compared numerically as 745,
    // which falls in the 730 to 829 window.
    df = df.withColumn("h", functions.expr("substr(hms, 0, 4)"))
      .filter("(h BETWEEN 730 AND 829) OR (h BETWEEN 1200 AND 1259) OR (h BETWEEN 1730 AND 1829)")
      .drop("h")

    SparkTools.write_csv(df, output)
    spark.stop()
  }

}
