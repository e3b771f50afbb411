/*
 * Plainest stand-ins: screens the order flow only opens or names. Each is a registered screen
 * with the shared plain layout, the up arrow and Back.
 */
package br.com.dorlato.mobypharma.view.activity

class GetAddressActivity : PlainActivity()

class OrderPaymentOnlineSuccessfulActivity : PlainActivity()

/**
 * The tests pass this class's simple name as a plain string to validatePaymentCreditCard, and that
 * string selects one set of card rules.
 */
class OrderPaymentOnlineBraspagActivity : PlainActivity()

/**
 * Its simple name does the same for the second set of card rules.
 */
class OrderPaymentOnlinePagseguroActivity : PlainActivity()

class OrderPaymentOnlineMobypayActivity : PlainActivity()

class OrderMessageActivity : PlainActivity()

class TransactionInfoActivity : PlainActivity()
