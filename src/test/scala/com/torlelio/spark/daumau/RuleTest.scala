/*
 * Tests the rule jobs on a fixture of three phones plus a few bad lines. The txt and dauMau steps
 * are lazy, so the first test that needs them runs each job once and later tests read the same
 * outputs. Expected outputs are written as one space-separated string, and string sorting puts the
 * header row last.
 */
package com.torlelio.spark.daumau

import com.torlelio.spark.TestKit._
import org.junit.Assert.assertEquals
import org.junit.Test

// RuleDauMauTxt, then RuleDauMau on its mid2, then the jobs on RuleDauMau's host1 and host2.
object RuleTest {
  val (a, b, c) = ("13800000001", "14600000002", "13800000003")
  val d: String = dir()
  /**
   * Each line is id|operator|ids. Rule 3 combines rules 4 and 5, and rule 5 has an empty id list.
   */
  val rules: String = write(s"$d/rules", "1|or|1,3", "2|and|1,2", "3|and|4,5", "4|xor|1", "5|or|")
  lazy val txt: String = {
    // The three-digit phone and the line with an extra field contribute nothing to any expected
    // row.
    val in = write(s"$d/in", s"202001|01|$a|1,2,3,6", s"202001|02|$a|3,4,5", s"202001|01|$b|1,2", s"202001|01|$c|7",
      s"202002|01|$a|3", "202001|01|123|1",
      s"202001|03|$b|9|1,2")
    // A1 needs ids 1 and 2: $a (1,2,3,6) and $b (1,2) both have them on day 01, giving A1 uv 2
    // there.
    RuleDauMauTxt.main(Array(in, s"$d/txt", write(s"$d/names", "A1|1,2", "A2|3", "A3|4", "A4|5", "B|6"))); s"$d/txt"
  }
  lazy val dauMau: String = { RuleDauMau.main(Array(s"$txt/mid2", s"$d/rule", rules, "false", "true")); s"$d/rule" }
  /**
   * Turns one written line of expected rows into a sequence.
   */
  def lines(s: String): Seq[String] = s.split(" ").toSeq
}

class RuleTest {
  import RuleTest._

  @Test def ruleDauMauTxt(): Unit = {
    assertEquals(lines("202001|01|A1|2 202001|01|B|1 202001|02|A2|1 202002|01|A2|1 month|day|rule|uv"), text(s"$txt/dau/rule"))
    assertEquals(lines("202001|A1|2 202001|A2|1 202001|B|1 202002|A2|1 month|rule|uv"), text(s"$txt/mau/rule"))
  }

  @Test def ruleDauMauProvince(): Unit = {
    val in = write(s"$d/prov", s"11|202001|01|$a|1,2", s"11|202001|01|$c|6", "11|202001|01|123|1", "11|202001")
    RuleDauMauProvince.main(Array(in, s"$d/prov_out", write(s"$d/names2", "A1|1,2", "A2|2", "B|6")))
    assertEquals(lines("11|202001|01|1|1 11|202001|01|2|1 11|202001|01|6|1 prov|month|day|host|uv"), text(s"$d/prov_out/dau/host"))
    assertEquals(lines("11|202001|01|A1|1 11|202001|01|B|1 prov|month|day|rule|uv"), text(s"$d/prov_out/dau/rule"))
  }

  /**
   * Rows with day 00 hold month totals next to the daily rows, and the province column is 0
   * throughout.
   */
  @Test def ruleDauMau(): Unit = assertEquals(lines("0|202001|00|1|2 0|202001|00|2|2 0|202001|00|3|1 0|202001|01|1|2 " +
    "0|202001|01|2|2 0|202001|02|1|1 0|202001|02|3|1 0|202002|00|1|1 0|202002|01|1|1 province|month|day|rule|uv"), text(s"$dauMau/dau/rule"))

  @Test def ruleMau(): Unit = {
    RuleMau.main(Array(s"$dauMau/host2", s"$d/mau", rules))
    assertEquals(lines("0|202001|00|1|2 0|202001|00|2|2 0|202001|00|3|1 0|202002|00|1|1 province|month|day|rule|uv"),
      text(s"$d/mau/mau/rule"))
  }

  @Test def ruleFreq(): Unit = {
    RuleFreq.main(Array(s"$dauMau/host1", s"$d/freq", "host"))
    // host[3] and host[4] select array elements in SQL. $a's 202002 array has no element at index
    // 4, so that column is null.
    assertEquals(Seq(s"$a|202001|emoGPS|bvwkWG", s"$a|202002|cQSvTm|null"),
      orc(s"$d/freq", "phone", "month", "host[3]", "host[4]").filter(_.startsWith(a)))
  }

  @Test def ruleRemain(): Unit = {
    RuleRemain.main(Array(s"$dauMau/host2", s"$d/remain", "202001,202002"))
    assertEquals(lines("1|0|202001|2|0 2|0|202001|2|0 3|0|202001|1|1 4|0|202001|1|0 5|0|202001|1|0 6|0|202001|1|0 7|0|202001|1|0"),
      orc(s"$d/remain"))
  }

  @Test def filterArrayIndex(): Unit = {
    // The index list has a space after the comma. Only ids 1 and 3 stay in each array, and $c,
    // whose only id is 7, gets no row.
    FilterArrayIndex.main(Array(s"$txt/mid2", s"$d/index", "host", "1, 3"))
    assertEquals(Seq(s"202001|01|$a|WrappedArray(1, 3)", s"202001|01|$b|WrappedArray(1)", s"202001|02|$a|WrappedArray(3)",
      s"202002|01|$a|WrappedArray(3)"), orc(s"$d/index"))
  }

  @Test def hostListDau(): Unit = {
    HostListDau.main(Array(s"$dauMau/host1", s"$d/list"))
    // "1460" matches only $b's prefix, so just its rows are checked.
    assertEquals(lines("0|202001|01|11|1460|1|1 0|202001|01|11|1460|2|1"), text(s"$d/list").filter(_.contains("1460")))
  }

  @Test def hostListDauIot(): Unit = {
    HostListDauIot.main(Array(s"$txt/mid2", s"$d/iot"))
    assertEquals(lines("0|202001|01|11|1460|0|1 0|202001|01|11|1460|1|1 0|202001|01|11|1460|2|1"),
      text(s"$d/iot/dau").filter(_.contains("1460")))
  }
}
