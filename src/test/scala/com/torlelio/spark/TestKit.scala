/*
 * Every test shares one Spark session and gets a fresh temporary directory per call. It has
 * writers for text and ORC input and readers that collect and sort rows, so assertions hold
 * whatever partition order a job writes in.
 */
package com.torlelio.spark

import java.io.{ByteArrayOutputStream, File, PrintWriter}
import java.nio.file.Files

import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.reflect.runtime.universe.TypeTag

// Shared test helper: inputs in a temp dir, outputs read back as sorted "|"-joined lines.
object TestKit {
  /**
   * getOrCreate returns the already active session when there is one, so all test classes reuse
   * one Spark context.
   */
  def spark: SparkSession = SparkSession.builder.getOrCreate()

  def dir(): String = Files.createTempDirectory("job").toString

  /**
   * Creates missing parent folders first, so nested folder layouts can be written. It returns the
   * path, so calls can be inlined into job argument arrays.
   */
  def write(path: String, lines: String*): String = {
    new File(path).getParentFile.mkdirs()
    val w = new PrintWriter(path)
    lines.foreach(w.println)
    w.close()
    path
  }

  def writeOrc[A <: Product : TypeTag](path: String, cols: String, rows: A*): String = {
    spark.createDataFrame(rows).toDF(cols.split(" "): _*).write.orc(path)
    path
  }

  /**
   * Sorting is plain string order, which is why header lines such as "month|day|rule|uv" come
   * after digit-leading rows in the expected sequences.
   */
  def rows(df: DataFrame): Seq[String] = df.collect().map(_.mkString("|")).sorted

  def text(path: String): Seq[String] = rows(spark.read.text(path))

  def orc(path: String, cols: String*): Seq[String] =
    // With no names every column is kept; names may be SQL expressions such as "host[3]".
    rows(spark.read.orc(path).selectExpr((if (cols.isEmpty) Seq("*") else cols): _*))

  /**
   * job is by-name, so it first runs inside withOut and its Scala Console output lands in buf;
   * System.out is not redirected.
   */
  def out(job: => Unit): String = {
    val buf = new ByteArrayOutputStream()
    Console.withOut(buf)(job)
    buf.toString
  }
}
