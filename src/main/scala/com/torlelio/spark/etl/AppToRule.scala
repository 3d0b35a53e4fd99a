/*
 * Reads ORC rows from the first argument, registers the rule UDFs from the conf file plus a local
 * int_to_letter, derives a rule array from the index column, maps it to letters and writes ORC in
 * 10 partitions.
 */
package com.torlelio.spark.etl

import com.torlelio.spark.tools.SparkTools
import com.torlelio.spark.daumau.RuleDauMau
import org.apache.spark.sql.functions.expr

object AppToRule {
  def int_to_letter(array: Seq[Int]): Seq[String] = {
    // 将int类型的数组转成 string
    val d = Map(1 -> "A", 2 -> "B", 3 -> "C", 4 -> "D", 5 -> "E")
    // Codes outside 1 to 5 fall back to "Z", so Seq(2, 9) gives Seq("B", "Z").
    for (x <- array) yield d.getOrElse(x,"Z")
  }

  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 3)
    val input = args(0)
    val output = args(1)
    val confLocalPath = args(2)
    val spark = SparkTools.init_spark("app_to_rule")

    /* 注册自定义函数 获得app的分类索引 */
    RuleDauMau.register_sql_UDF(spark, confLocalPath)
    // This must be registered before the expr below, which resolves int_to_letter by name.
    spark.udf.register("int_to_letter", int_to_letter _)

    val host = spark.read.orc(input)
    host.show(5)

    val rule = RuleDauMau.spark_df_add_rule(host, hostCol = "index")
      .withColumn("rule", expr("int_to_letter(rule)"))

    SparkTools.write_orc(rule, output, n_partitions = 10)

    spark.stop()
  }
}
