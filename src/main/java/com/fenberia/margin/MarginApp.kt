/*
 * Each service is created lazily on first access, and Social is handed the app's single Identity,
 * so both work with the same device identity.
 */
package com.fenberia.margin

import android.app.Application
import androidx.work.Configuration
import com.fenberia.margin.data.Identity
import com.fenberia.margin.data.Repo
import com.fenberia.margin.data.Social
import com.fenberia.margin.data.Updates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Application holding the long-lived services. */
class MarginApp : Application(), Configuration.Provider {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val identity by lazy { Identity(this) }
    val social by lazy { Social(this, identity) }
    val repo by lazy { Repo(this) }
    val updates by lazy { Updates(this) }

    /** WorkManager starts on demand with this, since SyncWorker.kick runs at start. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
