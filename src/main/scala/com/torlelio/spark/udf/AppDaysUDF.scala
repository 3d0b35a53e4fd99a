/*
 * Wraps string case changes and NumUtil's day-set, number and count conversions as Spark UDF1
 * classes for registration in SQL. Each call passes its one argument straight to one conversion
 * and keeps no state, so no call order is needed. The classes taking maps apply one conversion to
 * every value and keep the keys.
 */
package com.torlelio.spark.udf

import com.torlelio.spark.tools.NumUtil
import org.apache.spark.sql.api.java.UDF1

//lower to upper
class toUpperCase extends UDF1[String, String] {
  /**
   * Uses the JVM default locale, so the result can vary with the machine's locale settings.
   */
  override def call(input: String): String = {
    input.toUpperCase
  }
};

class toLowerCase extends UDF1[String, String] {
  override def call(input: String): String = {
    input.toLowerCase
  }
};

class daySetTo10 extends UDF1[Seq[Int], Int] {
  override def call(daySet: Seq[Int]): Int = {
    NumUtil.daySet_to_10(daySet)
  }
}

class daySetFrom10 extends UDF1[Int, Seq[Int]] {
  override def call(days10: Int): Seq[Int] = {
    NumUtil.daySet_from_10(days10)
  }
}

class decimalTo52 extends UDF1[Int, String] {
  override def call(days10: Int): String = {
    NumUtil.decimal_to_52(days10)
  }
}

class decimalFrom52 extends UDF1[String, Int] {
  override def call(days52: String): Int = {
    NumUtil.decimal_from_52(days52)
  }
}

class daySetTo52 extends UDF1[Seq[Int], String] {
  override def call(daySet: Seq[Int]): String = {
    NumUtil.daySet_to_52(daySet)
  }
}

class daySetFrom52 extends UDF1[String, Seq[Int]] {
  override def call(days52: String): Seq[Int] = {
    NumUtil.daySet_from_52(days52)
  }
}

class daycountFrom10 extends UDF1[Int, Int] {
  override def call(days10: Int): Int = {
    NumUtil.daycount_from_10(days10)
  }
}

class daycountFrom52 extends UDF1[String, Int] {
  override def call(days52: String): Int = {
    NumUtil.daycount_from_52(days52)
  }
}

// drops empty day sets, encodes the rest in base 52
class appDaysMapTo52 extends UDF1[Map[Int, Seq[Int]], Map[Int, String]] {
  override def call(map: Map[Int, Seq[Int]]): Map[Int, String] = {
    // The filter runs before mapValues, so NumUtil.daySet_to_52 never gets an empty sequence.
    // mapValues returns a lazy view that converts again on each read.
    map.filter(x => x._2.nonEmpty).mapValues(daySet => NumUtil.daySet_to_52(daySet))
  }
}

class appDaycountMapFrom52 extends UDF1[Map[Int, String], Map[Int, Int]] {
  override def call(map: Map[Int, String]): Map[Int, Int] = {
    // Unlike appDaysMapTo52, nothing is filtered here, so every string value reaches
    // NumUtil.daycount_from_52.
    map.mapValues(days52 => NumUtil.daycount_from_52(days52))
  }
}

class appDaycountMapFrom10 extends UDF1[Map[Int, Int], Map[Int, Int]] {
  override def call(map: Map[Int, Int]): Map[Int, Int] = {
    map.mapValues(days10 => NumUtil.daycount_from_10(days10))
  }
}
