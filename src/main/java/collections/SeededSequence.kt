package collections

import sequences.SequenceIterator

/** A throwable's cause chain, starting from the value [seedSource] gives. */
class SeededSequence(val seedSource: () -> Any?) : Sequence<Any?> {
  override fun iterator(): Iterator<Any?> = SequenceIterator(this)
}
