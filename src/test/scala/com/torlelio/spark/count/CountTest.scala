/*
 * Runs each storecode counting job on a temporary text input and compares its text output, header
 * included, with the expected sorted rows.
 */
package com.torlelio.spark.count

import com.torlelio.spark.TestKit._
import org.junit.Assert.assertEquals
import org.junit.Test

class CountTest {
  /**
   * The job gets the input path and then the output path; each call uses a new directory, so tests
   * never read each other's output.
   */
  def run(main: Array[String] => Unit, lines: String*): Seq[String] = {
    val d = dir()
    main(Array(write(s"$d/in", lines: _*), s"$d/out"))
    text(s"$d/out")
  }

  /**
   * The three codes starting x.y.z.w.v are expected to group under their first five parts with
   * n=3, and n_size6=1 counts the one with a sixth part. The two-part code, the short line and the
   * empty code give no row.
   */
  @Test def countStorecode1(): Unit = assertEquals(Seq("sc0|sc1|sc2|sc3|sc4|n|n_size6", "x|y|z|w|v|3|1"),
    run(CountStorecode1.main, "a|b|c|d|e|x.y.z.w.v", "a|b|c|d|e|x.y.z.w.v.u", "a|b|c|d|e|x.y.z.w.v", "a|b|c|d|e|p.q", "a|b", "a|b|c|d|e|"))

  /**
   * Three lines share first part m, and one of them ("m" alone) has nothing after it, matching the
   * last column's 1.
   */
  @Test def countStorecode2(): Unit = assertEquals(Seq("m|3|1", "sc|n|empty"),
    run(CountStorecode2.main, "a|b|c|m.x", "a|b|c|m", "a|b|c|m.y", "a|b"))

  /**
   * Two distinct full-length phones on the song path give 2, with the repeated line counted once.
   * The short phone "138" and the album line add nothing.
   */
  @Test def countStorecodeMusic(): Unit = assertEquals(Seq("qq|7|2"), run(CountStorecodeMusic.main,
    "a|b|c|13800000001|e|s.music.qq.song.x.7", "a|b|c|13800000001|e|s.music.qq.song.x.7",
    "a|b|c|13800000002|e|s.music.qq.song.x.7", "a|b|c|138|e|s.music.qq.song.x.7", "a|b|c|13800000003|e|s.music.qq.album.x.7"))

  /**
   * The "all" row is 2, not 3, so the phone seen only on the unknown site foo is left out of it.
   */
  @Test def countStorecodeVideo(): Unit = assertEquals(Seq("all|2", "qq|2", "site|uv", "youku|1"), run(CountStorecodeVideo.main,
    "a|b|c|13800000001|e|s.media.qq.video.x.y", "a|b|c|13800000002|e|s.media.qq.video.x.y",
    "a|b|c|13800000001|e|s.media.youku.video.x.y", "a|b|c|13800000003|e|s.media.foo.video.x.y"))
}
