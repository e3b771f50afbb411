package br.com.dorlato.mobypharma.data.model

/** Marker for anything a list adapter can show. */
interface IModel
