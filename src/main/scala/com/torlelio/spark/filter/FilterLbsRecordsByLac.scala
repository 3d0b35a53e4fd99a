package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools.{write_csv}
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

object FilterLbsRecordsByLac {
  def main(args: Array[String]): Unit = {

    // input
    if (args.length != 3) {
      println("Usage: FilterLbsRecords input_lbs input_lac_ci output")
      sys.exit(1)
    }
    val inputLbs = args(0)
    val inputLac  = args(1)
    val output = args(2)

    // start Spark
    val spark = SparkSession
      .builder
      .appName("lf_hxt_lbs_f@consumergoods")
      .getOrCreate()

    // 待筛选基站数据
    // ## 基站
    val schemaStringLac = "lac_ci"
    // Generate the schema based on the string of schema
    val fieldsLac = schemaStringLac.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schemaLac = StructType(fieldsLac)
    // Convert records of the RDD to Rows
    val rdd1 = spark.sparkContext
      .textFile(inputLac)
      .filter(x => x.length > 0)
      .map(attributes => Row(attributes))
    // Each non-empty line becomes one lac_ci value as it stands, with no splitting, so it must
    // equal the lbs lac_ci text exactly.
    val lac_ci = spark.createDataFrame(rdd1, schemaLac).na.drop("all")
    lac_ci.show(5)

    // ## 轨迹数据
    // ### Generate the schema based on the string of schema
    val schemaStringLbs = "phone day lac_ci t" // day = month + day
    val fieldsLbs = schemaStringLbs.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schemaLbs = StructType(fieldsLbs)
    // Convert records of the RDD to Rows
    val rdd2 = spark.sparkContext
      .textFile(inputLbs)
      .map(x => x.split("\\|"))
      .filter(x => x.length >= 4)
      .map(attributes => Row(attributes(0), attributes(1), attributes(2), attributes(3)))
    val lbs = spark.createDataFrame(rdd2, schemaLbs)
      .na.drop("all")
      .selectExpr("phone", "lac_ci", "int(bigint(t) / 1000 % 24) as t")
    lbs.show(5)

    // # 筛选基站数据
    val phones = lbs.select("phone", "lac_ci").join(lac_ci, "lac_ci")
      .select("phone")
      .distinct()
    // The phone list is written out and then read back as plain lines, so the final join uses the
    // stored list rather than rerunning the lac join.
    write_csv(phones, output + "/phones", 50)

    // ## phones
    // ### Generate the schema based on the string of schema
    val schemaStringPhone = "phone"
    val fieldsPhone = schemaStringPhone.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schemaPhone = StructType(fieldsPhone)
    // Convert records of the RDD to Rows
    val rdd3 = spark.sparkContext
      .textFile(output + "/phones")
      .filter(x => x.length > 0)
      .map(attributes => Row(attributes))
    val phones2 = spark.createDataFrame(rdd3, schemaPhone).na.drop("all")
    phones2.show(5)

    // # join lbs data frame and phone data frame
    val df = lbs.join(phones2, "phone")

    write_csv(df, output + "/final", 50)

    spark.stop()
  }
}
