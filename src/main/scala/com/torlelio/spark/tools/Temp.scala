package com.torlelio.spark.tools

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{floor, rand}

object Temp {
  def main(args: Array[String]): Unit = {
    val x = "phone|apps"
    // split takes a regex, so the pipe is escaped.
    println(x.split("\\|")(0))
  }

  def train_k_fold(
                    k: Int,
                    rawInput: DataFrame,
                    outputPath: String,
                    localPath: String,
                    numRounds: Int,
                    train_one_fold: (DataFrame, String, String, Int, Int) => Unit
                  ): Unit = {
    // Each row gets a fold in 0 until k from a seeded random draw, so a rerun gives the same folds.
    val folds = rawInput.withColumn("fold", floor(rand(42) * k).cast("int")).cache()
    for (i <- 0 until k) train_one_fold(folds, outputPath, localPath, numRounds, i)
  }

  def printInt(n: Int): Unit = {
    // The range is inclusive and prints nothing when n < 1.
    for (i <- 1 to n) {
      println(i)
    }
  }
}
