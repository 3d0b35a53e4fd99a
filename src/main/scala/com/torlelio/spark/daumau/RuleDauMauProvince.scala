/*
 * Tags dated host records with rules and writes two ORC outputs, both keeping province: the host
 * records, and then the non-empty rule arrays that the get_rules SQL function produces from each
 * host.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools
import org.apache.spark.storage.StorageLevel

object RuleDauMauProvince {
    def main(args: Array[String]): Unit = {
        /**
         * 输入：
         * dau/mau原始数据location: orc文件
         * 规则label数据location: txt文件
         *
         * 输出：
         * 规则打标签后的dau和mau的信息： orc文件
         */

        SparkTools.check_args_length(args, 3)

        val Array(input, output, rule_local_path) = args
        val spark = SparkTools.init_spark("rule_dau")

        // 为spark session 创建udf函数
        RuleDauMauTxt.register_sql_UDF(spark, rule_local_path)

        // 读取orc文件，带省份信息
        var df = RuleDauMauTxt.read_in_hc_daily_combined(spark, input, withProvince = true)
        // Persisted because this frame feeds the preview, the host write and the rule derivation
        // below.
        df.persist(StorageLevel.MEMORY_AND_DISK_SER)
        df.show(5)

        // orc 保存 host 结果
        RuleDauMauTxt.write_dau_mau(df, output, "host", writeMau = false, withProvince = true)

        // 保存规则结果： orc
        df = df.selectExpr("prov", "phone", "month", "day", "get_rules(host) as rule")
          .filter("size(rule) > 0")
        // The selectExpr above can resolve get_rules only because register_sql_UDF ran first; rows
        // with an empty rule array were dropped before this persist.
        df.persist(StorageLevel.MEMORY_AND_DISK_SER)

        RuleDauMauTxt.write_dau_mau(df, output, "rule", writeMau = false, withProvince = true)

        spark.stop()
    }
}
