/*
 * Keeps mall records that fall in a time window: day 8 from half_hour 42 onward, or day 9 before
 * half_hour 18. Phones seen in that window at any lac/ci pair listed in the location table are
 * written to output/phones. The list is then read back and joined to the windowed records, and the
 * result goes to output/final.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools.{check_args_length, init_spark, read_csv, write_csv}

/**
  * 使用位置区域表过滤商场数据
  */
object FilterShoppingmallByLac {
  def main(args: Array[String]): Unit = {

    check_args_length(args, 3)
    val inputShm = args(0)
    val inputLac = args(1)
    val output = args(2)

    val spark = init_spark("shm_filter")
    val schemaStringLac = "lac ci"
    val lac_ci = read_csv(spark, inputLac, schemaStringLac)
    lac_ci.show(5)

    val schemaStringShm = "phone lac ci day half_hour"
    var shm = read_csv(spark, inputShm, schemaStringShm)
    shm.show(5)

    // Example: day 8 at half_hour 42 is kept, while day 9 at half_hour 18 is dropped.
    shm = shm.filter("(day = 8 AND half_hour >= 42) OR (day = 9 AND half_hour < 18)")

    var phones = shm.select("phone", "lac", "ci").join(lac_ci, Seq("lac", "ci")).select("phone").distinct()

    write_csv(phones, output + "/phones", 10)

    val schemaStringPhone = "phone"
    // Rereading the written list means the final join starts from the stored file, not from the
    // join above.
    phones = read_csv(spark, output + "/phones", schemaStringPhone)
    phones.show(5)

    // This keeps every windowed record of a matched phone, including those at lac/ci pairs that
    // are not in the table.
    val df = shm.join(phones, "phone")

    write_csv(df, output + "/final", 50)

    spark.stop()
  }
}
