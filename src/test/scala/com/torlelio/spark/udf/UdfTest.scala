/*
 * Registers each Java UDF class with Spark SQL under a name and return type, calls them all in one
 * SELECT over a one-row view, and compares the row's string form.
 */
package com.torlelio.spark.udf

import com.torlelio.spark.TestKit.spark
import org.apache.spark.sql.types._
import org.junit.Assert.assertEquals
import org.junit.Test

class UdfTest {
  @Test def udfsFromSql(): Unit = {
    val s = spark
    val ints = ArrayType(IntegerType)
    val point = new StructType().add("lac", StringType).add("ci", StringType)
    // The pattern's UDF1 ascription lets one register call take every instance. Any instance that
    // is not a UDF1 would throw a MatchError.
    Seq("toUpperCase" -> (new toUpperCase, StringType), "toLowerCase" -> (new toLowerCase, StringType),
      "daySetTo10" -> (new daySetTo10, IntegerType), "daySetFrom10" -> (new daySetFrom10, ints),
      "decimalTo52" -> (new decimalTo52, StringType), "decimalFrom52" -> (new decimalFrom52, IntegerType),
      "daySetTo52" -> (new daySetTo52, StringType), "daySetFrom52" -> (new daySetFrom52, ints),
      "daycountFrom10" -> (new daycountFrom10, IntegerType), "daycountFrom52" -> (new daycountFrom52, IntegerType),
      "appDaysMapTo52" -> (new appDaysMapTo52, MapType(IntegerType, StringType)),
      "appDaycountMapFrom52" -> (new appDaycountMapFrom52, MapType(IntegerType, IntegerType)),
      "appDaycountMapFrom10" -> (new appDaycountMapFrom10, MapType(IntegerType, IntegerType)),
      "mapFromEntries" -> (new mapFromEntries, MapType(IntegerType, ints)),
      "reverseMap" -> (new reverseMap, MapType(IntegerType, ints)),
      "addAllMaps" -> (new addAllMaps, MapType(IntegerType, IntegerType)),
      "mapKeyWithMaxValue" -> (new mapKeyWithMaxValue, IntegerType),
      "LocationInHalfHour" -> (new LocationInHalfHour, point), "DSTN" -> (new DSTN, DoubleType)
    ).foreach { case (name, (f: org.apache.spark.sql.api.java.UDF1[_, _], t)) => s.udf.register(name, f, t) }
    // Registered outside the loop, whose pattern takes only UDF1 instances.
    s.udf.register("filterMapByKey", new filterMapByKey, MapType(IntegerType, StringType))
    s.udf.register("intToLetter", new intToLetter, ArrayType(StringType))
    // range(1) has exactly one row, so the query returns a single row of results.
    s.range(1).createOrReplaceTempView("one")
    // Day d is bit 31 − d, so (31, 30) gives 3, 5 (bits 0 and 2) gives 29 and 31, and 7 counts 3
    // days. In the letter form, (31) gives "b" and "d" decodes to 30 and 31.
    val row = s.sql("""SELECT toUpperCase('aB'), toLowerCase('aB'), daySetTo10(array(31, 30)), daySetFrom10(5),
      decimalTo52(53), decimalFrom52('bb'), daySetTo52(array(31)), daySetFrom52('d'), daycountFrom10(7),
      daycountFrom52('d'), appDaysMapTo52(map(1, array(31), 2, array())), appDaycountMapFrom52(map(1, 'd')),
      appDaycountMapFrom10(map(1, 7)), mapFromEntries(array(struct(1, array(2)))), reverseMap(map(1, array(2, 3), 4, array(2))),
      addAllMaps(array(map(1, 2), map(1, 3, 4, 1))), mapKeyWithMaxValue(map(1, 2, 3, 5)),
      LocationInHalfHour(array(struct('1', '2'), struct('3', '4'))), DSTN(array(struct(116.0D, 39.0D), struct(116.5D, 39.2D))),
      filterMapByKey(map(1, 'a', 2, 'b'), array(2)), intToLetter(array(1, 2, 9), map(1, 'A', 2, 'B'))
      FROM one""").collect()(0)
    // Follows Row.toString: arrays print as WrappedArray, maps as Map, and the struct result as
    // nested brackets.
    assertEquals("[AB,ab,3,WrappedArray(29, 31),bb,53,b,WrappedArray(30, 31),3,2,Map(1 -> b),Map(1 -> 2),Map(1 -> 3)," +
      "Map(1 -> WrappedArray(2)),Map(2 -> WrappedArray(1, 4), 3 -> WrappedArray(1)),Map(1 -> 5, 4 -> 1),3,[1,2]," +
      "70.00000000000028,Map(2 -> b),WrappedArray(A, B)]", row.toString)
  }
}
