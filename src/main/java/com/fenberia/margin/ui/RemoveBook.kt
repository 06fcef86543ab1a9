/*
 * Deletes the entry, then runs onBack; if remove throws, onBack is skipped.
 */
package com.fenberia.margin.ui

import com.fenberia.margin.data.Repo

suspend fun removeBook(repo: Repo, id: Long, onBack: () -> Unit) { repo.remove(id); onBack() }
