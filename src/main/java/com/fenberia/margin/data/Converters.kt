/*
 * Room type converters that store a Shelf as its enum constant name.
 */
package com.fenberia.margin.data

import androidx.room.TypeConverter

class Converters {
    @TypeConverter fun shelfToString(s: Shelf): String = s.name
    /**
     * valueOf throws if the text matches no constant name exactly.
     */
    @TypeConverter fun stringToShelf(s: String): Shelf = Shelf.valueOf(s)
}
