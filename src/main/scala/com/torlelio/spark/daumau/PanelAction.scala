/*
 * Reads ORC records, flags IoT phone numbers, and for each requested panel turns per-index
 * page-view maps into letter codes for "use" and "special" actions, writing one ORC output per
 * panel. The tab-separated mapping file is loaded on the driver into a map keyed like "pv1" or
 * "dt3" and bound into the get_action SQL function, so register_sql_UDF must run before
 * write_actions evaluates its expressions. host_to_action sums pv per tag and counts indexes per
 * tag, then panelAction applies fixed thresholds per panel to those totals.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools._
import com.torlelio.spark.tools.Collection.toIntSeq
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.expr
object PanelAction {

  /**
   * Each field is a sorted concatenation of single-letter codes, or an empty string when no rule
   * matched; write_actions turns the empty string into null.
   */
  case class Action(use: String, special: String)

  /**
   * pv_dt holds the first mapping column ("pv" or "dt"), which decides whether the tags feed the
   * pv-sum counter or the index-count counter.
   */
  case class MappingRecord(pv_dt: String, panel: Int, index: Int, tags: Seq[String])

  /**
   * Arguments in order: input ORC path, output base path, panel list parsed by toIntSeq, and local
   * mapping file path.
   */
  def main(args: Array[String]): Unit = {
    check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val panels = args(2)
    val actionMappingLocalPath = args(3)
    val spark = init_spark("panel_3_action")
    // Registration has to come before write_actions, whose SQL expressions call get_action and
    // get_province by name.
    register_sql_UDF(spark, actionMappingLocalPath)

    val df = add_iot_tag(spark.read.orc(input))
    df.show(10, truncate = false)

    // Each panel number runs its own write, all from the same tagged DataFrame.
    toIntSeq(panels).foreach(i => write_actions(df, i, output))
    spark.stop()
  }
  /**
   * pvs is read as an array where index 0 is the total pv and index i is panel i's pv; get_action
   * runs only when pvi > 0, so rows without panel traffic get a null action, and panel$i names the
   * map column, e.g. panel2 for i = 2.
   */
  def write_actions(spark_df: DataFrame, i: Int, output: String): Unit = {
    val df = spark_df
      .withColumn("pv", expr("pvs[0]"))
      .withColumn("pvi", expr(s"pvs[$i]"))
      .withColumn("action", expr(s"if(pvi > 0, get_action(panel$i, $i, iot), null)"))
      .withColumn("prov", expr("get_province(prov_pv)"))
      .selectExpr(
        s"$i as panel", "month", "day", "phone", "n_host", "pv", "pvi", "prov", "prov_pv",
        "if(length(action.use) > 0, action.use, null) as use",
        "if(length(action.special) > 0, action.special, null) as special")

    write_orc(df, s"$output/panel$i")
  }

  /**
   * Example: an 11-character phone beginning with "146" gives iot = 1, while a 12-character one
   * gives 0 whatever its prefix.
   */
  def add_iot_tag(spark_df: DataFrame, phone_col: String = "phone"): DataFrame = {
    val case1 = s"(length($phone_col) = 13 AND substr($phone_col, 0, 5) in ('14000', '10646'))"
    val case2 = s"(length($phone_col) = 11 AND substr($phone_col, 0, 3) = '146')"
    spark_df.withColumn("iot", expr(s"if($case1 OR $case2, 1, 0)"))
  }

  def register_sql_UDF(spark: SparkSession, confLocalPath: String): Unit = {
    val actionMappings = read_in_action_mapping(confLocalPath)
    // The partial application captures actionMappings in the closure, so the parsed file travels
    // with the UDF to every executor.
    val host_to_action_partial: (Map[Int, Int], Int, Int) => Action =
      host_to_action(_, _, _, actionMappings)

    spark.udf.register("get_action", host_to_action_partial)
    spark.udf.register("get_province", get_province _)
  }

  /**
   * Returns the key with the largest pv; on ties it keeps whichever entry maxBy meets first, and
   * an empty map makes maxBy throw.
   */
  def get_province(prov_pv: Map[Int, Int]): Int = prov_pv.maxBy(_._2)._1

  /**
   *
   * @param panelCol : Map with {index: pv}
   * @param panelNo : int (1,2,3)
   * @param isIOT : int (1,0)
   * @param actionMappings :
   *                       for example:
   *                       Map(
   *                        pv1 -> Map(5130 -> Seq("A1"), 3652 -> Seq("B1"), 12576 -> Seq("B1"),
   *                        dt1 -> Map(5130 -> Seq("A1"), 3652 -> Seq("B1"), 12576 -> Seq("B1"),
   *                        ...)
   * @return Action : the tag for each panel
   */
  def host_to_action(panelCol: Map[Int, Int], panelNo: Int, isIOT: Int,
                     actionMappings: Map[String, Map[Int, Seq[String]]]): Action = {
    if (panelCol.isEmpty) None

    // A panel number with no "pv" or "dt" mapping falls back to empty maps, so its counters stay
    // empty.
    val pvMapping = actionMappings.getOrElse(s"pv$panelNo", Map())
    val dtMapping = actionMappings.getOrElse(s"dt$panelNo", Map())

    var pvCounter: Map[String, Int] = Map()
    var dtCounter: Map[String, Int] = Map()

    // Example: panelCol Map(5130 -> 3, 3652 -> 2) with pv1 mapping 5130 -> A1 and 3652 -> B1 gives
    // pvCounter A1 -> 3, B1 -> 2.
    for ((index, pv) <- panelCol) {
      if (pvMapping.contains(index)) {
        val tags: Seq[String] = pvMapping.getOrElse(index, Seq())
        tags.foreach { tag =>
          val value = pvCounter.getOrElse(tag, 0) + pv
          pvCounter = pvCounter + (tag -> value)
        }
      }
      // dt counts indexes, adding one per index that carries the tag no matter how large its pv
      // is.
      if (dtMapping.contains(index)) {
        val tags: Seq[String] = dtMapping.getOrElse(index, Seq())
        tags.foreach { tag =>
          val value = dtCounter.getOrElse(tag, 0) + 1
          dtCounter = dtCounter + (tag -> value)
        }
      }
    }
    panelAction(pvCounter, dtCounter, panelNo, isIOT)
  }

  def panelAction(pv: Map[String, Int], dt: Map[String, Int], panelNo: Int, isIOT: Int): Action = {
    if (pv.isEmpty && dt.isEmpty) None
    var use: Set[String] = Set()
    var special: Set[String] = Set()

    // Sets absorb repeats, as panel 1 can add "B" through two rules. Example: panel 1 with A1 = 5
    // and A2 = 2 yields use "A".
    if (panelNo == 1) {
      if (pv.getOrElse("A1", 0) > 4 && pv.getOrElse("A2", 0) > 1)
        use = use + "A"
      if (pv.getOrElse("B1", 0) > 4 && dt.getOrElse("B1", 0) > 1)
        use = use + "B"
      if (pv.getOrElse("B2", 0) > 3)
        use = use + "B"
      if (pv.getOrElse("C1", 0) > 4 && dt.getOrElse("C1", 0) > 1)
        use = use + "C"
      if (pv.getOrElse("D1", 0) > 3 && pv.getOrElse("D2", 0) > 0)
        use = use + "D"
      if (use.contains("B") && pv.getOrElse("B3", 0) > 0)
        special = special + "B"
    } else if (panelNo == 2) {
      if (pv.getOrElse("A1", 0) > 3)
        use = use + "A"
      if (pv.getOrElse("B1", 0) > 2)
        use = use + "B"
      if (pv.getOrElse("C1", 0) > 2 && pv.getOrElse("C2", 0) > 4 && dt.getOrElse("C3", 0) == 0)
        use = use + "C"
      if (pv.getOrElse("D1", 0) > 1 && pv.getOrElse("D2", 0) > 3 && dt.getOrElse("D3", 0) < 2)
        use = use + "D"
      if (pv.getOrElse("E1", 0) > 2)
        use = use + "E"
      if (pv.getOrElse("A1", 0) > 3 && pv.getOrElse("A2", 0) == 0 && pv.getOrElse("A3", 0) > 0)
        special = special + "A"
      if (pv.getOrElse("C4", 0) > 0)
        special = special + "C"
      if (pv.getOrElse("D4", 0) > 0)
        special = special + "D"
      if (pv.getOrElse("E1", 0) > 2 && dt.getOrElse("E1", 0) > 1)
        special = special + "E"
    } else if (panelNo == 3) {
      // On panel 3, use letters A to D require isIOT 0 and special letters A to D require isIOT 1,
      // while both E rules ignore it.
      if ((pv.getOrElse("A1", 0) > 0 || pv.getOrElse("A3", 0) > 1) && isIOT == 0)
        use = use + "A"
      if (pv.getOrElse("B1", 0) > 0 && (dt.getOrElse("B1", 0) + dt.getOrElse("B2", 0) > 1) && isIOT == 0)
        use = use + "B"
      if ((pv.getOrElse("C1", 0) > 1 || pv.getOrElse("C2", 0) > 1 || pv.getOrElse("C3", 0) > 0) && isIOT == 0)
        use = use + "C"
      if ((pv.getOrElse("D1", 0) > 0 || pv.getOrElse("D2", 0) > 1) && isIOT == 0)
        use = use + "D"
      if (pv.getOrElse("E1", 0) > 1)
        use = use + "E"

      if ((pv.getOrElse("A2", 0) > 0 || pv.getOrElse("A3", 0) > 1) && pv.getOrElse("A4", 0) > 0 && isIOT == 1)
        special = special + "A"
      if (pv.getOrElse("B3", 0) > 0 && isIOT == 1)
        special = special + "B"
      if (pv.getOrElse("C4", 0) > 0 && isIOT == 1)
        special = special + "C"
      if (pv.getOrElse("D3", 0) > 0 && isIOT == 1)
        special = special + "D"
      if (pv.getOrElse("E2", 0) > 0)
        special = special + "E"
    }
    // Sorting fixes the output order, e.g. Set("D", "A") becomes "AD".
    Action(use.toArray.sorted.mkString, special.toArray.sorted.mkString)
  }

  def read_in_action_mapping(confLocalPath: String): Map[String, Map[Int, Seq[String]]] = {
    // Only lines with exactly four tab fields and a non-blank tag field survive; a non-numeric
    // panel or index makes toInt throw, and tags are split on commas and de-duplicated.
    val lines = read_local_file(confLocalPath)
      .map(_.split("\t"))
      .filter(_.length == 4)
      .filter(_ (3).trim.length > 0)
      .map(x => MappingRecord(
        pv_dt = x(0).trim,
        panel = x(1).trim.toInt,
        index = x(2).trim.toInt,
        tags = x(3).trim.split(",").distinct))

    // An empty mapping ends the whole process with exit status 1.
    if (lines.isEmpty) {
      println("actionMapping is empty")
      sys.exit(1)
    }
    var actionMappings: Map[String, Map[Int, Seq[String]]] = Map[String, Map[Int, Seq[String]]]()
    // Produces all six keys pv1 to dt3, each present even when empty; toMap keeps the last record
    // for a repeated index.
    Seq("pv", "dt").foreach { colName =>
      Seq(1, 2, 3).foreach { panel =>
        val mapping: Map[Int, Seq[String]] = lines
          .filter(_.pv_dt == colName)
          .filter(_.panel == panel)
          .filter(_.tags.nonEmpty)
          .map(x => x.index -> x.tags)
          .toMap
        actionMappings = actionMappings + (s"$colName$panel" -> mapping)
      }
    }
    println("actionMappings")
    actionMappings.foreach(println)
    actionMappings
  }

}
