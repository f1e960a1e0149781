// Stand-in for the IntelliJ Platform (the host IDE), which Maven Central does not serve: only what this library calls.
package com.intellij.util.containers

import com.google.common.cache.CacheBuilder
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  /** @return a thread-safe map whose entries the garbage collector may drop under memory pressure */
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentSoftMap(): ConcurrentMap<K, V> =
    CacheBuilder.newBuilder().softValues().build<K, V>().asMap()
}
