/*
 * Local Spark job that rewrites a comma-separated text file with '|' separators, drops empty
 * results and saves them gzip-compressed.
 */
package com.torlelio.spark.example

import org.apache.hadoop.io.compress.GzipCodec
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable

object jdminiConf {
  val confSet = new mutable.HashSet[String]()
  val confMap = new mutable.HashMap[String, String]()

  def reformat(x: String): String = {
    // Trailing empty fields vanish in split, so "a,b,," becomes "a|b", and ",," becomes an empty
    // line that main filters out.
    x.split(",").mkString("|")
  }

  def main(args: Array[String]): Unit = {
    //0.设置运行环境
    val conf = new SparkConf().setMaster("local[*]").setAppName("jdmini_conf")
    val sc = new SparkContext(conf)

    //1.路径设置
    val input = "/Users/demo/scala/testdata/jdmini/input/jd_conf_test.txt"
    val output = "/Users/demo/scala/testdata/jdmini/output/04"

    //2.逗号分隔转为竖线分隔
    val finalConf = sc.textFile(input).repartition(10).map(reformat)

    //5.输出结果
    finalConf.filter(x => !x.isEmpty).saveAsTextFile(output, classOf[GzipCodec])

    //6.关闭spark资源
    sc.stop()
  }
}
