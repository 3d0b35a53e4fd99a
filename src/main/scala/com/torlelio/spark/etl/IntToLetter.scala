/*
 * Reads ORC rows, turns each integer array in index into strings through a mapping loaded from a
 * local pipe-delimited conf file, and writes the result as partitioned ORC. The UDF is registered
 * before the expr that calls it by name.
 */
package com.torlelio.spark.etl

import com.torlelio.spark.tools.Collection.int_to_letter
import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.SparkSession

object IntToLetter {

  def main(args: Array[String]): Unit = {
    SparkTools.check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val confLocalPath = args(2)
    val n_partitions = args(3).toInt
    val spark = SparkTools.init_spark("int_to_letter")

    /* 注册自定义函数 int转成字母 */
    register_sql_UDF(spark, confLocalPath)

    val host = spark.read.orc(input)
    host.show(5)

    // Rows whose mapped array is empty are dropped, and the original index column goes with them.
    val rule = host.withColumn("rule", expr("int_to_letter(index)")).filter("size(rule) > 0").drop("index")

    SparkTools.write_partitioned_orc(rule, output, n_partitions)

    spark.stop()
  }

  def register_sql_UDF(spark: SparkSession, confPath: String): Unit = {
    /* 注册自定义函数 int转成string */
    val letterMap = read_in_local_conf(confPath)
    // The mapping is fixed here, so the registered UDF takes only the integer array.
    val int_to_letter_partial = int_to_letter(_: Seq[Int], letterMap)
    spark.udf.register("int_to_letter", int_to_letter_partial(_: Seq[Int]))
  }

  def read_in_local_conf(confLocalPath: String): Map[Int, String] = {
    // Each line must split on "|" into exactly two fields with a non-empty value; " 3 | C" becomes
    // 3 -> "C". A non-numeric key makes toInt throw, and with duplicate keys toMap keeps the last.
    val records: Map[Int, String] = SparkTools.read_local_file(confLocalPath)
      .map(_.split("\\|")).filter(_.length == 2)
      .filter(_(1).length > 0)
      .map(x => ((x(0).trim.toInt), x(1).trim)).toMap
    // With no usable mappings, the job exits with status 1 before any data is read.
    if (records.isEmpty){println("ruleMappings is empty"); sys.exit(1)}
    records
  }

}
