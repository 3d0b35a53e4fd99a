/*
 * Assigns each phone location record to a city and district. Each record's lac and ci are joined
 * into a lac:ci key and matched against a cell table keyed the same way. The result is written as
 * distinct phone, city_id and dist_id rows in CSV.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

object FilterShoppingmallByCity {

  def main(args: Array[String]) = {
    if (args.length != 3) {
      println("Usage: FilterLbsRecords input_shm input_lac_ci output")
      sys.exit(1)
    }

    val inputLbs = args(0)
    val inputLac = args(1)
    val output = args(2)

    val spark = SparkSession
      .builder()
      .appName("lf_hxt_shm_f@consumergoods")
      .getOrCreate()

    val schemaStringLac = "lac_ci city_id dist_id"
    val fieldsLac = schemaStringLac.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schemaLac = StructType(fieldsLac)

    // Lines with fewer than three pipe-separated fields are skipped, and fields after the third
    // are ignored.
    val rdd1 = spark.sparkContext
      .textFile(inputLac)
      .map(_.split("\\|"))
      .filter(_.length >= 3)
      .map(attributes => Row(attributes(0), attributes(1), attributes(2)))

    // A row is dropped only when every column is null; a non-numeric city_id or dist_id becomes
    // null after the int cast.
    val lac_ci = spark.createDataFrame(rdd1, schemaLac)
      .na.drop("all")
      .selectExpr("lac_ci",
                  "int(city_id) as city_id",
                  "int(dist_id) as dist_id")

    lac_ci.show(5)

    val schemaStringLbs = "phone lac ci t"
    val fieldsLbs = schemaStringLbs.split(" ")
      .map(fieldName => StructField(fieldName, StringType, nullable = true))
    val schemaLbs = StructType(fieldsLbs)

    val rdd2 = spark.sparkContext
      .textFile(inputLbs)
      .map(_.split("\\|"))
      .filter(_.length >= 4)
      .map(attributes => Row(attributes(0), attributes(1), attributes(2), attributes(3)))

    val lbs = spark.createDataFrame(rdd2, schemaLbs)
      .na.drop("all")
      .selectExpr("phone", "concat_ws(':', lac, ci) as lac_ci")

    lbs.show(5)

    // This inner join drops records with no matching cell, and distinct removes repeated phone,
    // city and district rows.
    val df = lbs.join(lac_ci, "lac_ci")
      .drop("lac_ci")
      .distinct()

    SparkTools.write_csv(df, output, 50)
    spark.stop()
  }

}
