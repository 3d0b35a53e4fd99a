package com.torlelio.spark.filter

import com.torlelio.spark.tools.{SparkTools, DateTimeTools}

import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

object ShoppingmallDau {
	def mall_visit_valid_udf(pairs: Seq[Row]) = {
		val timeMalls = pairs.map{
			// Rows of any other shape throw a MatchError and fail the whole task.
			case Row(t: Int, malls: Seq[Int]) => (t, malls)
		}
		mall_visit_valid(timeMalls)
	}

	def mall_visit_valid(pairs: Seq[(Int, Seq[Int])]) = {
		var mallHoursMap = Map[Int, Set[Int]]()
		for ((t, malls) <- pairs) {
			malls.foreach{
				mall => {
					// Hours are kept as a set, so repeated records for the same hour count once.
					val hours = mallHoursMap.getOrElse(mall, Set[Int]()) + t
					mallHoursMap = mallHoursMap + (mall -> hours)
				}
			}
		}

		// 返回 Map[mallID, validity]，validity 由 is_valid_user 计算
		mallHoursMap.mapValues(is_valid_user(_))
	}

	def is_valid_user(hourSet: Set[Int]) = {
		val hourArray = (0 to 23).map{
			x => if(hourSet.contains(x)) 1 else 0
		}

		// 一天内有访问2小时以上
		if(hourArray.sum >= 2){
			// The mask has one character per hour 0 to 23, '1' where t was seen. Hours {3,5} give
			// "101" and are valid, but {3,7} give "10001" and are not.
			val mask = hourArray.mkString("")
			// bit mask 含 111, 101 或 1001 时为有效
			if(! (mask.contains("111") || mask.contains("101") || mask.contains("1001")) ){
				0		// 无效
			}else{
				1		// 有效
			}
		}else{
			0		// 不足一天 2 小时
		}
	}

	// 过滤掉invalid的mall
	def filter_valid_user(mallMap: Map[Int, Int]) = {
		// Returns only the mall IDs whose validity is 1. If no mall qualifies the result is empty,
		// and size(malls) > 0 then drops that user.
		mallMap.filter(_._2 == 1).keys.toSeq
	}

	/** shoppingmall项目的客流计算（day active user）
	 *
	 *	@param	args(0): 输入，shm原始数据目录
	 *	@param	args(1): 输入，lac_ci 数据文件
	 *	@param	args(2): 输出主目录，包含 shm/、user_all/、dau/ 和 user_valid/ 子目录
	 *					  output/shm 保存shm原始数据与lac_ci inner join后的数据
	 *					  output/dau 保存最终的DAU计算结果
	 *	@param	args(3): logDay
	 *
	 */
	def main(args: Array[String]) {
		SparkTools.check_args_length(args, 4)
		val inputShm = args(0)
		val inputLac = args(1)
		val output = args(2)
		val logDay = args(3)
		val spark = SparkTools.init_spark("shm_dau")

		// 预定义 UDF 函数
		import spark.implicits._
		spark.udf.register("mall_visit_valid", mall_visit_valid_udf _)
		spark.udf.register("filter_valid_user", filter_valid_user _)

		// 由 logDay 得到输出日期与 shm 文件中的日期
		val day = SparkTools.convert_log_day(logDay, 0)
		val shmDay = DateTimeTools.getShmDay(logDay)

		// lac_ci 数据，包含 lac_ci 与 malls 列
		val lac_ci = spark.read.orc(inputLac)
		lac_ci.show(5)

		val schemaStringShm = "phone lac ci day half_hour"
		var shm = SparkTools.read_csv(spark, inputShm, schemaStringShm)
		shm.show(5)

		// 取出 shmDay 当天的数据，half_hour 减 20 得到 t，保留 [0, 24)
		shm = shm.filter(s"day = '${shmDay}'").selectExpr("phone", "concat_ws(':', lac, ci) as lac_ci", "int(half_hour) - 20 as t")
			.filter("t >= 0 AND t < 24")

		// inner join
		shm = shm.join(lac_ci.selectExpr("lac_ci"), "lac_ci")
		SparkTools.write_orc(shm.coalesce(200), s"${output}/shm")
		// Later joins read the written files rather than recomputing the filtered join.
		shm = spark.read.orc(s"${output}/shm")

		// 按 phone 汇总 (t, malls)，计算每个 mall 的有效性
		var user_all = shm.join(lac_ci, "lac_ci")
			.selectExpr("phone", "(t, malls) as pair")
			.groupBy("phone")
			.agg(expr("collect_list(pair) as pairs"))
			.selectExpr("phone", "mall_visit_valid(pairs) as malls")
		SparkTools.write_orc(user_all.coalesce(200), s"${output}/user_all")
		user_all = spark.read.orc(s"${output}/user_all")

		// 按 mall 统计访问人数与有效人数
		val uv = user_all.selectExpr("explode(malls) as (mall, valid)")
			.groupBy("mall")
			.agg(expr("count(*) as visit"), expr("sum(valid) as valid"))
			.selectExpr(s"${day} as day", "mall", "visit", "valid")

		SparkTools.write_csv_with_header(uv, s"${output}/dau")

		// Reads the saved user_all again for the valid-user pass.
		user_all = spark.read.orc(s"${output}/user_all")

		// 只保留有有效 mall 的用户
		val valid = user_all.selectExpr("phone", "filter_valid_user(malls) as malls").filter("size(malls) > 0")
		SparkTools.write_orc(valid, s"${output}/user_valid", 20)

		spark.stop()
	}

}
