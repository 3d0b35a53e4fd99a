/*
 * Reads pipe-delimited log lines and, for one day and province, counts users who visit the
 * province's host after visiting alipay.com within 30, 60, 120 or 300 seconds. Each hit becomes a
 * (second-of-day, kind) pair per phone, and min_distance returns each user's shortest gap. The
 * counts are summed per day and province and written as CSV.
 */
package com.torlelio.spark.filter

import com.torlelio.spark.tools.SparkTools.{check_args_length, generateSchema, init_spark, write_csv_with_header}
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.Row

/**
 * 从日志中统计使用支付宝健康码后访问防疫健康信息的时间间隔UV
 */
object FilterLogTimeUrlHealth {
  def main(args: Array[String]): Unit = {

    // Expects input path, output path, day of month and province code, in that order.
    check_args_length(args, 4)
    val input = args(0)
    val output = args(1)
    val day = args(2)
    val province = args(3)

    val spark = init_spark("logUV")

    val hostMap = Map(
      "011" -> "zfbjkbxcxzb.yqgz.beijing.gov.cn",
      "031" -> "suishenmafront1.sh.gov.cn"
    )

    // A province code not in hostMap makes Map.apply throw NoSuchElementException.
    val host = hostMap(province)

    // 注册自定义UDF
    spark.udf.register("min_distance_udf", min_distance _)

    // Fields 0, 5 and 25 are read, so lines with fewer than 26 fields are dropped.
    val rdd = spark.sparkContext.textFile(input).map(x => x.split("\\|"))
      .filter(x => x.length >= 26)
      .map(x => Row(x(0), x(5), x(25)))

    val schema = generateSchema("phone t url")

    var df = spark.createDataFrame(rdd, schema)

    df.show(5, false)

    // Day is compared without a leading zero, and 10:02:05 becomes second 36125.
    df = df.filter("length(phone) >= 11")
      .filter("length(t) >= 19")
      .filter("url IS NOT NULL")
      .selectExpr("phone", "url",
        "date_format(t, 'd') as day",
        "date_format(t, 'H') as hour",
        "date_format(t, 'm') as minute",
        "date_format(t, 's') as second")
      .filter(s"day = ${day}")
      .withColumn("second", expr("int(hour * 3600 + minute * 60 + second)"))
      .filter("second >= 0")
      .withColumn("health", expr(s"CASE WHEN (instr(url, 'alipay.com') > 0) THEN 0 WHEN (instr(url, '${host}') > 0) THEN 1 ELSE 2 END"))
      .filter("health <= 1")
      .selectExpr("day", "phone", "(second, health) as pair")
    // 将每个用户的所有时间戳聚合
    df = df.groupBy("day", "phone").agg(expr("collect_set(pair) as pairs"))
      // 使用UDF计算行为的时间差
      .selectExpr("day", "phone", "min_distance_udf(pairs) as min_d")
      // 500代表没有先使用健康码再浏览防疫健康信息的行为
      .filter("min_d < 500")

    // 计算不同时间间隔下的UV
    val cuts = Seq(30, 60, 120, 300)
    // The cuts are cumulative: a user whose gap is 45 adds 1 to uv_60, uv_120 and uv_300.
    val cols = Seq("day", s"'${province}' as province") ++
      cuts.map(x => s"if(min_d <= ${x}, 1, 0) as uv_${x}")

    val uv = df.selectExpr(cols:_*).groupBy("day", "province").agg(
      expr("sum(uv_30) as uv_30"),
      expr("sum(uv_60) as uv_60"),
      expr("sum(uv_120) as uv_120"),
      expr("sum(uv_300) as uv_300")
    )
    write_csv_with_header(uv, output)

    spark.stop()
  }

  /**
   * For pairs (100,0),(130,1),(200,0),(260,1) the gaps are 30 and 60, so the result is 30. At
   * equal seconds, kind 0 sorts first, which gives a gap of 0.
   */
  def min_distance(pairs: Seq[Row]): Int = {
    // 将元组序列解开成为两个元素,第一个代表时间,第二个代表行为类型(0 支付宝健康码，1 防疫健康信息)
    val sortedPairs = pairs.map {
      case Row(second: Int, health: Int) => (second, health)
    }.sorted

    val default_distance = 500
    // Starting at -500 makes a host visit with no earlier alipay visit yield at least 500, so the
    // min_d < 500 filter removes it.
    var max_alipay = -default_distance
    var min_second = default_distance
    for ((second, health) <- sortedPairs) {
      // 如果是使用支付宝健康码，移动指针max_alipay
      if (health == 0) {
        max_alipay = second
      }
      // 如果浏览了防疫健康信息，则更新此时与前一次支付宝健康码的时间差
      else {
        val distance = second - max_alipay
        if (distance < min_second) {
          min_second = distance
        }
      }
    }

    return min_second
  }
}
