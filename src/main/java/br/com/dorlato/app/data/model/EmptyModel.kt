package br.com.dorlato.app.data.model

import br.com.dorlato.mobypharma.data.model.IModel

/** Placeholder row shown when a list has no data; text is the message. */
class EmptyModel(var text: String? = null) : IModel
