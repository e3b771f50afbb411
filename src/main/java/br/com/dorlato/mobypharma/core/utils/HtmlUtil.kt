package br.com.dorlato.mobypharma.core.utils

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** Renders the HTML markup of this text. */
fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
