/*
 * Merges a second panel text source into a base panel dataset, matching rows on month, day and
 * phone. main loads the base panel as ORC or text, parses the part-2 lines into Record rows and
 * left-joins them. It then adds pv2_part2 into the third pvs element, merges the two panel2 maps
 * and writes ORC. The addPanel UDF must be registered before the merge expression runs.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.daumau.PanelTextToOrc.read_in_hc_panel
import com.torlelio.spark.tools.{Collection, SparkTools}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, SparkSession}

object PanelAddParts {

  case class Record(month: String, day: String, phone: String, pv2_part2: Int, panel2_part2: Map[Int, Int])

  // Reads pipe-separated lines with exactly 10 fields; column 6 is pv2_part2 and column 9 is panel2_part2
  def read_in_hc_panel_part2(spark: SparkSession, inputPath: String): DataFrame = {
    val rdd = spark.sparkContext.textFile(inputPath)
      .map(_.split("\\|"))
      .filter(_.length == 10)
      .map(x => {
        // A non-numeric field 6 throws NumberFormatException and fails the job; fields 3 to 5, 7
        // and 8 are dropped.
        Record(x(0), x(1), x(2), x(6).toInt, Collection.toIntMap(x(9)))
      })

    import spark.implicits._
    rdd.toDF()
  }

  def main(args: Array[String]) {
    SparkTools.check_args_length(args, 4)

    val input1 = args(0)
    val input2 = args(1)
    val output = args(2)
    // toBoolean accepts only "true" or "false" in any case and throws on anything else.
    val isOrc = args(3).toBoolean

    val spark = SparkTools.init_spark("panel_1.3_add_parts")

    spark.udf.register("addPanel", (arg1: Map[Int, Int], arg2: Map[Int, Int]) => Collection.addMap(arg1, arg2))

    val df1 = isOrc match {
      case true => spark.read.orc(input1)
      case false => read_in_hc_panel(spark, input1)
    }
    df1.show(10, truncate = false)

    val df2 = read_in_hc_panel_part2(spark, input2)
    df2.show(10, truncate = false)

    // When one map is empty the other is taken unchanged, so addPanel runs only when both have
    // entries.
    val query = "CASE WHEN size(panel2_part2) <= 0 THEN panel2 WHEN size(panel2) <= 0 THEN panel2_part2 ELSE addPanel(panel2, panel2_part2) END"

    // The left join keeps every df1 row. na.fill(0) turns a missing pv2_part2 into 0 so pvs[2] is
    // unchanged, but it fills numeric columns only.
    val df = df1.join(df2, Seq("month", "day", "phone"), joinType = "left")
      .na.fill(0)
      .withColumn("pvs", expr("array(pvs[0], pvs[1], pvs[2] + pv2_part2, pvs[3])"))
      .withColumn("panel2", expr(query))
      .drop("pv2_part2", "panel2_part2")

    SparkTools.write_orc(df, output)
    spark.stop()
  }
}
