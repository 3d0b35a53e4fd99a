/*
 * Flags valid users per panel from daily usage records for panels 1 and 2, keeping only days
 * listed in a local CSV date config. Each (panel, phone) gets counts of active days (dc1), ranked
 * active days (dc2) and high-host days (dt), plus its earliest heavy-use day, most frequent
 * provinces and frequent use codes. A user is valid only when all three counts pass fixed
 * thresholds. The full table goes to output/platform, and is then read back, filtered to valid
 * users and written to output/valid. The UDFs must be registered before any panel is processed,
 * because its SQL expressions call them by name.
 */
package com.torlelio.spark.daumau

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.expr

import com.torlelio.spark.tools.Collection
import com.torlelio.spark.tools.SparkTools

object PanelValidUser {
  def main(args: Array[String]): Unit = {
    /*
    input: panel{panel.index}

    date config

    output: output/platform/panel{panel.index}
            output/valid/panel{panel.index}
    */

    SparkTools.check_args_length(args, 3)

    val input = args(0)
    val output = args(1)
    val confLocalPath = args(2)

    val spark = SparkTools.init_spark("panel_5.1_valid_user")

    register_sql_UDF(spark)

    // get time config
    var days: DataFrame = SparkTools.read_csv(spark = spark, inputPath = confLocalPath,
                                             schemaString = "day", localFile = true)

    days = SparkTools.add_row_number(spark = spark, df = days, order_cols = "day desc")

    // Panels 1 and 2 run one after another, each reading input/panel{i}.
    for (i <- 1 to 2) {
      valid_user_one_panel(spark = spark, input = input, output = output, i = i, days = days)
    }

    spark.stop()

  }

  // register UDF
  def register_sql_UDF(spark: SparkSession): Unit ={

    // These names must match the ones used in the expressions of valid_user_one_panel.
    spark.udf.register("array_min", (x: Seq[String]) => Collection.array_min(x))
    spark.udf.register("most_frequent", (x: Seq[Seq[Int]]) => Collection.most_frequent(x))
    spark.udf.register("frequency_above_threshold", (x: Seq[Seq[String]]) => Collection.frequency_above_threshold(x))

  }

  // step1: add start column
  // step2: groupby (panel, phone), and then cnt or collect some cols
  // step3: add r1, r2, r3, and valid = r1*r2*r3
  // step4: write platform
  // step5: select valid = 1 and then write valid
  def valid_user_one_panel(spark: SparkSession, input: String, output: String, i: Int, days: DataFrame): Unit = {
    val min_pv = 3
    val min_pvi = 10
    val min_n_host = 6
    val max_rank = 30
    val min92 = 75
    val min30 = 25

    val df = spark.read.orc(input + s"/panel${i}")

    df.show(10, false)

    // Day becomes month concatenated with day so it can match the config's day column; the inner
    // join drops records on unlisted days.
    val df1 = df.withColumn("day", expr("concat(month, day)"))
      .join(days, "day")
      .selectExpr("panel", "day", "phone",
        "pvi", "map_keys(prov_pv) as provs", "split(use, '') as use",
        s"if(pv > ${min_pv}, 1, 0) as pva",
        s"if(n_host > ${min_n_host}, 1, 0) as dt",
        s"if(r <= ${max_rank}, 1, 0) as r",
        s"if(pvi > ${min_pvi}, 1, 0) as start")

    // collect_list skips the nulls, so an empty start means no day had pvi above 10; start is then
    // 0, else the earliest such day.
    val df2 = df1.groupBy("panel", "phone").agg(
      expr("sum(pva) as dc1"),
      expr("sum(pva * r) as dc2"),
      expr("sum(dt) as dt"),
      expr("sum(pvi) as pvi"),
      expr("collect_list(if(start = 1, day, null)) as start"),
      expr("most_frequent(collect_list(provs)) as prov"),
      expr("frequency_above_threshold(collect_list(use)) as use")
    ).withColumn("start", expr("if(size(start) > 0, array_min(start), 0)"))

    // For example, dc1 = 80, dc2 = 20 and dt = 90 give r2 = 0, so valid = 0.
    val df3 = df2.withColumn("r1", expr(s"if(dc1 > ${min92}, 1, 0)"))
      .withColumn("r2", expr(s"if(dc2 > ${min30}, 1, 0)"))
      .withColumn("r3", expr(s"if(dt > ${min92}, 1, 0)"))
      .withColumn("valid", expr("if(r1 * r2 * r3 = 1, 1, 0)"))
      .selectExpr("panel", "valid", "phone",
        "dc1", "dc2", "dt", "pvi", "start", "prov", "use")

    SparkTools.write_orc(spark_df = df3, output = output + s"/platform/panel${i}")

    // The valid subset is taken from the platform output as written, not from df3.
    val df4 = spark.read.orc(output + s"/platform/panel${i}")
      .filter("valid = 1").drop("valid")
    SparkTools.write_orc(spark_df = df4, output = output + s"/valid/panel${i}")

  }

}
