/*
 * Checks example jobs by capturing what they print and calls one string reformatter directly.
 */
package com.torlelio.spark.example

import com.torlelio.spark.TestKit._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class ExampleTest {
  @Test def countLines(): Unit = {
    val in = write(s"${dir()}/in", "abc", "a", "xyz")
    // "abc" and "a" contain a, and only "abc" contains b.
    assertTrue(out(CountLines.main(Array(in))).contains("Lines 3, Lines with a: 2, Lines with b: 1"))
  }

  @Test def getPathParentName(): Unit = {
    val d = dir()
    write(s"$d/p11/a.txt", "13800000001|0701|1:2|1593561600", "13800000002|0701|3:4|1593561601", "x|y")
    val shown = out(GetPathParentName.main(Array(s"$d/*/*.txt")))
    // The glob reaches the file under p11. Each parsed row is expected with its parent folder
    // name, and the malformed "x|y" line gives no row.
    assertTrue(shown, shown.contains("| p11|13800000001|0701|   1:2|1593561600|") && !shown.contains("|x|"))
  }

  @Test def readLocalFile(): Unit = {
    val shown = out(ReadLocalFile.main(Array(write(s"${dir()}/rules", " A1|1,2 ", "", "B|3", "bad"))))
    // The padded first line still parses into ids (1, 2) under A1, while the blank and malformed
    // lines are expected to be skipped.
    assertTrue(shown, shown.contains("size: 3") && shown.contains("size: 2") && shown.contains("(Set(1, 2),A1)"))
  }

  @Test def jdminiConfReformat(): Unit = {
    assertEquals("a|b|c", jdminiConf.reformat("a,b,c"))
    // Trailing empty fields are dropped, so "a,b,," gives "a|b".
    assertEquals("a|b", jdminiConf.reformat("a,b,,"))
  }
}
