/*
 * Each test writes a small ORC table of (mid, ver, index array) rows and checks the job's sorted
 * ORC output. JUnit 4 builds a new instance for every test, so each test gets its own d.
 */
package com.torlelio.spark.etl

import com.torlelio.spark.TestKit._
import org.junit.Assert.assertEquals
import org.junit.Test

class EtlTest {
  val d: String = dir()

  @Test def appToRule(): Unit = {
    val in = writeOrc(s"$d/in", "mid ver index", ("m1", "202001", Seq(1, 2)), ("m2", "202001", Seq(4, 5)), ("m3", "202001", Seq(9)),
      ("m4", "202001", Seq(8)))
    // m1 (1,2) meets rules 1 and 2, m2 (4,5) rule 3, and m4 (8) rule 7, while m3 (9) meets none
    // and gets no output row.
    AppToRule.main(Array(in, s"$d/out", write(s"$d/rules", "1|or|1,3", "2|and|1,2", "3|and|4,5", "7|or|8")))
    assertEquals(Seq("m1|202001|WrappedArray(A, B)", "m2|202001|WrappedArray(C)", "m4|202001|WrappedArray(Z)"), orc(s"$d/out"))
  }

  @Test def intToLetter(): Unit = {
    val in = writeOrc(s"$d/in", "mid ver index", ("m1", "202001", Seq(1, 2, 3)), ("m2", "202001", Seq(9)))
    // The letter file has a spaced line, an empty letter and a malformed line, so only 1 and 2
    // map. m2, whose only id 9 maps to nothing, is dropped.
    IntToLetter.main(Array(in, s"$d/out", write(s"$d/letters", "1|A", "2 | B", "3|", "bad"), "1"))
    assertEquals(Seq("m1|WrappedArray(A, B)|202001"), orc(s"$d/out"))
  }

  @Test def monthToQuarter(): Unit = {
    val in = writeOrc(s"$d/in", "mid ver index", ("m1", "202001", Seq(1, 2)), ("m1", "202002", Seq(2, 3)),
      ("m1", "202004", Seq(5)), ("m1", "202007", Seq(6)))
    // The range leaves out 202007. January's and February's arrays (1,2 and 2,3) merge into 1,2,3
    // under 2020Q1, and 202004 falls into 2020Q2.
    MonthToQuarter.main(Array(in, s"$d/out", "202001", "202006", "1"))
    assertEquals(Seq("m1|WrappedArray(1, 2, 3)|2020Q1", "m1|WrappedArray(5)|2020Q2"), orc(s"$d/out"))
  }
}
