/*
 * Keeps counts per key in an immutable Map, with arithmetic supplied by the Numeric type class,
 * and reads absent keys as zero. Every update returns a new Counter. The companion builds one from
 * a Map or by tallying elements.
 */
package com.torlelio.spark.tools

import scala.math.Numeric.Implicits._

class Counter[A, B: Numeric] (counter: Map[A, B])
{
    def +(key: A)(implicit num: Numeric[B]): Counter[A, B] = change(key, num.fromInt(1))

    def -(key: A)(implicit num: Numeric[B]): Counter[A, B] = change(key, num.fromInt(-1))

    def *(by: B) = Counter(counter.mapValues(value => value * by))

    /**
     * Reads the old count through apply, so a missing key starts at zero; a key at 2 changed by -1
     * becomes 1.
     */
    def change(key: A, by: B): Counter[A, B] = Counter(counter + (key -> (by + this(key))))

    /**
     * Folds each of the other counter's entries in through change, so shared keys sum and new keys
     * are added.
     */
    def ++(other: Counter[A, B]): Counter[A, B] = other.iterator.foldLeft(this)
    {
        case (counter, (key, count)) => counter.change(key, count)
    }

    def get(key: A): Option[B] = counter.get(key)

    def apply(key: A)(implicit num: Numeric[B]): B = counter.getOrElse(key, num.fromInt(0))

    def toMap(): Map[A, B] = counter

    def iterator(): Iterator[(A, B)] = counter.iterator

    def toList() = counter.toList

    def toSeq() = counter.toSeq

    def empty() = Counter[A, B]()

    def size: Int = counter.size

    override def equals(other: Any) =
        other match
        {
            case that: Counter[A, B] => this.counter.toMap == that.toMap
            case _ => false
        }

    override def hashCode(): Int = counter.hashCode

    override def toString(): String = counter.toString.replaceFirst("Map", "Counter")

    def mapValues[Num: Numeric](fun: B => Num)(implicit num: Numeric[Num]) = toCounter(num, fun)

    def toCounter[Num: Numeric](implicit ev: B => Num) = Counter(counter.mapValues(ev))

    /**
     * maxBy and minBy throw on an empty map, so max and min need at least one key.
     */
    def max: A = counter.maxBy(_._2)._1

    def min: A = counter.minBy(_._2)._1

    def sum: B = counter.values.sum

    /**
     * Divides each count by the total as Double; a=1, b=3 gives a=0.25, b=0.75.
     */
    def normalize() = mapValues(value => value.toDouble() / sum.toDouble())

    def keys(): Iterable[A] = counter.keys
}

object Counter
{
    def apply[A, B: Numeric](): Counter[A, B] = Counter(Map[A, B]())

    def apply[A, B: Numeric](counter: Map[A, B]): Counter[A, B] = new Counter(counter)

    def apply[A](count: Iterable[A]): Counter[A, Int] = apply(count.toIterator)

    /**
     * Each element adds one to its key, so x, y, x gives x=2, y=1.
     */
    def apply[A](count: Iterator[A]): Counter[A, Int] = count.foldLeft(Counter[A, Int]())
    { (counter, element) => counter.+(element) }
}
