/*
 * A row may open an activity or run a lambda; executeAction does nothing when action is null.
 */
package br.com.dorlato.mobypharma.data.model

/** Menu row: opens targetActivityForResult, or runs action when tapped. */
class NavItemModel(
    var text: String? = null,
    var imgResId: Int? = null,
    var targetActivityForResult: Class<*>? = null,
    var targetActivityResultCode: Int = 0,
    var subtitle: String? = null,
    var action: (() -> Unit)? = null
) : IModel {

    fun executeAction() {
        action?.invoke()
    }
}
