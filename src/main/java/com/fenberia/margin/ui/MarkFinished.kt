/*
 * Moves the entry with this id to Shelf.FINISHED through the repository.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.data.Repo
import com.fenberia.margin.data.Shelf

suspend fun markFinished(repo: Repo, id: Long) = repo.moveTo(id, Shelf.FINISHED)
