/*
 * Reshapes per-day index sets into per-month data for each province and phone. main reads ORC,
 * passes the name of an array column to app_monthly_days_to_52 and writes the result as ORC. That
 * method groups (day, set) pairs into a map, reverses it and converts it with appDaysMapTo52 into
 * a column that keeps the input column's name.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.tools.SparkTools
import com.torlelio.spark.udf.{appDaysMapTo52, mapFromEntries, reverseMap}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.types.{ArrayType, IntegerType, MapType, StringType}
import org.apache.spark.sql.{DataFrame, SparkSession}

object RuleFreq {

    def main(args: Array[String]): Unit = {
        SparkTools.check_args_length(args, 3)
        // Needs exactly three arguments; indexSetCol names an array column of the input.
        val Array(input, output, indexSetCol) = args
        val spark = SparkTools.init_spark("rule_freq")

        // 读取orc文件
        val df = spark.read.orc(input)
        df.show(5)

        val freq = app_monthly_days_to_52(spark, df, indexSetCol)
        SparkTools.write_orc(freq, output, 1)

        spark.stop()
    }

    /**
     * 将app在某省份某月的使用日期 18(1,2,3) ===>  18(1,5), 18(2), 18(3,4)
     * @param spark
     * @param spark_df
     * @return spark_df
     */
    def app_monthly_days_to_52(spark: SparkSession, spark_df: DataFrame, indexSetCol: String): DataFrame = {
        // These registrations must run before the expr strings below, which look the functions up
        // by name. The declared types make the first two return int-to-int-array maps and
        // appDaysMapTo52 return an int-to-string map.
        spark.udf.register("reverseMap", new reverseMap(), MapType(IntegerType, ArrayType(IntegerType)))

        spark.udf.register("mapFromEntries", new mapFromEntries(), MapType(IntegerType, ArrayType(IntegerType)))
        spark.udf.register("appDaysMapTo52", new appDaysMapTo52(), MapType(IntegerType, StringType))

        // Rows with an empty set are dropped first, and day is cast to int so that it can key the
        // collected map.
        spark_df
          .filter(s"size($indexSetCol) > 0")
          .selectExpr("province", "month", "phone", s"(int(day), $indexSetCol) as day_app")
          .groupBy("province", "month", "phone")
          .agg(expr("mapFromEntries(collect_list(day_app)) as day_app_map"))
          .withColumn("app_day_map", expr("reverseMap(day_app_map)"))
          .selectExpr("province", "month", "phone", s"appDaysMapTo52(app_day_map) as ${indexSetCol}")
    }
}
