/*
 * Moves the entry with this id to Shelf.READING, exactly as resumeReading does.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.data.Repo
import com.fenberia.margin.data.Shelf

suspend fun startReading(repo: Repo, id: Long) = repo.moveTo(id, Shelf.READING)
