/*
 * Reads ORC host records, trims each phone, and adds its length and a prefix column from a
 * registered UDF. It previews five rows, then passes the frame to RuleDauMau.write_dau with both
 * columns as extra columns.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.sql.functions.expr

object HostListDau {
    def main(args: Array[String]): Unit = {
        // 获取参数
        SparkTools.check_args_length(args)
        val input_dir = args(0)
        val output_path = args(1)

        // build spark session
        val spark = SparkTools.init_spark("hostList_dau")
        // Registration must come before the expr strings below call get_start, or those
        // expressions cannot be resolved.
        spark.udf.register("get_start", get_iot_start _)
        val host = spark.read.orc(input_dir)
                .withColumn("phone", expr("trim(phone)"))
                .withColumn("length", expr("length(phone)"))
                .withColumn("start", expr("get_start(phone)"))
        host.show(5)

        RuleDauMau.write_dau(host, output_path, "host", otherCols = Seq("length", "start"))
        spark.stop()
    }

    // 11-digit numbers keep a 4-digit prefix only for 145/146, 13-digit numbers keep 5 digits
    def get_iot_start(phone: String): String = if (phone.length == 11) {
        // For example, 14512345678 gives 1451 and 13912345678 gives an empty string.
        val start4 = phone.substring(0, 4)
        if (start4.startsWith("145") || start4.startsWith("146")) start4
        else ""
    } else if (phone.length == 13) phone.substring(0, 5)
    else ""
}
