/*
 * Checks that k-fold training calls the given train function once per fold with the given paths
 * and rounds, and that main prints a first field.
 */
package com.torlelio.spark.tools

import com.torlelio.spark.TestKit._
import org.apache.spark.sql.DataFrame
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class TempTest {
  @Test def trainKFoldCallsEachFold(): Unit = {
    var calls = Seq[(Int, String, String, Int)]()
    var rows = Seq[(Long, Int)]()
    // The stub records every call and keeps the rows of the last frame it received, whose second
    // column must be a fold id.
    val train = (df: DataFrame, out: String, local: String, rounds: Int, i: Int) => {
      calls :+= ((i, out, local, rounds))
      rows = df.collect().map(r => (r.getLong(0), r.getInt(1))).sortBy(_._1)
    }
    // With k = 3, folds 0 to 2 must be called in order. The last frame still holds all 20 ids,
    // each tagged with a fold in 0..2.
    Temp.train_k_fold(3, spark.range(20).toDF(), "out", "local", 7, train)
    assertEquals((0 to 2).map((_, "out", "local", 7)), calls)
    assertEquals(0L until 20L, rows.map(_._1))
    assertTrue(rows.forall(r => r._2 >= 0 && r._2 < 3))
  }

  @Test def mainPrintsFirstField(): Unit = assertEquals("phone", out(Temp.main(Array())).trim)
}
