/*
 * Builds executors whose threads come from a NamedThreadFactory made from the given domain string:
 * a fixed pool, a scheduled pool, and a DomainThreadPool that receives the core and maximum sizes,
 * keep-alive time and domain unchanged.
 */
package app.util.concurrent

import app.api.service.executor.DomainThreadPool
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadPools {

    fun createFixedPool(poolSize: Int, domain: String): ExecutorService {
        val namedFactory = NamedThreadFactory(domain)
        // The pool keeps poolSize threads and queues further tasks until one is free.
        return Executors.newFixedThreadPool(poolSize, namedFactory)
    }

    fun createScheduledPool(poolSize: Int, domain: String): ScheduledThreadPoolExecutor {
        val namedFactory = NamedThreadFactory(domain)
        return ScheduledThreadPoolExecutor(poolSize, namedFactory)
    }

    fun createDomainPool(
            corePoolSize: Int,
            maximumPoolSize: Int,
            keepAlive: Long,
            keepAliveUnit: TimeUnit,
            domain: String
    ): DomainThreadPool {
        return DomainThreadPool(corePoolSize, maximumPoolSize, keepAlive, keepAliveUnit, domain)
    }
}
