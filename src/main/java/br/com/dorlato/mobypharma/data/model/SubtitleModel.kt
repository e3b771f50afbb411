package br.com.dorlato.mobypharma.data.model

/** Header row of a grouped list. */
class SubtitleModel(var text: String? = null) : IModel
