/*
 * Loads phone lists, location records and shopping-mall records into Spark, mostly through
 * SparkTools readers driven by a space-separated column list. For location data with provinces,
 * rdd_with_province first tags each line with its directory name, and the extra leading column is
 * added to the schema to match.
 */
package com.torlelio.spark.tools

import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapreduce.lib.input.{FileSplit, TextInputFormat}
import org.apache.spark.rdd.NewHadoopRDD
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.{DataFrame, SparkSession}

object ReadIn {
  def read_in_phones(spark: SparkSession, inputPath: String, schemaString: String, checkLength: Boolean = true): DataFrame = {
    // The JVM exits rather than throwing, because the length filter below needs a phone column.
    if (! schemaString.contains("phone")) {
      println("schemaString does not contain phone")
      sys.exit(1)
    }
    var df = SparkTools.read_csv(spark, inputPath, schemaString)
    if (checkLength) df = df.filter("length(phone) >= 11")
    df
  }

  def read_in_phones_list(spark: SparkSession, inputPath: String): Array[String] = {
    // Lines shorter than 11 characters are dropped and duplicates removed before everything is
    // collected to the driver.
    val phones = spark.sparkContext.textFile(inputPath).filter(x => x.length >= 11).distinct().collect()
    if (phones.isEmpty) {
      println("empty phones")
      sys.exit(1)
    }
    phones
  }

  def read_in_lbs(spark: SparkSession, inputPath: String, addProvince: Boolean = false): DataFrame = {
    // province leads the schema because rdd_with_province puts it before the first '|' of each
    // line.
    val schemaString = if (addProvince) "province phone day lac_ci t" else "phone day lac_ci t"
    val stringRdd = if (addProvince) rdd_with_province(spark, inputPath) else spark.sparkContext.textFile(inputPath)
    // Every '-' is removed from day (2020-01-05 becomes 20200105), t is cut to its first 10
    // characters, and rows whose t is still shorter are dropped.
    SparkTools.stringRdd_to_DataFrame(spark, stringRdd, schemaString)
      .withColumn("day", expr("regexp_replace(day, '-', '')"))
      .withColumn("t", expr("substr(t, 0, 10)"))
      .filter("length(t) = 10")
  }

  def getProvince(file: FileSplit): String = {
    file.getPath.getParent.getName
  }

  // Prefixes every line with the name of its parent directory (the province)
  def rdd_with_province(spark: SparkSession, inputPath: String) = {
    val inputRdd = spark.sparkContext.newAPIHadoopFile[LongWritable, Text, TextInputFormat](inputPath)
      .asInstanceOf[NewHadoopRDD[LongWritable, Text]]
    inputRdd.mapPartitionsWithInputSplit { (inputSplit, iterator) => {
      // Each record's offset key is discarded, and only its text value is joined after the
      // province.
      val file = inputSplit.asInstanceOf[FileSplit]
      iterator.map(x => getProvince(file) + "|" + x._2)
    }
    }
  }

  def read_in_shoppingmall(spark: SparkSession, inputPath: String): DataFrame = {
    val schemaString = "phone lac ci day half_hour pv"
    val df = SparkTools.read_csv(spark, inputPath, schemaString)
    // show(5) runs a Spark action that prints five rows before the DataFrame is returned.
    df.show(5)
    df
  }
}
