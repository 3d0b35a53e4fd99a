/*
 * Spark job that reads per-phone daily host arrays from ORC and maps them to rule ids through a
 * UDF built from a local config file. It also rolls daily rows into monthly rows and writes
 * per-group row counts as CSV. main registers the UDFs first, because every later expr that calls
 * get_rules or array_flatten_distinct needs them. It then writes host and rule data at daily and
 * monthly level as ORC, reads each pair back with a glob, and counts them with write_dau.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.Collection.{array_flatten_distinct, reverseMap}
import com.torlelio.spark.tools.SparkTools.{check_args_length, explode_add_user, init_spark, read_local_file, write_csv_with_header, write_orc}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.expr

object RuleDauMau {

  def main(args: Array[String]) {
    // Expects five arguments: input, output, config path, and two flags. The two flags go through
    // toBoolean, which throws on anything other than true or false, in any case.
    check_args_length(args, 5)
    val input: String = args(0)
    val output: String = args(1)

    val confLocalPath: String = args(2)

    val writeOnlyHostUser: Boolean = args(3).toBoolean
    val provinceToCountry: Boolean = args(4).toBoolean

    val spark: SparkSession = init_spark("rule_dau")
    register_sql_UDF(spark, confLocalPath)

    var host1: DataFrame = spark.read.orc(input)
    host1.show(5)
    if (provinceToCountry) {
      host1 = province_to_country(host1, "host")
      write_orc(host1, s"$output/host1")
      // Reading the written ORC back lets later stages use the stored rows instead of repeating
      // the aggregation.
      host1 = spark.read.orc(s"$output/host1")
    }

    val host2: DataFrame = daily_to_monthly(host1, "host")
    write_orc(host2, s"$output/host2")

    val rule1: DataFrame = spark_df_add_rule(host1)
    write_orc(rule1, s"$output/rule1")
    val rule2: DataFrame = daily_to_monthly(rule1, "rule")
    write_orc(rule2, s"$output/rule2")

    // The glob joins daily rows with monthly rows, whose day is '00', so one pass yields both
    // daily and monthly counts.
    val df: DataFrame = spark.read.orc(s"$output/host{1,2}")
    if (writeOnlyHostUser) {
      write_dau(df, s"$output/dau/host", "host")
    } else {
      val host_all: DataFrame = explode_add_user(df, "host")
      write_dau(host_all, s"$output/dau/host", "host", useExplode = false)
    }

    val rule_all: DataFrame = spark.read.orc(s"$output/rule{1,2}")
    write_dau(rule_all, s"$output/dau/rule", "rule")

    spark.stop()
  }

  def spark_df_add_rule(df: DataFrame, hostCol: String = "host"): DataFrame = {
    // Drops rows with an empty host array, then rows whose hosts match no rule, and replaces the
    // host column with rule.
    df.filter(s"size($hostCol) > 0")
      .withColumn("rule", expr(s"get_rules($hostCol)"))
      .filter("size(rule) > 0")
      .drop(hostCol)
  }

  /**
   * collect_list gathers one array per day into an array of arrays, and array_flatten_distinct
   * merges them into one row per province, month and phone.
   */
  def daily_to_monthly(spark_df: DataFrame, col: String): DataFrame = {
    spark_df.groupBy("province", "month", "phone")
      .agg(expr(s"collect_list($col) as $col"))
      .selectExpr(
        "province",
        "month",
        "'00' as day",
        "phone",
        s"array_flatten_distinct($col) as $col"
      )
  }

  /**
   * Same merge as daily_to_monthly, but keyed without province, so every output row gets province
   * '0'.
   */
  def province_to_country(spark_df: DataFrame, col: String): DataFrame = {
    spark_df.groupBy("month", "day", "phone")
      .agg(expr(s"collect_list($col) as $col"))
      .selectExpr(
        "'0' as province",
        "month",
        "day",
        "phone",
        s"array_flatten_distinct($col) as $col"
      )
  }

  def rule_uv(df0: DataFrame,
              groupCols: Seq[String],
              ruleCol: String,
              useExplode: Boolean = true): DataFrame = {
    // With useExplode each array element becomes its own row. Otherwise ruleCol is counted as it
    // stands.
    val df: DataFrame = if (useExplode) {
      df0.selectExpr((groupCols ++ Seq(s"explode($ruleCol) as $ruleCol")): _*)
    } else {
      df0.selectExpr((groupCols ++ Seq(s"${ruleCol}")): _*)
    }
    // uv is the row count for each distinct group key and rule value.
    df.groupBy(ruleCol, groupCols: _*)
      .agg(expr("count(*) as uv"))
      .selectExpr((groupCols ++ Seq(ruleCol, "uv")): _*)
  }

  def write_dau(df: DataFrame,
                output: String,
                ruleCol: String,
                useExplode: Boolean = true,
                otherCols: Seq[String] = Seq()): Unit = {
    val groupCols: Seq[String] = Seq("province", "month", "day") ++ otherCols
    val dau: DataFrame = rule_uv(df, groupCols, ruleCol, useExplode)
    write_csv_with_header(dau, output)
  }

  case class Record(rule: Int, method: String, hosts: Set[Int])

  /**
   * Expects lines of the form rule|method|hosts, with hosts separated by commas. Lines without
   * exactly three fields or with an empty host field are skipped, and non-integer ids throw.
   * Methods other than or and and are discarded.
   */
  def read_in_local_conf(confLocalPath: String): List[Record] = {
    val ruleMappings: List[Record] = read_local_file(confLocalPath)
      .map(x => x.split("\\|"))
      .filter(x => x.length == 3)
      .filter(x => x(2).trim.length > 0)
      .map(x => Record(x(0).trim.toInt,
        x(1).trim,
        x(2).trim.split(",").map(_.toInt).toSet))
      .filter(x => x.method == "or" || x.method == "and")

    if (ruleMappings.isEmpty) {
      println("ruleMappings is empty")
      sys.exit(1)
    }
    ruleMappings
  }

  /**
   * When a rule id repeats, toMap keeps the last entry. The rule-to-hosts map is then inverted
   * with reverseMap, so lookups go by host.
   */
  def host_to_rule_mapping(records: List[Record], colName: String): Map[Int, Set[Int]] = {
    val map: Map[Int, Set[Int]] = records.filter(_.method == colName)
      .map(x => (x.rule, x.hosts)).toMap
    reverseMap(map)
  }

  /**
   * Gives the number of hosts each and-rule needs.
   */
  def get_host_number(records: List[Record]): Map[Int, Int] = {
    records.filter(_.method == "and")
      .map(x => (x.rule, x.hosts.size)).toMap
  }

  def hosts_to_rules(hosts: Seq[Int],
                     map_or: Map[Int, Set[Int]],
                     map_and: Map[Int, Set[Int]],
                     map_n_host: Map[Int, Int]): Seq[Int] = {
    // An or-rule fires if any host in the array maps to it.
    val rule_or: Set[Int] = if (map_or.isEmpty) Set() else {
      hosts.flatMap(x => map_or.getOrElse(x, Set())).toSet
    }

    // An and-rule fires when the number of the phone's hosts mapping to it equals its required
    // count. For example, rule 5 needs hosts {1,2}: with hosts [1,2,9] the count is 2 of 2, so it
    // fires.
    val rule_and: Set[Int] = if (map_and.isEmpty) Set() else {
      val host_map: Map[Int, Set[Int]] = hosts.map(x => (x, map_and.getOrElse(x, Set()))).toMap
      val rule_map: Map[Int, Set[Int]] = reverseMap(host_map)
      // mapValues returns a lazy view, and map(x => x) turns it into a strict Map.
      rule_map.mapValues(_.size).map(x => x)
        .filter(x => x._2 == map_n_host.getOrElse(x._1, 0)).keys.toSet
    }

    rule_or.union(rule_and).toSeq
  }

  def register_sql_UDF(spark: SparkSession, confPath: String): Unit = {
    val records: List[Record] = read_in_local_conf(confPath)
    val map1: Map[Int, Set[Int]] = host_to_rule_mapping(records, "or")
    val map2: Map[Int, Set[Int]] = host_to_rule_mapping(records, "and")
    val map3: Map[Int, Int] = get_host_number(records)

    println("map1_or: ", map1)
    println("map2_and: ", map2)
    println("map3_n_host: ", map3)

    // The three maps are captured in the UDF closure and sent to executors with it.
    spark.udf.register("get_rules", (x: Seq[Int]) => hosts_to_rules(x, map1, map2, map3))
    spark.udf.register("array_flatten_distinct", array_flatten_distinct(_: Seq[Seq[Int]]))
  }

}
