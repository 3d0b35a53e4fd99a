/*
 * Reads phone and day records through read_in_hc_date_phone, using getDate with hcFiltered set,
 * and writes each distinct phone and day pair once, as CSV.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.Hostcount.{getDate, read_in_hc_date_phone}
import com.torlelio.spark.tools.SparkTools.{check_args_length, init_spark, write_csv}
import org.apache.spark.storage.StorageLevel._

object FilterHostcount {
  def main(args: Array[String]): Unit = {

    // input
    check_args_length(args)
    val input = args(0)
    val output = args(1)

    // spark
    val spark = init_spark(appName = "hc_F")

    val df = read_in_hc_date_phone(spark, input, getDate, hcFiltered = true)
      .selectExpr("phone", "day")
      .distinct()

    // Persisted because show and write_csv are separate actions that would otherwise each
    // recompute the distinct.
    df.persist(MEMORY_AND_DISK_SER)
    df.show(10, truncate = false)

    write_csv(df, output, n_partitions = 10)
    spark.stop()
  }
}
