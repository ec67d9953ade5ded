/*
 * Iterates one of two sequence kinds, chosen by the constructor used and stored in mode. In mode 0
 * it walks a chain of values, starting from the generator's seed and getting each next value from
 * the previous one until a null ends it. In mode 1 it walks the source sequence's iterator,
 * skipping up to startIndex and stopping at endIndex. The values in pending and state mean
 * different things in each mode.
 */
package sequences

import collections.SeededSequence
import com.telmevex.celular.ErrorCauses

class SequenceIterator : Iterator<Any?> {
  val mode: Int // 0 = secuencia generada (SeededSequence), 1 = tramo de otra secuencia (SliceSequence)

  val source: Sequence<*>
  // Modo 0: ultimo valor generado; modo 1: iterador de la secuencia de origen
  var pending: Any? = null
  // Modo 0: -2 sin empezar, -1 hay que pedir el siguiente, 0 agotada, 1 hay valor.
  // Modo 1: posicion actual en la secuencia de origen.
  var state: Int = 0

  // Constructor para la secuencia generada, inicializa en -2
  constructor(generator: SeededSequence) {
    mode = 0
    source = generator
    state = -2
  }

  // Constructor para el tramo de otra secuencia
  constructor(slice: SliceSequence) {
    mode = 1
    source = slice
    pending = slice.source.iterator()
  }

  /**
   * Only mode 0 uses this; a null result sets state to 0, and later calls to hasNext do not fetch
   * again.
   */
  fun fetchNext() {
    val generator = source as SeededSequence
    val next = if (state == -2) {
      generator.seedSource() as Throwable?
    } else {
      ErrorCauses.unwrapCause(pending!! as Throwable)
    }

    pending = next
    state = if (next == null) 0 else 1
  }

  override fun hasNext(): Boolean {
    if (mode == 0) {
      // Fetching happens only in states -2 and -1, so repeated hasNext calls do not advance the
      // chain.
      if (state < 0) fetchNext()
      return state == 1
    } else {
      val ob = source as SliceSequence
      val it = pending as Iterator<*>
      // Hay que saltear hasta el inicio del tramo
      while (state < ob.startIndex && it.hasNext()) {
        it.next()
        state++
      }
      // With startIndex 2 and endIndex 4, two elements are skipped, positions 2 and 3 are
      // returned, and then state 4 ends the slice.
      if (state >= ob.endIndex) return false
      return it.hasNext()
    }
  }

  override fun next(): Any? {
    if (mode == 0) {
      if (state < 0) fetchNext()
      if (state == 0) throw NoSuchElementException()
      val result = pending as Any
      // Fetching is left to the next call, so the value after this one is not computed until it is
      // needed.
      state = -1
      return result
    } else {
      val ob = source as SliceSequence
      val it = pending as Iterator<*>
      // Saltear hasta el inicio del tramo
      while (state < ob.startIndex && it.hasNext()) {
        it.next()
        state++
      }
      if (state >= ob.endIndex) throw NoSuchElementException()
      // state counts the elements consumed, so it must be incremented before the return.
      state++
      return it.next()
    }
  }
}
