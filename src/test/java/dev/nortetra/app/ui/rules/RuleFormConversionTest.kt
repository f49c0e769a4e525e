/*
 * Checks how RuleDto and the editor's RuleForm convert both ways. A bare leaf or a one-level
 * all/any group becomes editable conditions and comes back as the same JSON. Any other tree marks
 * the form advanced and is returned verbatim whatever was edited. The last test covers how
 * symbols, sessions, blank fields and unparsable values are written back.
 */
package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.api.RuleDto
import dev.nortetra.app.data.api.nortetraJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleFormConversionTest {
    /**
     * Fixes every field except the condition JSON and the tone channel, so the tests differ only
     * in those.
     */
    private fun dto(conditions: String, toneChannel: String? = null) = RuleDto(
        id = 7, name = "r", scope = "universe", conditions = nortetraJson.parseToJsonElement(conditions),
        severity = "high", toneChannel = toneChannel, session = listOf("post", "rth"), builtin = "b",
    )

    private val leaf = """{"signal":"pct_move","window":"5m","op":"abs>=","value":3.0}"""
    private val leaf2 = """{"signal":"rel_volume","op":">=","value":2.5}"""

    @Test fun bareLeafAndGroupsRoundTrip() {
        val form = dto(leaf).toForm()
        // The leaf's numeric value is kept as the text "3.0", and a bare leaf is read as ALL.
        assertEquals(listOf(CondForm("pct_move", "5m", "abs>=", "3.0")), form.conditions)
        assertEquals(Combinator.ALL, form.combinator)
        assertFalse(form.isAdvanced)
        assertEquals("high", form.toneChannel)
        assertEquals(setOf("post", "rth"), form.sessions)
        assertTrue(form.isBuiltin)
        // Input with a null toneChannel comes back as "high". Apart from session order the round
        // trip is exact.
        assertEquals(dto(leaf, "high"), form.toRuleDto().copy(session = listOf("post", "rth")))
        // Sessions are written in a fixed order rather than the set's: rth before post, and pre
        // before post.
        assertEquals(listOf("rth", "post"), form.toRuleDto().session)

        for ((key, comb) in listOf("all" to Combinator.ALL, "any" to Combinator.ANY)) {
            val json = """{"$key":[$leaf,$leaf2]}"""
            val f = dto(json).toForm()
            assertEquals(comb, f.combinator)
            // A leaf without a window gets a null window in the form.
            assertEquals(listOf(CondForm("rel_volume", null, ">=", "2.5")), f.conditions.drop(1))
            assertEquals(nortetraJson.parseToJsonElement(json), f.toRuleDto().conditions)
        }
        val oneAny = dto("""{"any":[$leaf]}""").toForm()
        assertEquals(Combinator.ANY, oneAny.combinator)
        // A one-element group is written back as the bare leaf, although the combinator still
        // reads ANY.
        assertEquals(nortetraJson.parseToJsonElement(leaf), oneAny.toRuleDto().conditions)
        val halt = dto("""{"signal":"halt","window":"5m"}""").toForm()
        assertEquals(listOf(CondForm("halt", null, "", "")), halt.conditions)
        // A halt condition drops window, op and value, both in the form and in the output.
        assertEquals("""{"signal":"halt"}""", halt.toRuleDto().conditions.toString())
    }

    @Test fun treesTheFormCannotShowAreKeptVerbatimThroughAnEdit() {
        for (json in listOf(
            """{"all":[{"any":[$leaf,$leaf2]},$leaf]}""",
            """{"any":[$leaf,{"window":"5m"}]}""",
            """{"all":[$leaf,3]}""",
            """{"not":$leaf}""",
            """[$leaf]""",
        )) {
            // Nested groups, a leaf without a signal, a non-object element, an unknown key and a
            // top-level array are all marked advanced.
            val form = dto(json).toForm()
            assertTrue(json, form.isAdvanced)
            assertEquals("Advanced condition", RulesLogic.summarize(form))
            // Edited conditions are ignored for an advanced form, while the name change goes
            // through.
            val edited = form.copy(name = "renamed", conditions = listOf(CondForm(value = "9"))).toRuleDto()
            assertEquals(nortetraJson.parseToJsonElement(json), edited.conditions)
            assertEquals("renamed", edited.name)
        }
    }

    @Test fun formToDtoNormalisesSymbolValuesAndEmptyGroups() {
        val f = RuleForm(name = "n", scope = "symbol", symbol = " aapl ", conditions = emptyList(), sessions = setOf("post", "pre"))
        val d = f.toRuleDto()
        // The symbol is trimmed and upper-cased, and a new form has no id.
        assertEquals("AAPL", d.symbol)
        assertEquals(null, d.id)
        assertEquals(listOf("pre", "post"), d.session)
        // No conditions are written as an empty ALL group.
        assertEquals("""{"all":[]}""", d.conditions.toString())
        // The symbol is left out when scope is not "symbol".
        assertEquals(null, f.copy(scope = "watchlist").toRuleDto().symbol)
        val two = f.copy(conditions = listOf(CondForm("gap", " ", "<=", "abc"), CondForm(value = "1.5"))).toRuleDto()
        // A blank window is dropped and an unparsable value becomes 0.0. A default CondForm is
        // pct_move over 5m with ">=".
        assertEquals("""{"all":[{"signal":"gap","op":"<=","value":0.0},{"signal":"pct_move","window":"5m","op":">=","value":1.5}]}""",
            two.conditions.toString())
    }
}
