/*
 * A ThreadPoolExecutor whose threads come from a NamedThreadFactory for the domain. Its
 * LinkedBlockingQueue is unbounded, so tasks queue instead of starting threads beyond
 * corePoolSize.
 */
package app.api.service.executor

import app.util.concurrent.NamedThreadFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DomainThreadPool(corePoolSize: Int, maximumPoolSize: Int, keepAlive: Long, keepAliveUnit: TimeUnit, domain: String) :
    ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAlive, keepAliveUnit, LinkedBlockingQueue(), NamedThreadFactory(domain))
