package ip.alexe.phantomtunnel

import android.view.translation.ViewTranslationCallback
import com.google.android.material.textfield.TextInputEditText
import data.Record
import kotlin.jvm.internal.Intrinsics
import layout.LayoutState
import measure.LayoutMeasure
import menu.MenuItem2
import menulist.MenuItemList
import model.Entry
import platform.TranslationCallbackHolder

/**
 * Boolean.hashCode is 1231 for true and 1237 for false, so hash 0, multiplier 31 and flag true
 * give (1231 + 0) * 31 = 38161.
 */
fun combineHash(hash: Int, multiplier: Int, flag: Boolean): Int = (flag.hashCode() + hash) * multiplier

fun translationCallback(): ViewTranslationCallback = TranslationCallbackHolder.callback

fun appendNumber(value: Int, prefix: String): String = StringBuilder(prefix).append(value).toString()

fun trimmedText(text: TextInputEditText): String = text.text.toString().trim()

fun concatStrings(prefix: String, usernamePrompt: String, username: String, passwordPrompt: String, password: String): StringBuilder{
    return StringBuilder(prefix)
        .append(usernamePrompt)
        .append(username)
        .append(passwordPrompt)
        .append(password)
}

/**
 * Throws only when i is 0. Any other value returns normally.
 */
fun throwNpe(i: Int) {
    if (i == 0){
        throw NullPointerException()
    }
}

fun applyState(numStates: Int, state: LayoutState, measurePolicy: Int, placeholderMeasurePass: LayoutMeasure) {
    state.begin(numStates)
    state.bind(measurePolicy, placeholderMeasurePass)
}

/**
 * Throws only when i is 0. The message names the class and method of the first frame after the
 * Intrinsics frames.
 */
fun checkNotNullParameter(i: Int, param: String) {
    if (i == 0) {
        val stackTrace = Thread.currentThread().stackTrace
        val name = Intrinsics::class.java.name
        // skip to the first Intrinsics frame, then past all of them to reach the caller
        var index = 0
        while (stackTrace[index].className != name) index++
        while (stackTrace[index].className == name) index++
        val element = stackTrace[index]
        val message = concatStrings(
            "Parameter specified as non-null is null: method ", element.className, ".",
            element.methodName, ", parameter "
        ).append(param).toString()
        throw NullPointerException(message)
    }
}

fun throwClassCastException(obj: Entry?) {
    throw ClassCastException()
}

/**
 * Throws only for a non-null argument. A null argument returns normally.
 */
fun throwIfNonNullCast(obj: Record?) {
    if (obj != null) {
        throw ClassCastException()
    }
}

fun throwCastFailure(obj: Any?) {
    throw ClassCastException()
}

fun addPair(key: String, value: String, pairs: MenuItemList){
    pairs.add(MenuItem2(key, value))
}

fun appendAll(sb: StringBuilder, p: String, ap: String, n: String, a: String) {
    sb.append(p)
    sb.append(ap)
    sb.append(n)
    sb.append(a)
}

/**
 * Codes outside 1..5 give the four-letter string "null", not a null reference.
 */
fun stateName(state: Int): String = when(state) {
    1 -> "Measuring"
    2 -> "LookaheadMeasuring"
    3 -> "LayingOut"
    4 -> "LookaheadLayingOut"
    5 -> "Idle"
    else -> null.toString()
}
