/*
 * Reads an ORC user table and writes two daily user-count CSVs, one per panel and host and one per
 * province. Host counts come from one grouped query per panel id, and the results are unioned;
 * panel 0 counts every row under a single host. Province counts also sum a flag on the first pvs
 * value.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.{Collection, SparkTools}
import org.apache.spark.sql.{DataFrame, functions}

object PanelHostAndProvinceDau {
  def main(args: Array[String]): Unit = {

    SparkTools.check_args_length(args, 3)

    val input = args(0)
    val output = args(1)
    val panels = args(2)

    val spark = SparkTools.init_spark("panel_2_host_and_prov_dau")
    val df = spark.read.orc(input)
    df.show(10, truncate = false)



    val uv = host_dau_all(df, Collection.toIntSeq(panels))
    SparkTools.write_csv_with_header(uv, output + "/host")

    write_province_uv(df, output + "/province")

    spark.stop()
  }

  /** 单个面板计算网站每天的访问用户数
   *
   * @param spark_df df
   * @param i        panel_id
   * @return 返回结果
   */
  def host_dau_one_panel(spark_df: DataFrame, i: Int): DataFrame = {
    // 选择特定的列, panel0 其实没有host， 所以host设置为panel_id, 其他面板正常处理
    val df = if (i == 0)
      spark_df.selectExpr("month", "day", s"$i as panel", s"$i as host")
    else
      // Each key of the panelN map becomes its own row, so a row with three hosts adds one to
      // three host counts, and an empty map adds none.
      spark_df.selectExpr("month", "day", s"$i as panel", s"explode(map_keys(panel$i)) as host")

    // 聚合并计算uv
    df.groupBy("month", "day", "panel", "host").agg(functions.expr("count(*) as uv"))
  }

  /** 所有用户对所有网站每天的访问用户数
   *
   * @param spark_df  df
   * @param panel_ids 面板ID
   * @return 合并结果并返回
   */
  def host_dau_all(spark_df: DataFrame, panel_ids: Seq[Int], all_users: Boolean = true): DataFrame = {
    val ids = if (all_users) Seq(0) ++ panel_ids else panel_ids
    // reduce throws on an empty list, which happens when all_users is false and no panel ids are
    // given.
    ids.map(i => host_dau_one_panel(spark_df, i)).reduce((a, b) => a.union(b))
  }

  def write_province_uv(spark_df: DataFrame, output: String, a: Int = 3): Unit = {
    val colName = s"pv$a"
    // With the default a = 3, a pvs[0] of 5 gives pv3 = 1, so uv_pv3 counts the rows above 3 for
    // each province.
    val province_uv = spark_df.selectExpr("month", "day", s"if(pvs[0] > $a, 1, 0) as $colName", "explode(map_keys(prov_pv)) as prov")
      .groupBy("month", "day", "prov")
      .agg(functions.expr("count(*) as uv"), functions.expr(s"sum($colName) as uv_$colName"))
      .orderBy("month", "day", "prov")
    SparkTools.write_csv_with_header(province_uv, output, useRepartition = false)
  }

}
