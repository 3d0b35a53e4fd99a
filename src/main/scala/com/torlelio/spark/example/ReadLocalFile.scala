/*
 * Command-line entry point that takes one local file path, prints the file's lines with their
 * count, then reads the same path as a rule map and prints its entries.
 */
package com.torlelio.spark.example

import com.torlelio.spark.daumau.RuleDauMauTxt
import com.torlelio.spark.tools.SparkTools

object ReadLocalFile {
  def main(args: Array[String]): Unit = {
    // The args(0) read on the next line relies on this argument-count check passing first.
    SparkTools.check_args_length(args, 1)
    val input = args(0)

    // 1. read in local file
    val lines = SparkTools.read_local_file(input)
    println("read in file:")
    println("size: " + lines.size)
    lines.foreach(println)

    // 2. read in rule mapping
    val ruleMap = RuleDauMauTxt.read_in_rule_map(input)
    println("read in ruleMap:")
    println("size: " + ruleMap.size)
    ruleMap.foreach(println)
  }
}
