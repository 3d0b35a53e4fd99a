/*
 * For panels 1 and 2, reads ORC from input/panelN and keeps users whose dc1, dc2 and dt all exceed
 * fixed thresholds. It then keeps a fixed column set and writes the result as ORC to
 * output/panelN.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools.{check_args_length, init_spark, write_orc}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.DataFrame

object PanelFilterValidUser {
  /**
   *  对1 2 面板的数据进行有效用户筛选
   */
  def main(args: Array[String]): Unit = {
    check_args_length(args)
    val input = args(0)
    val output = args(1)
    val spark = init_spark("panel_5.2_filter_valid_user")

    import spark.implicits._

    (1 to 2).foreach(i => valid_user_one_panel(spark, input, output, i))
    spark.stop()
  }

  def valid_user_one_panel(spark: org.apache.spark.sql.SparkSession, input: String, output: String, i: Int): Unit = {
    // Both thresholds are strict lower bounds, so a value equal to the threshold fails.
    val min92 = 75
    val min30 = 25
    var df: DataFrame = spark.read.orc(s"$input/panel$i")
    df.show(10,false)
    // Each flag is 0 or 1, so the product is 1 only when all three checks hold. For example, dc1
    // 76, dc2 25 and dt 80 give r2 = 0, and the row is dropped. A null value makes its condition
    // null, so if() yields 0.
    df = df.withColumn("r1", expr(s"if(dc1 > $min92, 1, 0)"))
      .withColumn("r2", expr(s"if(dc2 > $min30, 1, 0)"))
      .withColumn("r3", expr(s"if(dt > $min92, 1, 0)"))
      .withColumn("valid", expr("if(r1 * r2 * r3 = 1, 1, 0)"))
      .filter("valid = 1")
      .selectExpr("panel", "phone", "dc1", "dc2", "dt", "pvi", "start", "prov",
        "use")
    write_orc(df, s"$output/panel$i")
  }

}
