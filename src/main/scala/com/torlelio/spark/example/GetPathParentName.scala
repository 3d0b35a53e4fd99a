/*
 * Reads text files through the Hadoop input API and prefixes each line with the name of the
 * directory holding its file. It then splits the lines on '|' into five string columns and shows
 * the first rows. Tagging happens per input split because the split is what knows which file its
 * lines came from.
 */
package com.torlelio.spark.example

import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapreduce.lib.input.{FileSplit, TextInputFormat}
import org.apache.spark.rdd.NewHadoopRDD
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

object GetPathParentName {

  def main(args: Array[String]) {
    //1.输入路径设置
    val input = args(0)

    //2.Spark配置
    // 设置运行名称
    val jobName = "GetProvince"
    val spark = SparkSession.builder.appName(jobName).enableHiveSupport().getOrCreate()
    val rdd = spark.sparkContext.newAPIHadoopFile[LongWritable, Text, TextInputFormat](input)

    //获取文件所在目录名
    val fileRdd = rdd.asInstanceOf[NewHadoopRDD[LongWritable, Text]]
      .mapPartitionsWithInputSplit((inputSplit, iterator) => {
        val file = inputSplit.asInstanceOf[FileSplit]
        iterator.map(x => file.getPath.getParent.getName + "|" + x._2)
      })

    //lbs文件列定义
    val schemaStringLbs = "prov phone day lac_ci t"
    val fieldsLbs = schemaStringLbs.split(" ").map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schemaLbs = StructType(fieldsLbs)
    // The pipe is escaped because split takes a regex; records with fewer than five fields are
    // dropped and any fields beyond the fifth are ignored.
    val rdd2 = fileRdd.map(_.split("\\|")).filter {
      attributes => attributes.length >= 5
    }.map(attributes => Row(attributes(0), attributes(1), attributes(2), attributes(3), attributes(4)))
    val lbs = spark.createDataFrame(rdd2, schemaLbs).na.drop("all").selectExpr("prov", "phone", "day", "lac_ci", "t")
    lbs.show(5)
    spark.stop()

  }
}
