/*
 * Spark job that reads ORC from the input path, filters it through SparkTools.array_intersect_col
 * on the given column and ids, and writes ORC.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools

object FilterArrayIndex {
  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val col = args(2)
    val ids = args(3)

    val spark = SparkTools.init_spark("filter_index")
    val df = spark.read.orc(input)
    df.show(5)

    val filtered = SparkTools.array_intersect_col(spark, df, col, ids)
    // coalesce(200) merges into at most 200 partitions without a shuffle.
    SparkTools.write_orc(filtered.coalesce(200), output)

    spark.stop()
  }

}
