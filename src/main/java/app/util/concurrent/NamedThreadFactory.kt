package app.util.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names threads "<domain>-<n>"; they are daemons, so they never hold the process open.
 */
class NamedThreadFactory(private val domain: String) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable) = Thread(runnable, "$domain-${count.incrementAndGet()}").apply { isDaemon = true }
}
