/*
 * Shelves a book can sit on; push sends them by name.
 */
package com.fenberia.margin.data

enum class Shelf { READING, WANT, FINISHED }
