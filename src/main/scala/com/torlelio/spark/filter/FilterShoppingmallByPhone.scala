/*
 * Keeps the mall records whose phone appears in an ORC phone list and writes them as ORC. The
 * fourth argument picks either a Spark join or an isin filter over a collected list, and the fifth
 * is passed to write_orc.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.ReadIn.read_in_shoppingmall
import com.torlelio.spark.tools.SparkTools.{check_args_length, init_spark, write_orc}
import org.apache.spark.sql.functions.col


object FilterShoppingmallByPhone {

  def main(args: Array[String]) {

    check_args_length(args, 5)
    val inputShm = args(0)
    val inputPhone = args(1)
    val output = args(2)
    // String.toBoolean accepts only true or false, in any case, and throws on anything else.
    val useJoin = args(3).toBoolean
    val n_partitions = args(4).toInt

    val spark = init_spark("shm_filter")

    // 使用phone
    val phones = spark.read.orc(inputPhone).select("phone").distinct

    val shm = read_in_shoppingmall(spark, inputShm)

    val df =
      if (useJoin == true) {
        shm.join(phones, "phone")
      } else {
        // All distinct phones are collected to the driver, so the list must fit in its memory, and
        // getString(0) requires phone to be a string column.
        val phone_list = phones.rdd.map(_.getString(0)).collect()
        shm.filter(col("phone").isin(phone_list: _*))
      }

    write_orc(df, output, n_partitions)

    spark.stop()
  }
}
