/*
 * Holds a context and turns locale tags into Locale objects, rewriting underscores to hyphens
 * first so that "fr_CA" is parsed as "fr-CA".
 */
package localization

import android.content.Context
import java.util.Locale

class LocaleSupport(val context: Context) {
    companion object {
        /**
         * Reads tags such as "fr", "fr-CA" and "fr_CA".
         */
        @JvmStatic
        fun localeFor(tag: String): Locale = Locale.forLanguageTag(tag.replace('_', '-'))
    }
}
