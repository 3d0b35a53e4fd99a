/*
 * Converts host records with province_to_country and writes them to out_dir/host2. It then reads
 * back every directory matching out_dir/host*, adds the phone length and prefix columns, expands
 * users with explode_add_user, and writes daily actives to out_dir/dau.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.daumau.HostListDau.get_iot_start
import com.torlelio.spark.daumau.RuleDauMau.{province_to_country, write_dau}
import com.torlelio.spark.tools.Collection.array_flatten_distinct
import com.torlelio.spark.tools.SparkTools
import com.torlelio.spark.tools.SparkTools.explode_add_user
import org.apache.spark.sql.functions.expr

object HostListDauIot {
    def main(args: Array[String]): Unit = {
        // 获取参数
        SparkTools.check_args_length(args)
        val input_dir = args(0)
        val out_dir = args(1)

        // build spark session
        val spark = SparkTools.init_spark("iot_host_dau")
        spark.udf.register("get_start", get_iot_start _)
        spark.udf.register("array_flatten_distinct", array_flatten_distinct(_: Seq[Seq[String]]))
        val host = spark.read.orc(input_dir)
        host.show(5)
        val host1 = province_to_country(host, "host")
        SparkTools.write_orc(host1, s"$out_dir/host2")
        // The host* glob matches host2 and any other directory under out_dir starting with host.
        // Phones are not trimmed here, so length counts any spaces.
        val df = spark.read.orc(s"$out_dir/host*")
                .withColumn("length", expr("length(phone)"))
                .withColumn("start", expr("get_start(phone)"))
        val host_all = explode_add_user(df, "host")

        // Rows have already passed through explode_add_user, and useExplode is set to false.
        write_dau(host_all, s"$out_dir/dau", "host", useExplode = false,
            otherCols = Seq("length", "start"))
        spark.stop()
    }
}
