/*
 * Turns a set of host numbers into an ordered list of rule numbers, using a per-project function
 * looked up by name; main applies the luckin one to a sample list and prints it.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.Collection._

object RuleFunction {

  def main(args: Array[String]): Unit = {

    // 设置规则
    val hosts_to_rules = get_project_rule_function("luckin")
    val hosts = Seq(1, 3, 5)
    val rules = hosts_to_rules(hosts)
    println(rules)
  }

  /**
   * An unknown project name makes Map.apply throw NoSuchElementException.
   */
  def get_project_rule_function(project: String): Seq[Int] => Seq[Int] = {
    var functionMap = Map("luckin" -> hosts_to_rules_luckin _)
    functionMap += ("learn" -> hosts_to_rules_learn _)
    functionMap(project)
  }

  def hosts_to_rules_luckin(hosts: Seq[Int]): Seq[Int] = {
    val x: Set[Int] = hosts.toSet
    val rule11 = Set(5, 7, 9, 10)
    val rule12 = Set(5, 8, 9, 10)
    val rule2 = Set(4, 5, 7)
    val rule31 = Set(4, 11, 12)
    val rule32 = Set(6)
    val rule4 = Set(4, 11, 12, 13)
    var rules: Seq[Int] = Seq()

    // Rule 3 is tried only once rule 1 matches, and rule 4 only once rule 3 does; rule 2 is tried
    // only if rule 1 fails, and no match leaves the list empty.
    if (set_contains(x, rule11) | set_contains(x, rule12)) {
      rules = Seq(1)
      if (set_contains(x, rule31) | set_contains(x, rule32)) {
        rules = Seq(1, 3)
        if (set_contains(x, rule4)) {
          rules = Seq(1, 3, 4)
        }
      }
    }
    else if (set_contains(x, rule2)) {
      rules = Seq(2)
    }

    rules
  }

  def hosts_to_rules_learn(hosts: Seq[Int]): Seq[Int] = {
    val x: Set[Int] = hosts.toSet
    val ruleMap = Map(
      3 -> Set(3, 4),
      4 -> Set(5, 6, 7, 8, 9, 10),
      5 -> Set(11, 12),
      6 -> Set(13, 14)
    )
    var rules: Seq[Int] = Seq()

    // 包含规则 1 - 2
    for (i <- 1 to 2)
      if (x contains (i)) rules = rules :+ i
    // 包含非交叉规则 3 - 6
    for (i <- 3 to 6)
      if (set_contains(x, ruleMap(i))) rules = rules :+ i
    // 包含规则 7 - 11
    for (i <- 7 to 11)
      // Rule i matches host i+8, so host 15 adds rule 7 and host 19 adds rule 11.
      if (x contains (i + 8)) rules = rules :+ i

    rules
  }
}
