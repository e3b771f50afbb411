/*
 * Function object that capitalizes a single word: "AVENIDA" and "avenida" both become "Avenida".
 */
package br.com.dorlato.mobypharma.view.activity

/**
 * One word with its first letter upper case and the rest lower case ("RUA" -> "Rua").
 */
internal object OrderDetailCapitalizeWords : (String) -> CharSequence {
    /**
     * An empty word stays empty.
     */
    override fun invoke(word: String): CharSequence = word.lowercase().replaceFirstChar { it.uppercase() }
}
