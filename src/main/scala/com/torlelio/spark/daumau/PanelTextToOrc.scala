/*
 * Converts pipe-delimited text into an ORC dataset. main takes an input and an output path and
 * starts a session, then read_in_hc_panel splits each line, drops lines with fewer than eight
 * fields and turns the rest into Record rows through parse. The resulting DataFrame is previewed,
 * then written with SparkTools.write_orc.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.{Collection, SparkTools}
import org.apache.spark.sql.{DataFrame, SparkSession}

object PanelTextToOrc {
    // 读取panel1的数据，写成orc文件
    def main(args: Array[String]): Unit = {
        /** input  : panel 1原始数据 | 分隔符的txt文件
         *  output : orc
         */

        SparkTools.check_args_length(args)
        // Destructuring needs exactly two arguments, input then output; any other count throws a
        // MatchError.
        val Array(input, output) = args
        val spark = SparkTools.init_spark("panel_1_txt_to_orc")
        import spark.implicits._

        val df = read_in_hc_panel(spark, input)
        df.show(10, truncate=false)

        SparkTools.write_orc(df, output)
        spark.stop()
    }

    def read_in_hc_panel(spark: SparkSession, inputPath: String): DataFrame = {
        // split takes a regex, so the pipe is escaped; Java's split also drops trailing empty
        // strings, so a line ending in "||" yields fewer fields.
        val rdd = spark.sparkContext
          .textFile(inputPath)
          .map(_.split("\\|"))
          .filter(_.length >= 8)
          .map(parse)

        import spark.implicits._
        rdd.toDF()
    }

    // scalastyle:off argcount
    case class Record(month: String, day: String, phone: String, n_host: Int,
                      pvs: Seq[Int], prov_pv: Map[Int, Int],
                      panel1: Map[Int, Int],
                      panel2: Map[Int, Int],
                      panel3: Map[Int, Int]
                      )
    // 数据规定的输出格式
    def parse(x: Array[String]): Record = {
        // Fields 0 to 7 are always read, and the field count picks how many of the four maps are
        // filled from fields 8 to 11. For example, 10 fields fill prov_pv and panel1 and leave
        // panel2 and panel3 empty, while 12 or more fields take the last case, which ignores
        // anything past field 11.
        x.length match {
            case 8 => Record(x(0), x(1), x(2), x(3).toInt, Seq(x(4).toInt, x(5).toInt, x(6).toInt, x(7).toInt),
                Map(), Map(), Map(), Map())
            case 9 => Record(x(0), x(1), x(2), x(3).toInt, Seq(x(4).toInt, x(5).toInt, x(6).toInt, x(7).toInt),
                Collection.toIntMap(x(8)), Map(), Map(), Map())
            case 10 => Record(x(0), x(1), x(2), x(3).toInt, Seq(x(4).toInt, x(5).toInt, x(6).toInt, x(7).toInt),
                Collection.toIntMap(x(8)), Collection.toIntMap(x(9)), Map(), Map())
            case 11 => Record(x(0), x(1), x(2), x(3).toInt, Seq(x(4).toInt, x(5).toInt, x(6).toInt, x(7).toInt),
                Collection.toIntMap(x(8)), Collection.toIntMap(x(9)), Collection.toIntMap(x(10)), Map())
            case _ => Record(x(0), x(1), x(2), x(3).toInt, Seq(x(4).toInt, x(5).toInt, x(6).toInt, x(7).toInt),
                Collection.toIntMap(x(8)), Collection.toIntMap(x(9)), Collection.toIntMap(x(10)), Collection.toIntMap(x(11)))
        }

    }

}
