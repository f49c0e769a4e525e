/*
 * Round-trips a rule between RuleDto and RuleEntity. Conditions are stored as their JSON text and
 * the session list as a comma-joined string.
 */
package dev.nortetra.app.data

import dev.nortetra.app.data.api.RuleDto
import dev.nortetra.app.data.api.nortetraJson
import dev.nortetra.app.data.db.RuleEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class RuleMappingTest {
    @Test fun entityAndDtoConvertBothWays() {
        val cond = """{"all":[{"signal":"halt"},{"signal":"gap","op":">=","value":2.0}]}"""
        val dto = RuleDto(3, "n", "symbol", "AAPL", nortetraJson.parseToJsonElement(cond), "high", "critical",
            -1, listOf("pre", "rth"), false, "big")
        val entity = dto.toEntity()
        assertEquals(RuleEntity(3, "n", "symbol", "AAPL", cond, "high", "critical", -1, "pre,rth", false, "big"), entity)
        assertEquals(dto, entity.toDto())

        // With the DTO's defaults the entity gets id 0, and toneChannel takes the severity.
        // Converting back therefore gives id 0 and toneChannel "info", and an empty session list
        // is stored as "".
        val bare = RuleDto(name = "m", scope = "universe", conditions = nortetraJson.parseToJsonElement("{}"),
            severity = "info", session = emptyList())
        val e = bare.toEntity()
        assertEquals(0, e.id)
        assertEquals("info", e.toneChannel)
        assertEquals("", e.session)
        assertEquals(bare.copy(id = 0, toneChannel = "info"), e.toDto())
    }
}
