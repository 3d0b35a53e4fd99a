/*
 * A Spark job that reads ORC data for each requested panel from input/panelN, filters it, and
 * writes the result as ORC to output/panelN. Panel 3 keeps rows whose use or special column has a
 * character other than 'E'. Every other panel keeps only rows whose phone is in a list taken from
 * a local "panel|phone" file. That file is read once, before the panel loop starts.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools.{check_args_length, init_spark, read_local_file, write_orc}
import com.torlelio.spark.tools.Collection.toIntSeq
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.DataFrame

object PanelFilterSampled {
  /**
   * 根据限额抽样名单进行抽样
   */
  def main(args: Array[String]): Unit = {
    check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val panels = args(2)
    val confLocalPath = args(3)
    val spark = init_spark("panel_5_sampled_action")
    import spark.implicits._

    val phoneMap: Map[Int, Seq[String]] = read_in_phones(confLocalPath)

    // A panel with no entry in the map gets an empty list, so its isin filter keeps no rows.
    toIntSeq(panels).foreach(i => filter_one_panel(spark, input, output, i, phoneMap.getOrElse(i, Seq())))

    spark.stop()
  }

  def filter_one_panel(spark: org.apache.spark.sql.SparkSession, input: String, output: String, i: Int,
                       phones: Seq[String]): Unit = {
    var df: DataFrame = spark.read.orc(s"$input/panel$i")
    df.show(10,false)
    // Removing every 'E' leaves text only if another character exists: use "EE" with special "E"
    // is dropped, while use "EA" is kept.
    if (i == 3) {
      // 3
      df = df.filter("length(regexp_replace(use, 'E', '')) > 0 OR " +
        "length(regexp_replace(special, 'E', '')) > 0")
    } else {
      //  1, 2
      df = df.filter(col("phone").isin(phones: _*))
    }
    write_orc(df, s"$output/panel$i", 1)
  }

  // Reads "panel|phone" lines and groups the phone numbers of panels 1 and 2
  def read_in_phones(confLocalPath: String): Map[Int, Seq[String]] = {
    var lines = read_local_file(confLocalPath)
      .map(_.split("\\|"))
      .filter(_.length==2)
      .filter(_(1).trim.length==11)
    if(lines.isEmpty) {
      println("phones is empty")
      // The job stops with exit code 1 when no line passes the checks.
      sys.exit(1)
    }
    var phoneMap: Map[Int, Seq[String]] = Map()
    // Only panels 1 and 2 get map entries, so lines for other panels are ignored.
    for (panel <- Seq(1, 2)) {
      // toInt throws if a kept line has a non-numeric panel field.
      val phones = lines.filter(_(0).trim.toInt == panel)
        .map(_(1).trim)
      phoneMap += (panel -> phones)
    }
    phoneMap
  }

}
