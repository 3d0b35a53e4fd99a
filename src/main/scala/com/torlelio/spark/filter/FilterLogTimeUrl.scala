/*
 * Reads pipe-delimited log lines, keeps phone, timestamp and url, and writes distinct records for
 * one day of the month to CSV. Only records whose time falls in the 07:00–08:59, 11:30–13:29 or
 * 17:00–18:59 windows are kept.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.Row

object FilterLogTimeUrl {

  def main(args: Array[String]) {
    SparkTools.check_args_length(args, 3)

    val input = args(0)
    val output = args(1)
    // The day is put straight into the SQL filter and compared with date_format 'd', which has no
    // leading zero.
    val log_day = args(2)

    val spark = SparkTools.init_spark("logF")

    // Fields 0, 5 and 25 are read, so shorter lines are dropped first.
    val rdd = spark.sparkContext.textFile(input)
      .map(_.split("\\|"))
      .filter(_.length >= 26)
      .map(x => Row(x(0), x(5), x(25)))

    val schema = SparkTools.generateSchema("phone t url")
    var df = spark.createDataFrame(rdd, schema)
    // Prints five unfiltered rows without truncating long urls.
    df.show(5, false)

    // 'Hmm' has no leading zero, so 07:05 gives "705" and compares numerically within 700–859.
    df = df.filter("url IS NOT NULL")
      .filter("length(phone) >= 11")
      .selectExpr("phone",
        "date_format(t, 'd') as d",
        "date_format(t, 'Hmm') as h",
        "date_format(t, 'HHmmss') as hms",
        "url")
      .filter(s"d = ${log_day}")
      .filter("(h BETWEEN 700 AND 859) OR (h BETWEEN 1130 AND 1329) OR (h BETWEEN 1700 AND 1859)")
      .selectExpr("phone", "hms", "url")
      .distinct()

    SparkTools.write_csv(df, output, 50)
    spark.stop()
  }

}
