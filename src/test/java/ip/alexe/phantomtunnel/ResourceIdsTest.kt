/*
 * Compares, by reflection, each static field of every nested class of ResourceIds with the
 * same-named field of the matching R class, so pinned ids cannot drift from the built resources.
 */
package ip.alexe.phantomtunnel

import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Modifier

class ResourceIdsTest {
    @Test fun everyPinnedIdMatchesTheBuiltResource() {
        for (group in ResourceIds::class.java.declaredClasses) {
            val r = Class.forName("ip.alexe.phantomtunnel.R$" + group.simpleName)
            for (f in group.declaredFields.filter { Modifier.isStatic(it.modifiers) }) {
                f.isAccessible = true
                assertEquals("${group.simpleName}.${f.name}", f.getInt(null), r.getField(f.name).getInt(null))
            }
        }
    }
}
