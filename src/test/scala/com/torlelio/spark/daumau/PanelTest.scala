/*
 * Runs the panel jobs as a chain on one shared fixture: raw text becomes ORC, extra parts are
 * merged in, keys are mapped to actions, and valid users are picked. Each step is a lazy val in
 * the companion object. Whichever test first touches a step runs it and every earlier step once,
 * and later tests reuse the output, so JUnit may run the tests in any order. The remaining tests
 * run a single job on a step's output and check a few rows.
 */
package com.torlelio.spark.daumau

import java.time.LocalDate
import java.time.format.DateTimeFormatter.ofPattern

import com.torlelio.spark.TestKit._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

// The panel pipeline, chained as its steps join: 92 days of a valid user A and 10 days of B.
object PanelTest {
  val (a, b) = ("13800000001", "13800000002")
  val d: String = dir()
  /**
   * Offsets 0 to 91 from the first day cover 31 + 29 + 31 days plus one, written in the
   * "yyyyMM|dd" form that supplies the month and day fields.
   */
  val days: Seq[String] = (0 until 92).map(LocalDate.of(2020, 1, 1).plusDays(_).format(ofPattern("yyyyMM|dd")))
  /**
   * A gets a full line every day, and B gets a shorter line on the first ten days only. The
   * malformed last line must not show up in any expected row.
   */
  val input: String = write(s"$d/in", days.zipWithIndex.flatMap { case (day, i) =>
    s"$day|$a|8|10|20|5|1|11:5,12:1|11:5,12:2,15:4,16:1|21:4,23:1|31:2" +: (if (i < 10) Seq(s"$day|$b|3|2|0|1|0|12:3") else Nil)
  } :+ "202001|01|bad|line": _*)
  /**
   * The same days with the separator removed, such as 20200101, one per line.
   */
  val daysFile: String = write(s"$d/days", days.map(_.replace("|", "")): _*)
  /**
   * lazy, so the job runs only the first time a test or a later step refers to it.
   */
  lazy val step1: String = { PanelTextToOrc.main(Array(input, s"$d/s1")); s"$d/s1" }
  lazy val parts: String = {
    // All part2 rows fall on the first day, so only day 1 changes. A's third pvs value goes from 5
    // to 12 (+7), and its panel2 key 21 goes from 4 to 5 while key 22 appears with 3.
    val part2 = write(s"$d/part2", s"202001|01|$a|0|0|0|7|0|0|21:1,22:3", s"202001|01|$b|0|0|0|2|0|0|22:1", "short|line")
    PanelAddParts.main(Array(step1, part2, s"$d/s13", "true")); s"$d/s13"
  }
  lazy val action: String = {
    // Tab-separated rows whose third field holds keys 11–16, found in the first map columns of the
    // input, and 21–23, found in the panel2 maps.
    val mapping = write(s"$d/map", "pv\t1\t11\tA1", "pv\t1\t12\tA2", "pv\t1\t15\tB2", "pv\t1\t16\tB3", "pv\t2\t21\tA1", "pv\t2\t23\tA3")
    PanelAction.main(Array(parts, s"$d/s3", "1,2,3", mapping)); s"$d/s3"
  }
  lazy val valid: String = { PanelValidUser.main(Array(action, s"$d/s51", daysFile)); s"$d/s51" }
  /**
   * Expected ORC row for A: the two 92s match A's 92 days, and 1840 is 92 × 20, the fifth field of
   * A's line.
   */
  val userA = s"$a|92|30|92|1840|20200101|11|WrappedArray(A, B)"
  /**
   * Runs a job on the valid step's platform folder and expects only A in panel1, behind a leading
   * 1.
   */
  def validOnly(main: Array[String] => Unit, out: String): Unit = {
    main(Array(s"$valid/platform", s"$d/$out"))
    assertEquals(Seq(s"1|$userA"), orc(s"$d/$out/panel1"))
  }
}

class PanelTest {
  import PanelTest._

  /**
   * Trailing empty fields and missing map fields give empty maps, and the short line with phone x
   * is expected to be dropped.
   */
  @Test def panelTextToOrc(): Unit = {
    val in = write(s"${dir()}/in", "201907|01|1|5|6|5|0|2", "201907|01|2|5|6|5|0|2||||", "201907|01|3|5|6|5|0|2|1:3|1:2|2:2|3:1", "201907|01|x|1")
    PanelTextToOrc.main(Array(in, s"$in.orc"))
    val pvs = "|5|WrappedArray(6, 5, 0, 2)|"
    assertEquals(Seq(s"201907|01|1${pvs}Map()|Map()|Map()|Map()", s"201907|01|2${pvs}Map()|Map()|Map()|Map()",
      s"201907|01|3${pvs}Map(1 -> 3)|Map(1 -> 2)|Map(2 -> 2)|Map(3 -> 1)"), orc(s"$in.orc"))
  }

  /**
   * Filtering below "202001|03" keeps days 1 and 2, so the day-1 merge can be compared with the
   * unchanged day 2; the short part2 line adds nothing.
   */
  @Test def panelAddParts(): Unit = assertEquals(Seq(s"202001|01|$a|WrappedArray(10, 20, 12, 1)|Map(21 -> 5, 22 -> 3, 23 -> 1)",
    s"202001|01|$b|WrappedArray(2, 0, 3, 0)|Map(22 -> 1)", s"202001|02|$a|WrappedArray(10, 20, 5, 1)|Map(21 -> 4, 23 -> 1)",
    s"202001|02|$b|WrappedArray(2, 0, 1, 0)|Map()"),
    orc(parts, "month", "day", "phone", "pvs", "panel2").filter(_ < "202001|03"))

  @Test def panelHostAndProvinceDau(): Unit = {
    PanelHostAndProvinceDau.main(Array(parts, s"$d/s2", "1,2"))
    // h.min(1) puts host 0, which both users have (uv 2), in the 0 column and hosts 11–16 in
    // column 1. Panel-2 host 22 has uv 2 because the part2 file gave it to both users.
    assertEquals(Seq(0 -> 2, 11 -> 1, 12 -> 1, 15 -> 1, 16 -> 1).map { case (h, uv) => s"202001|01|${h.min(1)}|$h|$uv" } ++
      Seq(21 -> 1, 22 -> 2, 23 -> 1).map { case (h, uv) => s"202001|01|2|$h|$uv" }, text(s"$d/s2/host").filter(_.startsWith("202001|01|")))
    assertEquals(Seq("202001|01|11|1|1", "202001|01|12|2|1"), text(s"$d/s2/province").filter(_.startsWith("202001|01|")))
  }

  @Test def panelAction(): Unit = {
    val cols = Seq("month", "day", "phone", "pv", "pvi", "prov", "use", "special")
    assertEquals(Seq(s"202001|01|$a|10|20|11|AB|B", s"202001|01|$b|2|0|12|null|null"),
      orc(s"$action/panel1", cols: _*).filter(_ < "202001|02"))
    assertEquals(Seq(s"202001|01|$a|10|12|11|A|A", s"202001|01|$b|2|3|12|null|null"), orc(s"$action/panel2", cols: _*).filter(_ < "202001|02"))
  }

  @Test def panelDistributionPv(): Unit = {
    PanelDistributionPv.main(Array(parts, s"$d/s3d", daysFile))
    val provinceUv = text(s"$d/s3d/province_uv")
    // containsSlice needs the two province rows to be adjacent after sorting, and the header row
    // must also be present.
    assertTrue(provinceUv.containsSlice(Seq("202001|01|11|1|1", "202001|01|12|2|1")) && provinceUv.contains("month|day|prov|uv|uv_pv2"))
    // 102 is 92 + 10, the user-days of A and B together.
    assertTrue(text(s"$d/s3d/pv_distribution").contains("count|102|92|102"))
  }

  @Test def panelActionDau(): Unit = {
    PanelActionDau.main(Array(action, s"$d/s4", "1"))
    assertEquals(Seq("1|202001|01|11|multi|special|B|1", "1|202001|01|11|multi|use|AB|1"),
      text(s"$d/s4/panel1").filter(_.startsWith("1|202001|01|")))
  }

  @Test def panelFilterSampled(): Unit = {
    // The second phone line has spaces around the separator and the third names an unknown phone.
    // A keeps all 92 rows, B its 10, and panel 3 comes out empty.
    PanelFilterSampled.main(Array(action, s"$d/s5", "1,2,3", write(s"$d/phones", s"1|$a", s"2 | $b", "2|123")))
    assertEquals(Seq(Seq.fill(92)(a), Seq.fill(10)(b), Nil), (1 to 3).map(i => orc(s"$d/s5/panel$i", "phone")))
  }

  @Test def panelValidUser(): Unit =
    // B stays in the platform output with zeros, an empty array and a 0 flag, while A carries a 1
    // flag before its stats.
    assertEquals(Seq(s"1|0|$b|0|0|0|0|0|12|WrappedArray()", s"1|1|$userA"), orc(s"$valid/platform/panel1"))

  @Test def panelValidUserTest(): Unit = {
    PanelValidUserTest.main(Array(action, s"$d/s51t", daysFile))
    assertEquals(Seq(s"1|$userA"), orc(s"$d/s51t/valid/panel1"))
  }

  @Test def panelFilterValidUser(): Unit = validOnly(PanelFilterValidUser.main, "s52")

  @Test def panelSampling(): Unit = validOnly(PanelSampling.main, "s61")

  @Test def panelDistributionDc(): Unit = {
    PanelDistributionDc.main(Array(valid, s"$d/s53"))
    assertTrue(text(s"$d/s53/dc_distribution/panel1").contains("count|2|2|2|2|1|1|1|1"))
    assertEquals(Seq("1|11|A|1", "1|11|B|1", "panel|prov|use|uv"), text(s"$d/s53/platform_3d_action_uv/panel1"))
  }
}
