/*
 * Counts, for each rule, the daily and monthly users found in pipe-delimited text logs of month,
 * day, phone and comma-separated host ids. main loads a rule map from a local file and registers
 * it as the SQL function get_rules, which must happen before the expr that calls it. It then
 * parses the text into rows, drops rows without hosts, and turns each row's hosts into rule names
 * through hosts_to_rules and check_luckin_rule. Each intermediate result is written as ORC under
 * the output path and read back before the next step, and write_dau_mau writes the per-rule counts
 * as CSV.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.{Collection, SparkTools}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.types.{
  ArrayType,
  IntegerType,
  StringType,
  StructField,
  StructType
}
import org.apache.spark.storage.StorageLevel

object RuleDauMauTxt {

  def main(args: Array[String]): Unit = {
    // Expects the input path, output path and local rule-map path, in that order.
    SparkTools.check_args_length(args, 3)
    val input = args(0)
    val output = args(1)
    val confLocalPath = args(2)

    val spark = SparkTools.init_spark("rule_dau")

    register_sql_UDF(spark, confLocalPath)

    var df = read_in_hc_daily_combined(spark, input)
    df.show(5)

    // Lines with more fields than the schema get an empty host array in getRow, so they are
    // dropped here.
    df = df.filter("size(host) > 0")
    SparkTools.write_orc(df, s"$output/mid2", 200)

    df = spark.read.orc(s"$output/mid2")
    df.show(5)

    // get rules
    df = df
      .withColumn("rule", expr("get_rules(host)"))
      .filter("size(rule) > 0")
      .drop("host")

    SparkTools.write_orc(df, s"$output/mid3")
    df = spark.read.orc(s"$output/mid3")

    // dau, mau
    write_dau_mau(df, output, "rule")

    spark.stop()
  }

  def read_in_hc_daily_combined(
      spark: SparkSession,
      inputPath: String,
      withProvince: Boolean = false
  ): DataFrame = {
    // Read in and transform data to get [month, day, phone, host]
    var structFields = Array(
      StructField("month", StringType, nullable = true),
      StructField("day", StringType, nullable = true),
      StructField("phone", StringType, nullable = true),
      StructField("host", ArrayType(IntegerType), nullable = true)
    )

    if (withProvince)
      // The prov column is prepended, so each line must then carry the province first, and the
      // length checks below count five fields.
      structFields +:= StructField("prov", StringType, nullable = true)

    val schema = StructType(structFields)

    // empty if the line is corrupted, like ""
    // e.g., 201907|01|8613800000000|1,2,4,6,3,5,36
    val rdd = spark.sparkContext
      .textFile(inputPath)
      .map(_.split("\\|"))
      .filter(_.length >= structFields.length)
      .map(x => getRow(x, structFields.length))

    spark
      .createDataFrame(rdd, schema)
      .filter("length(phone) >= 11")
  }

  // The last field holds comma-separated host ids
  def getRow(x: Array[String], n: Int): Row = {
    // Example: 201907|01|8613800000000|1,2,4 with n of 4 gives three strings then Array(1,2,4). A
    // line with more than n fields keeps its first n-1 fields and gets an empty host array. A
    // non-numeric host id throws here.
    if (x.length == n)
      Row(
        x.dropRight(1) :+ x.last
          .split(",")
          .map(_.toInt): _*
      )
    else Row(x.take(n - 1) :+ Array(): _*)
  }

  /**
   * A line such as A1|3, 5 maps Set(3,5) to A1. Lines without exactly two fields are skipped, and
   * when two lines have the same host set, toMap keeps the later one.
   */
  def read_in_rule_map(lines: List[String]): Map[Set[Int], String] = {
    // Read in mapping host to rules - the host combination is unique in host2rule
    lines
      .map(_.split("\\|"))
      .filter(_.length == 2)
      .map(
        x =>
          (
            x(1).split(",").map(_.trim.toInt).toSet,
            x(0).trim
        )
      )
      .toMap
  }

  def read_in_rule_map(confPath: String): Map[Set[Int], String] = {
    val lines = SparkTools.read_local_file(confPath)
    val ruleMap = read_in_rule_map(lines)
    // An empty map ends the job with exit status 1 before any data is read.
    if (ruleMap.isEmpty) {
      println("ruleMap is empty")
      sys.exit(1)
    }
    ruleMap
  }

  def register_sql_UDF(spark: SparkSession, ruleMapPath: String): Unit = {

    val ruleMap = read_in_rule_map(ruleMapPath)

    val hosts_to_rules_partial: Seq[Int] => Seq[String] = hosts_to_rules(_, ruleMap)

    spark.udf
      // [int] => Array<string>
      .register("get_rules", hosts_to_rules_partial)
  }

  // define hosts to rules function
  def hosts_to_rules(
      hosts: Seq[Int],
      ruleMap: Map[Set[Int], String],
      checkLuckin: Boolean = true
  ): Seq[String] = {
    val hosts_set = hosts.toSet

    // The rule names are gathered into a set, so a rule reached through several host sets appears
    // once.
    var rules = ruleMap
      .filterKeys(Collection.set_contains(hosts_set, _))
      .values
      .toSet

    // TODO: Should be delete one rule.
    // TODO: Option: a) not check: set(A3, A4)
    // TODO: Option: b) only consider A1, A3: set(A2, A4)
    if (checkLuckin) rules = check_luckin_rule(rules)
    rules.toSeq
  }

  def check_luckin_rule(inputRules: Set[String]): Set[String] = {
    // to check the luckin rule: 相连的门店，必须是“必到”门店，否则不能算奶茶＆咖啡爱好者
    // A2 necessary included with A1
    // A4 necessary included with A3
    var rules = inputRules
    // Trace: {A2,A3,A4} has no A1, so A3 is removed, then A4, leaving {A2}. {A1,A2,A3,A4} loses
    // only A2.
    if (rules.contains("A1")) rules -= "A2"
    else rules -= "A3"

    if (!rules.contains("A3")) rules -= "A4"

    rules
  }

  def rule_uv(
      df0: DataFrame,
      groupCols: Seq[String],
      ruleCol: String,
      useExplode: Boolean = true,
      useDistinct: Boolean = true
  ): DataFrame = {
    var df = if (useExplode) {
      df0.selectExpr(groupCols ++ Seq(
        "phone",
        s"explode($ruleCol) as $ruleCol"
      ): _*)
    } else {
      df0.selectExpr(groupCols ++ Seq("phone", ruleCol): _*)
    }

    // Without distinct, uv counts rows rather than phones, so a phone repeated within a group is
    // counted each time. The DAU call below runs this way.
    if (useDistinct) df = df.distinct()

    df.groupBy(ruleCol, groupCols: _*)
      .agg(expr("count(*) as uv"))
      .selectExpr(groupCols ++ Seq(ruleCol, "uv"): _*)
  }

  def write_dau_mau(
      df: DataFrame,
      output: String,
      ruleCol: String,
      writeDau: Boolean = true,
      writeMau: Boolean = true,
      useExplode: Boolean = true,
      usePersist: Boolean = false,
      withProvince: Boolean = false
  ): Unit = {
    if (usePersist)
      df.persist(StorageLevel.MEMORY_AND_DISK_SER)

    val prov: Seq[String] = if (withProvince) Seq("prov") else Seq.empty[String]
    val dau = rule_uv(df, prov ++ Seq("month", "day"), ruleCol, useExplode, useDistinct = false)
    val mau = rule_uv(df, prov ++ Seq("month"), ruleCol, useExplode)

    if (writeDau)
      SparkTools.write_csv_with_header(dau, s"$output/dau/$ruleCol")

    if (writeMau)
      SparkTools.write_csv_with_header(mau, s"$output/mau/$ruleCol")
  }
}
