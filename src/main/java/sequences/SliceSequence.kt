package sequences

/** The elements of [source] from [startIndex] (inclusive) to [endIndex] (exclusive). */
class SliceSequence(val source: Sequence<*>, val startIndex: Int, val endIndex: Int) : Sequence<Any?> {
  override fun iterator(): Iterator<Any?> = SequenceIterator(this)
}
