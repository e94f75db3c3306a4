package com.brarania.app.core

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Главный движок бесплатных прокси.
 *
 * Большие списки загружаются, проверяются параллельно, а в пул попадают ТОЛЬКО рабочие
 * (по нарастанию пинга); выдача идёт круговой авторотацией по пулу.
 */
class ProxyEngine(
    private val log: (String) -> Unit,
    private val onPhase: (EnginePhase) -> Unit = {},
    private val onCheckProgress: (Int, Int) -> Unit = { _, _ -> },
    initialSocksOnly: Boolean = false,
) {
    /** Подгрузить свежие списки, проверить часть кандидатов волнами и вернуть самые быстрые прокси из пула.
     *  Если свежих рабочих не нашлось — пул не очищается. */
    suspend fun refreshLowPing(deep: Boolean = false): List<ProxyInfo> {
        // Example: a budget of 600 gives 10 waves of 60, and 1800 gives 30 waves.
        val budget = if (deep) 1800 else REFRESH_CANDIDATES
        var remaining = budget
        // force replaces the whole queue with fresh candidates minus those already tried.
        fetchIfNeeded(deep, force = true)
        while (remaining > 0) {
            val wave = takeWave(minOf(WARM_WAVE_SIZE, remaining))
            if (wave.isEmpty()) break
            remaining -= wave.size
            log("♻️ Обновляю список серверов — проверяю ${wave.size} адресов...")
            runScan(wave, parallelism = WARM_PARALLELISM, stop = AtomicBoolean(false), checkTimeoutMs = CHECK_TIMEOUT_MS, sink = null)
            if (remaining > 0) {
                delay(WARM_WAVE_PAUSE_MS)
            }
        }
        val top = topProxies(LOW_PING_KEEP)
        if (top.isNotEmpty()) {
            log("📶 Обновлено: лучший пинг ${top.first().latencyMs} мс (${top.first().host}:${top.first().port}), всего в списке ${top.size}")
        }
        return top
    }

    /** Пополнить пул рабочих прокси до желаемого размера, проверяя кандидатов волнами. Возвращает число добавленных. */
    suspend fun warmUp(deep: Boolean = false): Int {
        val want = if (deep) DEEP_WANT_POOL else WANT_POOL
        if (poolSize() >= want) return 0
        val before = poolSize()
        var refreshed = false
        // The lists are refetched at most once per call; if the queue is still empty after that,
        // the loop ends.
        while (poolSize() < want) {
            var wave = takeWave(WARM_WAVE_SIZE)
            if (wave.isEmpty()) {
                if (refreshed) break
                fetchIfNeeded(deep, force = true)
                refreshed = true
                wave = takeWave(WARM_WAVE_SIZE)
                if (wave.isEmpty()) break
            }
            runScan(wave, parallelism = WARM_PARALLELISM, stop = AtomicBoolean(false), checkTimeoutMs = CHECK_TIMEOUT_MS, sink = null)
            if (poolSize() < want) {
                delay(WARM_WAVE_PAUSE_MS)
            }
        }
        val added = poolSize() - before
        if (added > 0) log("🔋 В запасе ещё $added рабочих прокси")
        return added
    }

    // Guards livePool, pending, triedKeys, cursor and each scan's alive list.
    private val lock = Any()

    private companion object {
        const val QUICK_TIMEOUT_MS = 20_000L
        const val QUICK_CANDIDATES = 1000
        const val MAX_CANDIDATES = 4000
        // Глубокий поиск: широкий набор кандидатов, но пул НЕ обязан заполнить его целиком —
        // набираем DEEP_WANT_POOL рабочих и останавливаемся.
        const val DEEP_MAX_CANDIDATES = 12000
        const val DEEP_WANT_POOL = 40
        // Фоновый подбор идёт волнами: небольшая порция кандидатов за раз с паузой между волнами,
        // пока в пуле не наберётся нужное число рабочих.
        const val WARM_PARALLELISM = 8
        const val WARM_WAVE_SIZE = 60
        const val WARM_WAVE_PAUSE_MS = 5_000L
        const val WANT_POOL = 12
        const val CHECK_TIMEOUT_MS = 6000
        const val QUICK_PARALLELISM = 128
        const val QUICK_CHECK_TIMEOUT_MS = 4000
        const val QUICK_ROUNDS = 2
        const val MAX_POOL = 200
        const val REFRESH_CANDIDATES = 600
        const val LOW_PING_KEEP = 30
    }

    @Volatile private var socksOnly: Boolean = initialSocksOnly
    fun setSocksOnly(value: Boolean) {
        synchronized(lock) {
            if (socksOnly == value) return
            socksOnly = value
            if (value) {
                livePool.removeAll { it.type != ProxyType.SOCKS5 }
                pending.removeAll { it.type != ProxyType.SOCKS5 }
                // Removal shifts indices, so rotation restarts from the fastest proxy. Turning the
                // flag off leaves the pool and queue unchanged.
                cursor = 0
            }
        }
    }

    // Рабочие прокси (по нарастанию пинга)
    private val livePool = ArrayList<ProxyInfo>()
    /** Кандидаты, ещё не проверенные — проверяем по требованию, а не все разом. */
    private val pending = ArrayList<ProxyInfo>()
    /** Уже проверенные (рабочие или нет) — не тестируем дважды до сброса. */
    private val triedKeys = HashSet<String>()
    private var cursor = 0
    /** Сериализация quickStart — исключает параллельные прогоны. */
    private val startMutex = Mutex()

    // 128 daemon threads shared by all scans; warm scans use only 8 workers each. Daemon threads
    // do not keep the JVM alive.
    private val checkerPool = Executors.newFixedThreadPool(QUICK_PARALLELISM) { r ->
        Thread(r, "proxy-check").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Быстрый старт: берём ПЕРВЫЙ прокси, ответивший быстрее таймаута. Не ждём все рабочие,
     * а дожидаемся любого и сразу возвращаемся.
     */
    suspend fun quickStart(deep: Boolean = false): ProxyInfo? {
        // Один запуск за раз.
        return startMutex.withLock {
            // Уже есть готовый из списка — используем его, не пересобираем.
            synchronized(lock) { livePool.firstOrNull() }?.let { return it }
            fetchIfNeeded(deep = deep)
            onPhase(EnginePhase.CHECKING)
            val wave = if (deep) 3000 else QUICK_CANDIDATES
            val timeout = if (deep) 40_000L else QUICK_TIMEOUT_MS
            // До QUICK_ROUNDS кругов: каждый берёт новую порцию кандидатов.
            for (round in 0 until QUICK_ROUNDS) {
                val batch = takeWave(wave)
                // An empty batch skips the round; quickStart never refetches between rounds.
                if (batch.isEmpty()) continue
                log("🔍 Ищу рабочий сервер — проверяю ${batch.size} прокси…")
                val first = scanUntilFirst(batch, QUICK_PARALLELISM, QUICK_CHECK_TIMEOUT_MS, timeout)
                if (first != null) {
                    onPhase(EnginePhase.DONE)
                    log("✅ Готово: ${first.host}:${first.port} · ${first.type.name} · ${first.latencyMs} мс")
                    return first
                }
                log("Пока пусто, продолжаю поиск (круг ${round + 2})…")
            }
            onPhase(EnginePhase.DONE)
            log("⚠️ Живых прокси не нашлось")
            null
        }
    }

    /** Следующий рабочий прокси (круговая авторотация), null если пул пуст. */
    fun nextProxy(): ProxyInfo? = synchronized(lock) {
        if (livePool.isEmpty()) null else livePool[(cursor++) % livePool.size]
    }

    /** Текущий прокси оказался мёртвым — выкидываем из пула. */
    fun markBad(proxy: ProxyInfo) = synchronized(lock) {
        val next = if (livePool.isEmpty()) 0 else cursor % livePool.size
        val removed = livePool.indexOfFirst { it.key == proxy.key }
        livePool.removeAll { it.key == proxy.key }
        triedKeys.add(proxy.key)
        // The cursor counts past the pool size, so it is first brought to the next entry's index.
        // Removal shifts later entries down by one; the cursor steps back only when the removed
        // entry came before the next one.
        cursor = if (removed in 0 until next) next - 1 else next
    }

    fun reset() = synchronized(lock) {
        livePool.clear(); pending.clear(); triedKeys.clear(); cursor = 0
    }
    fun isReady(): Boolean = synchronized(lock) { livePool.isNotEmpty() }
    fun poolSize(): Int = synchronized(lock) { livePool.size }
    fun bestProxy(): ProxyInfo? = synchronized(lock) { livePool.firstOrNull() }

    fun topProxies(count: Int = 30): List<ProxyInfo> = synchronized(lock) { livePool.take(count) }

    /** Загрузить свежие списки в очередь кандидатов (если очередь пуста или force). */
    private suspend fun fetchIfNeeded(deep: Boolean, force: Boolean = false) {
        // Кандидаты уже есть — не перезагружаем.
        if (!force) synchronized(lock) { if (pending.isNotEmpty()) return }
        onPhase(EnginePhase.FETCHING)
        log("⏳ Скачиваю списки прокси…")
        val type = if (socksOnly) ProxyType.SOCKS5 else null
        val sources = ProxyFetcher.fetchAll(log, type)
        val cap = if (deep) DEEP_MAX_CANDIDATES else MAX_CANDIDATES
        val picked = ArrayList<ProxyInfo>()
        synchronized(lock) {
            picked += sources.asSequence()
                .filter { !socksOnly || it.type == ProxyType.SOCKS5 }
                .filter { it.key !in triedKeys }
                .take(cap)
            // The old queue is discarded, not merged.
            pending.clear()
            pending.addAll(picked)
        }
        log("Кандидатов к проверке: ${pending.size}")
    }

    /** Взять очередную порцию кандидатов (помечая их проверенными), или пусто если всё проверено. */
    private fun takeWave(max: Int): List<ProxyInfo> = synchronized(lock) {
        if (pending.isEmpty()) return@synchronized emptyList<ProxyInfo>()
        val n = minOf(max, pending.size)
        val taken = ArrayList(pending.subList(0, n))
        // Removes the taken items from the queue. Marking their keys in triedKeys keeps
        // fetchIfNeeded from queueing them again until reset.
        pending.subList(0, n).clear()
        taken.forEach { triedKeys.add(it.key) }
        taken
    }

    private fun addToPool(p: ProxyInfo) {
        if (socksOnly && p.type != ProxyType.SOCKS5) return
        synchronized(lock) {
            // A proxy already in the pool is replaced, so its latency is refreshed without
            // creating a duplicate.
            val idx = livePool.indexOfFirst { it.key == p.key }
            if (idx >= 0) livePool[idx] = p else livePool.add(p)
            // Keeps livePool sorted by ascending latency; bestProxy, topProxies and quickStart's
            // firstOrNull rely on index 0 being the fastest.
            if (livePool.size > 1) livePool.sortBy { it.latencyMs }
            // Drops the slowest entries beyond MAX_POOL (200).
            if (livePool.size > MAX_POOL) livePool.subList(MAX_POOL, livePool.size).clear()
        }
    }

    /** Проверяет кандидатов параллельно, возвращает ПЕРВЫЙ ответивший — после этого новые проверки не стартуют. */
    private suspend fun scanUntilFirst(
        candidates: List<ProxyInfo>, parallelism: Int, checkTimeoutMs: Int, timeoutMs: Long,
    ): ProxyInfo? {
        // UNLIMITED capacity means trySend from workers never blocks or drops a result.
        val channel = Channel<ProxyInfo>(Channel.UNLIMITED)
        val stop = AtomicBoolean(false)
        // Runs in the engine's own scope, so quickStart can return the first hit without waiting
        // for the rest of the scan.
        scope.launch {
            try {
                runScan(candidates, parallelism, stop, checkTimeoutMs, channel)
            } finally {
                // Closing the channel when the scan ends lets the receiver stop at once instead of
                // waiting out the full timeout when every check fails.
                channel.close()
            }
        }
        return try {
            // receiveCatching yields null once the channel is closed with nothing sent, so this
            // returns null both when the timeout expires and when every candidate failed before
            // it.
            withTimeoutOrNull(timeoutMs) { channel.receiveCatching().getOrNull() }
        } finally {
            // Команда остановить — работники перестают стартовать новые проверки.
            stop.set(true)
        }
    }

    /** Общий параллельный перебор. Каждый найденный прокси сразу публикуется в [sink] и пул. */
    private suspend fun runScan(
        candidates: List<ProxyInfo>,
        parallelism: Int,
        stop: AtomicBoolean,
        checkTimeoutMs: Int,
        sink: SendChannel<ProxyInfo>?,
    ): List<ProxyInfo> = coroutineScope {
        val total = candidates.size
        if (total == 0) return@coroutineScope emptyList()
        val alive = ArrayList<ProxyInfo>()
        val idx = AtomicInteger(0)
        val tested = AtomicInteger(0)

        val workers = List(minOf(parallelism, total)) {
            launch(checkerPool) {
                while (!stop.get()) {
                    // The shared atomic index hands each candidate to exactly one worker.
                    val i = idx.getAndIncrement()
                    if (i >= total) break
                    val p = try {
                        ProxyChecker.check(candidates[i], checkTimeoutMs)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    tested.incrementAndGet()
                    // Rechecks socksOnly because the flag may change while a scan is running.
                    if (p != null && !(socksOnly && p.type != ProxyType.SOCKS5)) {
                        synchronized(lock) { alive.add(p) }
                        addToPool(p)
                        sink?.trySend(p)
                    }
                }
            }
        }
        val progress = launch {
            // Polls every 125 ms and ends once every index has been handed out.
            while (!stop.get() && idx.get() < total) {
                onCheckProgress(tested.get(), total)
                delay(125)
            }
        }
        workers.forEach { it.join() }
        progress.cancel()
        // Final report after all workers joined, so tested equals the number of finished checks.
        onCheckProgress(tested.get(), total)
        synchronized(lock) { alive.toList() }
    }
}
