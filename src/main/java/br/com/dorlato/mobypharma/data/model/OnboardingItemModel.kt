package br.com.dorlato.mobypharma.data.model

/** One onboarding page. */
class OnboardingItemModel(var title: String, var text: String) : IModel
