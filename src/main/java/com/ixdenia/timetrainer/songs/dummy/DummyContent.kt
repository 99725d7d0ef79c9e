package com.ixdenia.timetrainer.songs.dummy

/**
 * An object containing an [ITEMS] [List] and an [ITEM_MAP] [Map] used for the songs list
 */
object DummyContent {

  /* Number of items in the list */
  private var COUNT = 25

  val ITEMS: MutableList<DummyItem> = ArrayList()
  val ITEM_MAP: MutableMap<String, DummyItem> = HashMap()

  init {
    // Ids run from "1" to "25", so the item at list index n has ITEM_MAP key "n+1".
    for (i in 1..COUNT) addItem(this.createDummyItem(i))
  }

  /**
   * Adds an item to the list and map
   */
  private fun addItem(item: DummyItem) {
    ITEMS.add(item)
    // A repeated id replaces the map entry, but the list keeps both items.
    ITEM_MAP[item.id] = item
  }

  /* Creates a dummy item given the position */
  private fun createDummyItem(position: Int): DummyItem =
      DummyItem(position.toString(), "Item " + position, makeDetails(position))

  /* Builds the content for the item */
  private fun makeDetails(position: Int): String =
      StringBuilder().apply {
        append("Details about Item: ").append(position)
        // Item n gets n extra detail lines, so item 3 has three.
        for (i in 0..position - 1)  append("\nMore details information here.")
      }.toString()

  /*
   Dummy item holds details for each song
  */
  data class DummyItem(val id: String, val content: String, val details: String) {
    override fun toString(): String = content
  }
}
