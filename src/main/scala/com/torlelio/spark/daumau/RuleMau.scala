/*
 * Spark job taking input, output and config paths: it registers SQL functions from the config,
 * runs spark_df_add_rule on the ORC input, stores that under output/rule3, and writes the mau
 * result from it.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.daumau.RuleDauMau._
import com.torlelio.spark.tools.SparkTools._

object RuleMau {

  def main(args: Array[String]): Unit = {
    check_args_length(args, 3)
    val input = args(0)
    val output = args(1)
    val confLocalPath = args(2)

    val spark = init_spark("rule_mau")

    // 设置规则函数
    register_sql_UDF(spark, confLocalPath)
    import spark.implicits._

    val host = spark.read.orc(input)
    host.show(5)

    // rule
    val rule = spark_df_add_rule(host)
    write_orc(rule, output + "/rule3")
    val rule3 = spark.read.orc(output + "/rule3")
    write_dau(rule3, output + "/mau/rule", "rule")
    spark.stop()
  }
}
