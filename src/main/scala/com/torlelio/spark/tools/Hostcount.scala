/*
 * Turns text files into a DataFrame of two columns: the first comes from a supplied function of
 * each line's file path, and the second is one "|"-separated field of the line. The hcFiltered
 * flag sets how deep the path parts sit and which field holds the phone.
 */
package com.torlelio.spark.tools

import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapreduce.lib.input.{FileSplit, TextInputFormat}
import org.apache.spark.rdd.NewHadoopRDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

// Reads "|"-separated input files into (day, phone) rows, where the day part
// is taken from the directory layout of each input file.
object Hostcount {

  /**
   * Filtered input keeps the date in the parent directory. Otherwise it sits five levels up, with
   * its dashes removed.
   */
  def getDate(file: FileSplit, hcFiltered: Boolean) = {
    if (hcFiltered) {
      file.getPath.getParent.getName
    } else {
      file.getPath.getParent.getParent.getParent.getParent.getParent.getName.replace("-", "")
    }
  }

  def getProvince(file: FileSplit, hcFiltered: Boolean) = {
    if (hcFiltered) {
      file.getPath.getParent.getParent.getParent.getName
    } else {
      file.getPath.getParent.getParent.getParent.getParent.getName
    }
  }

  /**
   * Joins date and province with a dash, matching the getPathInfo parameter of
   * read_in_hc_date_phone.
   */
  def getDateProvince(file: FileSplit, hcFiltered: Boolean) = {
    val date = getDate(file, hcFiltered)
    val prov = getProvince(file, hcFiltered)

    s"${date}-${prov}"

  }

  def read_in_hc_date_phone(spark: SparkSession,
                            inputPath: String,
                            getPathInfo: (FileSplit, Boolean) => String,
                            hcFiltered: Boolean): DataFrame = {
    val phoneIndex = if (hcFiltered) 0 else 1

    val inputRdd = spark.sparkContext
      .newAPIHadoopFile[LongWritable, Text, TextInputFormat](inputPath)
      .asInstanceOf[NewHadoopRDD[LongWritable, Text]]

    val rdd = inputRdd
      .mapPartitionsWithInputSplit { (inputSplit, iterator) => {
        val file = inputSplit.asInstanceOf[FileSplit]
        // Drops lines with fewer than two fields, so phoneIndex 0 or 1 always exists.
        iterator
          .filter(x => x._2.toString.split("\\|").length >= 2)
          .map(x => Row(getPathInfo(file, hcFiltered), x._2.toString.split("\\|")(phoneIndex)))}
      }

    SparkTools.rdd_to_DataFrame(spark, rdd, "day phone", "any")
  }
}
