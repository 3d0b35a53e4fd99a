package com.torlelio.spark.tools

import org.apache.spark.sql.DataFrame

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

  }

  def printInt(n: Int): Unit = {
    // The range is inclusive and prints nothing when n < 1.
    for (i <- 1 to n) {
      println(i)
    }
  }
}
