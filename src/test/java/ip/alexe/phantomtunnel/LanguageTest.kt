/*
 * Tests the in-app language picker and the Russian string resources. An extension on the Settings
 * controller selects a spinner index, idles the looper, recreates the screen and returns the
 * start-on-boot label. Per the assertions, index 2 gives Russian and indexes 0 and 1 give English,
 * and a freshly built sign-in screen follows the choice. formats parses a strings.xml file under
 * src/main/res and collects the format specifiers of each text; the second test compares the
 * Russian file with the English one. The @After hook resets the app locales to the empty list so
 * the choice does not carry over.
 */
package ip.alexe.phantomtunnel

import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.w3c.dom.Element
import stubhost.HostRunner

@RunWith(HostRunner::class)
class LanguageTest {

    @After fun systemLanguage() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    /** Picks language [index] on the Settings screen, recreates it as the host does on a language change and
     *  returns one of its texts. */
    private fun ActivityController<SettingsActivity>.pick(index: Int): String {
        get().findViewById<Spinner>(R.id.spinner_language).setSelection(index)
        // The looper is idled so the selection callback can set the locale before recreate
        // rebuilds the screen in it.
        shadowOf(Looper.getMainLooper()).idle()
        recreate()
        return get().findViewById<TextView>(R.id.cb_start_on_boot).text.toString()
    }

    @Test fun languagePickerSwitchesTheScreensBetweenRussianAndEnglish() {
        boundService()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Russian is picked first so that each later pick must change the label.
        assertEquals("Запуск при включении", settings.pick(2))
        // A new sign-in screen must follow the app-wide choice, not just the recreated Settings
        // screen.
        assertEquals("Войти", Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<Button>(R.id.btn_login).text)
        assertEquals("Start on boot", settings.pick(0))
        settings.pick(2)
        // Index 1 also gives English: Russian is picked again first, so the label really changes.
        assertEquals("Start on boot", settings.pick(1))
        assertEquals("Sign in", Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<Button>(R.id.btn_login).text)
    }

    /** Per string and plural of [dir]/strings.xml, the format specifiers of each of its texts. */
    private fun formats(dir: String): Map<String, List<Set<String>>> {
        // The path is relative to the working directory, which must be the module folder.
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File("src/main/res/$dir/strings.xml")).documentElement
        // Matches specifiers such as "%d", "%1$s", "%.1f" and "%%", taking the flags, width and
        // precision into each match.
        val spec = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(\.\d+)?[a-zA-Z%]""")
        // Only element children count, so whitespace text and comments are skipped.
        return (0 until root.childNodes.length).map { root.childNodes.item(it) }.filterIsInstance<Element>().associate { e ->
            val items = e.getElementsByTagName("item")
            // A plural yields one text per item; any other element yields its whole text.
            val texts = if (e.tagName == "plurals") (0 until items.length).map { items.item(it).textContent } else listOf(e.textContent)
            e.getAttribute("name") to texts.map { t -> spec.findAll(t).map { it.value }.toSet() }
        }
    }

    @Test fun russianTextsKeepTheFormatArgumentsOfTheEnglish() {
        val en = formats("values")
        // Every Russian text, each plural item on its own, must use exactly the union of the
        // English entry's specifiers. If English "%d app" and "%d apps" give {"%d"}, every Russian
        // item needs "%d". A name missing in English expects null and fails.
        for ((name, texts) in formats("values-ru")) for (t in texts) assertEquals(name, en[name]?.flatten()?.toSet(), t)
    }
}
