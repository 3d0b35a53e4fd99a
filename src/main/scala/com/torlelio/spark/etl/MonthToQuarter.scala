package com.torlelio.spark.etl

import com.torlelio.spark.tools.SparkTools

object MonthToQuarter {
  def main(args: Array[String]): Unit = {
    // Expects five args: input, output, start month, end month, partition count. Both month bounds
    // are inclusive, since the filter uses BETWEEN.
    SparkTools.check_args_length(args, 5)

    val input = args(0)
    val output = args(1)
    val startMonth = args(2)
    val endMonth = args(3)
    // toInt throws NumberFormatException if the partition count is not numeric.
    val n_partitions = args(4).toInt

    // 1. init spark
    val spark = SparkTools.init_spark("month_to_quarter")

    // 2. get the monthly data
    var df = spark.read.orc(input)
      .filter(s"ver BETWEEN $startMonth AND $endMonth")
    df.show(5)

    // 3. add quarter column
    df = SparkTools.add_quarter(df)

    // 4. transform monthly data to quarterly data
    df = SparkTools.monthly_to_quarterly(spark, df, "index")

    // 5. write the result
    SparkTools.write_partitioned_orc(df, output, n_partitions)
    spark.stop()
  }
}
