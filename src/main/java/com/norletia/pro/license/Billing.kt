/*
 * Wraps Google Play Billing for two subscription plans and one consumable tip item, sharing a
 * single client built by connect. Once the service is ready, restore re-reads owned subscriptions
 * and loadDetails fills details and the Compose-observable prices map. Purchase results arrive
 * through the listener for new flows or through queryPurchasesAsync for owned items. Coffee
 * purchases are split off and consumed, and subscription purchases go to handle, which
 * acknowledges them, reports the verdict to Licensing and records the purchase through store. buy
 * and buyCoffee only launch after connect has run and details have loaded, and all user-facing
 * status goes through message.
 */
package com.norletia.pro.license

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Google Play subscriptions and the coffee tip.
 *  On entitlement the verdict goes to Licensing.onPlaySub() and the purchase is stored in Firestore.
 *  Pricing is read from Play product details. */
object Billing {
    const val MONTHLY = "nxtpro_monthly"
    const val YEARLY = "nxtpro_yearly"
    /** On-device tip jar: a CONSUMABLE in-app item ("nxtpro_coffee"). Until its details load,
     *  prices has no entry for it. */
    const val COFFEE = "nxtpro_coffee"
    /**
     * Only the subscription ids are listed, so handle's IDS filter ignores tip purchases and
     * loadDetails queries COFFEE separately as an INAPP product.
     */
    val IDS = listOf(MONTHLY, YEARLY)

    /**
     * Maps product id to a formatted price. An entry can be an empty string when Play returns no
     * offer or phase, and callbacks replace the whole map so Compose sees the change.
     */
    var prices by mutableStateOf<Map<String, String>>(emptyMap()); private set
    /**
     * Null means there is nothing to show; it stays publicly writable so the UI can dismiss it.
     */
    var message by mutableStateOf<String?>(null)

    /**
     * Set only by connect. The listener and the query callbacks that reach handle and store exist
     * only after connect, so they always see it set.
     */
    private lateinit var app: Context
    private var client: BillingClient? = null
    /**
     * Keyed by productId; buy and buyCoffee refuse to launch a flow until their entry is present.
     */
    private var details: Map<String, ProductDetails> = emptyMap()
    /**
     * SupervisorJob keeps one failed store coroutine from cancelling the others, and IO keeps the
     * network write off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val listener = PurchasesUpdatedListener { r, list ->
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val all = list ?: emptyList()
                // For example, products [[nxtpro_coffee], [nxtpro_monthly]] gives coffeeIdx [0]
                // and subIdx [1].
                val (coffeeIdx, subIdx) = splitCoffee(all.map { it.products })
                coffeeIdx.forEach { consumeCoffee(all[it]) }   // consumables ≠ subscriptions
                // The guard matters because handle with an empty list would report no active plan
                // to Licensing, so a coffee-only purchase would revoke entitlement.
                if (subIdx.isNotEmpty()) handle(subIdx.map { all[it] })
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> message = null
            // Instead of showing an error, this re-reads owned subscriptions so an existing plan
            // unlocks.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> message = "Google Play couldn't finish the purchase (code ${r.responseCode}). Please try again."
        }
    }

    /** PURE: indices of coffee purchases vs the rest. */
    fun splitCoffee(products: List<List<String>>): Pair<List<Int>, List<Int>> {
        val coffee = mutableListOf<Int>(); val rest = mutableListOf<Int>()
        // A purchase that lists COFFEE goes to the coffee side even if it also lists a
        // subscription id.
        products.forEachIndexed { i, p -> (if (p.contains(COFFEE)) coffee else rest).add(i) }
        return coffee to rest
    }

    fun connect(ctx: Context) {
        app = ctx.applicationContext
        // Reuses an existing client, so repeated connect calls do not register a second listener.
        // Pending purchases are enabled for one-time products, which covers the tip.
        val c = client ?: BillingClient.newBuilder(app).setListener(listener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build().also { client = it }
        // An already-ready client only re-checks purchases; details are not reloaded on this path.
        if (c.isReady) { restore(); return }
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Both calls are asynchronous, so their callbacks may finish in either order.
                    restore(); loadDetails()
                }
            }
            // Reconnection is left to enableAutoServiceReconnection set on the builder.
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun loadDetails() {
        val c = client ?: return
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            IDS.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
            }
        ).build()
        c.queryProductDetailsAsync(params) { r, res ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            val ds = res.productDetailsList
            details = ds.associateBy { it.productId }                 // subs details
            // Takes the last pricing phase of the first offer. For an offer with a free-trial
            // phase followed by a recurring phase, that yields the recurring price. The map is
            // merged with +, so a coffee price set by the other callback is kept.
            prices = prices + ds.associate {                                        // subs prices
                it.productId to (it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice ?: "")
            }
        }
        // Coffee is an IN-APP product on the same connected client: separate details
        // query (inapp type), price from oneTimePurchaseOfferDetails. Never part of IDS.
        val coffeeParams = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(COFFEE)
                .setProductType(BillingClient.ProductType.INAPP).build())
        ).build()
        // This runs concurrently with the subscription query; it adds entries to both maps rather
        // than replacing them.
        c.queryProductDetailsAsync(coffeeParams) { r, res ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) return@queryProductDetailsAsync
            res.productDetailsList.forEach { d ->
                details = details + (d.productId to d)
                prices = prices + (d.productId to (d.oneTimePurchaseOfferDetails?.formattedPrice ?: ""))
            }
        }
        // Reconcile already-owned-but-unconsumed coffee (interrupted flow / lost listener): it is
        // consumed silently.
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { r, list ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK)
                // With silent set, the catch-up consume shows no thank-you or pending message.
                list.filter { COFFEE in it.products }.forEach { consumeCoffee(it, silent = true) }
        }
    }

    /** Consume an owned coffee purchase so it can be bought again (gift-mode tip:
     *  there is no receipt, only the thank-you). Runs independently of the subscription lane. */
    private fun consumeCoffee(p: Purchase, silent: Boolean = false) {
        // A pending payment cannot be consumed yet. It is left for the next loadDetails
        // reconciliation or a later listener update.
        if (p.purchaseState == Purchase.PurchaseState.PENDING) {
            if (!silent) message = "Coffee payment pending in Google Play."
            return
        }
        // Any other state, such as UNSPECIFIED_STATE, is ignored.
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        client?.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.purchaseToken).build()) { r, _ ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK && !silent)
                message = "Thank you for the coffee! ☕"
        }
    }

    /** Launch the consumable tip purchase. Not entitlement-gated (anyone can buy). */
    fun buyCoffee(act: Activity) {
        val c = client; val d = details[COFFEE]
        // All three are needed: a client, a live connection and loaded coffee details.
        if (c == null || !c.isReady || d == null) {
            message = "Google Play Billing isn't available right now. Install NxT PrO from Google Play and try again."
            // connect keeps only the application context, so passing the Activity here does not
            // retain it.
            connect(act); return
        }
        val flow = c.launchBillingFlow(act, BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build())
        ).build())
        // OK only means the purchase sheet opened; the outcome arrives later through the listener.
        if (flow.responseCode != BillingClient.BillingResponseCode.OK)
            message = "Google Play couldn't open the purchase (code ${flow.responseCode})."
    }

    fun restore() {
        val c = client ?: return
        // Only subscriptions are queried here; unconsumed coffee is reconciled in loadDetails.
        c.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, list -> if (r.responseCode == BillingClient.BillingResponseCode.OK) handle(list, restoring = true) }
    }

    /** restoring=true (queryPurchasesAsync): an active plan clears the message.
     *  restoring=false (purchasesUpdated): the purchase just succeeded; show "Thank you! …". */
    private fun handle(list: List<Purchase>, restoring: Boolean = false) {
        // Pending purchases and purchases naming no id in IDS are excluded.
        val active = list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.any(IDS::contains) }
        // Each unacknowledged active purchase is acknowledged, and the callback result is ignored.
        active.filterNot { it.isAcknowledged }.forEach { p ->
            client?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()) {}
        }
        // Only the first active purchase sets the verdict. If both plans are active, list order
        // decides which productId is reported.
        val p = active.firstOrNull()
        val productId = p?.products?.firstOrNull(IDS::contains).orEmpty()
        // Also called when nothing is active, with false and an empty productId, so a restore that
        // finds no plan reports no entitlement.
        Licensing.onPlaySub(app, p != null, productId)
        if (p != null) {
            message = if (!restoring) "Thank you! NxT PrO is unlocked." else null
            store(p)                                     // Firestore record, separate from the local verdict
        } else if (list.any { it.purchaseState == Purchase.PurchaseState.PENDING }) {
            message = "Payment pending in Google Play — NxT PrO unlocks when it completes."
        }
        // No active plan and nothing pending: message is left unchanged.
    }

    /**
     * runCatching swallows any failure, so a failed write affects only the stored record and never
     * the local verdict or message.
     */
    private fun store(p: Purchase) = scope.launch {
        runCatching {
            // Without a signed-in user, nothing is written.
            val user = Fs.ensureUser(app) ?: return@runCatching
            val obj = org.json.JSONObject()
                .put("productId", Fs.s(p.products.first(IDS::contains)))
                .put("purchaseToken", Fs.s(p.purchaseToken))
                .put("orderId", Fs.s(p.orderId.orEmpty()))
                .put("uid", Fs.s(user.uid))
            // The document is keyed by DeviceKey.hash(app), and updatedAt is set from server time.
            val update = Fs.update(
                "subscriptions/${DeviceKey.hash(app)}", obj,
                transforms = listOf(Fs.serverTime("updatedAt")))
            Fs.commit(app, org.json.JSONArray().put(update))
        }
    }

    fun buy(act: Activity, productId: String) {
        val c = client; val d = details[productId]
        if (c == null || !c.isReady || d == null) {
            message = "Google Play Billing isn't available right now. Install NxT PrO from Google Play and try again."
            // If this ran after connect already had a ready client, the missing details would not
            // be reloaded, because that branch only calls restore.
            connect(act); return    // kick a (re)connect so a retry can work
        }
        // A subscription flow needs an offer token, so a product without offers cannot be
        // launched.
        val offer = d.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: run { message = "This plan isn't available yet."; return }
        val flow = c.launchBillingFlow(act, BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).setOfferToken(offer).build())
        ).build())
        // As with coffee, the result and entitlement come later through the listener and handle.
        if (flow.responseCode != BillingClient.BillingResponseCode.OK)
            message = "Google Play couldn't open the purchase (code ${flow.responseCode})."
    }
}
