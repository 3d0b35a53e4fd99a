/*
 * Counts daily unique phone rows from host-count data loaded through Hostcount, writing one CSV
 * row per day with total uv plus counts of very short phone values.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.{Hostcount, SparkTools}
import org.apache.spark.sql.functions.expr

object HostcountDau {
  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val showDF = args(2).toBoolean
    val addProvince = args(3).toBoolean

    val spark = SparkTools.init_spark("hc_dau")
    import spark.implicits._

    // Picks the path parser handed to the reader: getDateProvince when addProvince is true,
    // otherwise getDate.
    val getPathInfo = if (addProvince) Hostcount.getDateProvince _ else Hostcount.getDate _
    val df = Hostcount.read_in_hc_date_phone(spark, input, getPathInfo, hcFiltered=false)
    if (showDF) df.show(10, truncate=false)

    // distinct runs over all of df's columns before day and phone are selected; c1 flags phones of
    // length at most 1 and c10 at most 10, so "123" adds 0 to c1 and 1 to c10.
    val dau = df.distinct().selectExpr("day", "phone"
      , "if(length(phone) <= 1, 1, 0) as c1"
      , "if(length(phone) <= 10, 1, 0) as c10")
      .groupBy("day")
      .agg(expr("count(*) as uv"), expr("sum(c1) as c1"), expr("sum(c10) as c10"))

    SparkTools.write_csv_with_header(dau, output)
    spark.stop()
  }

}
