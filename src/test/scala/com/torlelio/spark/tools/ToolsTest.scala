/*
 * Unit checks for the number, collection, counter, CSV, date and rule helpers, each pairing a
 * small input with its exact result.
 */
package com.torlelio.spark.tools

import com.torlelio.spark.TestKit._
import com.torlelio.spark.daumau.RuleFunction
import com.torlelio.spark.tools.Collection._
import com.torlelio.spark.tools.NumUtil._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class ToolsTest {
  @Test def numUtilDaySets(): Unit = {
    // Encoding with daySet_to_52 and decoding with daySet_from_52 must give back the same days,
    // from single days up to all 31.
    for (days <- Seq(Seq(1), Seq(31), Seq(1, 15, 31), 1 to 31)) assertEquals(days, daySet_from_52(daySet_to_52(days)))
    // Day d sets bit 31 − d, so day 1 gives 1 << 30, while 0, 32 and the repeated 1 add nothing.
    assertEquals(1 << 30, daySet_to_10(Seq(0, 1, 1, 32)))
    // 53 encodes as "bb" and decodes back to 53; 0 gives "a".
    assertEquals(("a", "bb", 53), (decimal_to_52(0), decimal_to_52(53), decimal_from_52("bb")))
    assertEquals(3, daycount_from_52(daySet_to_52(Seq(2, 4, 6))))
  }

  @Test def collectionRules(): Unit = {
    // An empty second set is always contained. Otherwise every element of the second set must be
    // in the first, so 3 fails.
    assertTrue(set_contains(Set(1, 2), Set()) && set_contains(Set(1, 2), Set(2)) && !set_contains(Set(1), Set(1, 3)))
    // Key→set becomes element→keys, and 5, whose set is empty, adds nothing.
    assertEquals(Map(2 -> Set(1, 4), 3 -> Set(1)), reverseMap(Map(1 -> Set(2, 3), 4 -> Set(2), 5 -> Set())))
    // Values under the same key are summed: 2 + 3 = 5.
    assertEquals(Map(1 -> 5, 4 -> 1), addAllMaps(Seq(Map(1 -> 2), Map(1 -> 3, 4 -> 1))))
    // Only entries with exactly one colon are kept, so "3" and "4:5:6" are skipped.
    assertEquals(Map(1 -> 2), toIntMap("1:2,3,4:5:6"))
    assertEquals((Seq(1, 2), Seq()), (toIntSeq("1,2"), toIntSeq("")))
    assertEquals(Seq("A"), int_to_letter(Seq(1, 9), Map(1 -> "A")))
    assertEquals(2, most_frequent(Seq(Seq(1, 2), Seq(2))))
    // A is in all three lists and B in two, and only A passes.
    assertEquals(Seq("A"), frequency_above_threshold(Seq(Seq("A", "B"), Seq("A"), Seq("A", "B"))))
  }

  @Test def counterRules(): Unit = {
    val c = Counter(Seq("a", "b", "a"))
    assertEquals(Counter(Map("a" -> 2, "b" -> 1)), c)
    assertEquals(Counter(Map("a" -> 3, "b" -> 1, "c" -> 1)), c ++ Counter(Seq("a", "c")))
    assertEquals(("a", 0), (c.max, c("z")))
    // After adding one more a, the counts 3 and 1 normalise to 0.75 and 0.25.
    assertEquals(Map("a" -> 0.75, "b" -> 0.25), (c + "a").normalize().toMap().toMap)
  }

  /**
   * empty_cols = 1 lets "x|y|" parse with a null third column, while the single-field line is
   * dropped.
   */
  @Test def readCsvPadsEmptyCols(): Unit = assertEquals(Seq("x|y|null", "x|y|z"),
    rows(SparkTools.read_csv(spark, write(s"${dir()}/in", "x|y|", "x|y|z", "x"), "a b c", empty_cols = 1)))

  @Test def shmDay(): Unit = {
    assertEquals(("183", "0801"), (DateTimeTools.getShmDay("2020-07-01"), DateTimeTools.getShmDay("2020-08-01")))
  }

  @Test def ruleFunctionLuckinAndLearn(): Unit = {
    val luckin = RuleFunction.get_project_rule_function("luckin")
    assertEquals(Seq(Seq(1), Seq(1, 3), Seq(1, 3, 4), Seq(2), Seq()), Seq(Seq(5, 7, 9, 10), Seq(5, 8, 9, 10, 6),
      Seq(5, 7, 9, 10, 4, 11, 12, 13), Seq(4, 5, 7), Seq(5, 7)).map(luckin))
    assertEquals(Seq(1, 3, 7), RuleFunction.get_project_rule_function("learn")(Seq(1, 3, 4, 5, 15)))
  }
}
