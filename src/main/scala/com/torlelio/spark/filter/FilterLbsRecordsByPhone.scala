/*
 * Spark job that inner-joins location records with a phone list on day and phone, and writes the
 * selected columns as ORC under output/all. If filterFirst is set, it passes that stored result to
 * filter_newest_record, keyed by day and phone and ordered by t, and writes the result under
 * output/first.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.ReadIn.{read_in_lbs, read_in_phones}
import com.torlelio.spark.tools.SparkTools.{check_args_length, filter_newest_record, init_spark, write_orc}

object FilterLbsRecordsByPhone {

  def main(args: Array[String]): Unit = {

    // input
    check_args_length(args, requiredLength = 7)
    val input_lbs = args(0)
    val input_phone = args(1)
    val output = args(2)
    // toInt and toBoolean below throw on malformed text before Spark is started.
    val n_partitions = args(3).toInt
    val addProvince = args(4).toBoolean
    val showDF = args(5).toBoolean
    val filterFirst = args(6).toBoolean

    // spark
    val spark = init_spark(appName = "lbs_F")

    // phone
    val phones = read_in_phones(spark, input_phone, schemaString = "month day phone")
      .selectExpr("concat(month, day) as day", "phone")
    phones.show(10)

    // lbs
    val lbs = read_in_lbs(spark, input_lbs, addProvince)
    if(showDF){ lbs.show(10, truncate = false) }

    // join
    val cols = (if(addProvince) Seq("province") else Seq()) ++ Seq("day", "phone", "lac_ci", "t")
    // Phones' day is month and day concatenated, so only lbs rows whose day has that same text
    // form and a listed phone survive the inner join.
    var df = lbs.join(phones, Seq("day", "phone")).selectExpr(cols:_*)
    write_orc(df, output + "/all", n_partitions)

    if(filterFirst){
      // Reads back the written ORC so the ranking runs on stored data instead of recomputing the
      // join.
      df = spark.read.orc(output + "/all")
      val first = filter_newest_record(spark, df, partition_cols = "day, phone", order_cols = "t")
      write_orc(first, output + "/first", n_partitions)
    }

    spark.stop()
  }

}
