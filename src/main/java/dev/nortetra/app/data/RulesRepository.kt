package dev.nortetra.app.data

import dev.nortetra.app.data.api.RuleCatalog
import dev.nortetra.app.data.api.RuleDto
import dev.nortetra.app.data.api.NortetraApi
import dev.nortetra.app.data.db.RuleDao
import dev.nortetra.app.data.db.RuleEntity
import dev.nortetra.app.data.db.NortetraDb
import kotlinx.coroutines.flow.Flow

class RulesRepository(
    private val api: NortetraApi,
    private val db: NortetraDb,
) {
    private val dao = db.ruleDao()

    val rules: Flow<List<RuleEntity>> = dao.observe()
    private var catalogCache: RuleCatalog? = null

    /** Pull the rule list from the server and mirror it into the cache. */
    suspend fun refresh() {
        // The whole local table is swapped for the server's list, so rules removed elsewhere
        // disappear here too.
        dao.replaceAll(api.rules().map { it.toEntity() })
    }

    /** Rule catalog, fetched once and then kept in memory. */
    suspend fun catalog(): RuleCatalog =
        catalogCache ?: api.ruleCatalog().also { catalogCache = it }

    /** Create (id == null) or update a rule on the server, then cache the result. */
    suspend fun save(r: RuleDto): RuleDto {
        val saved = if (r.id == null) api.createRule(r) else api.updateRule(r)
        // Caches the server's reply rather than r, so a newly created rule is stored with its
        // server-assigned id.
        dao.upsert(saved.toEntity())
        return saved
    }

    suspend fun delete(id: Int) {
        // Server first: if this call throws, the local row is kept.
        api.deleteRule(id)
        dao.delete(id)
    }

    suspend fun setEnabled(e: RuleEntity, enabled: Boolean) {
        save(e.toDto().copy(enabled = enabled))
    }

    suspend fun testFire(id: Int) {
        api.testRule(id)
    }
}
