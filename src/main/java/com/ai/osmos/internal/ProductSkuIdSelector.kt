/*
 * Maps a product to its SKU id for use as a selector function.
 */
package com.ai.osmos.internal

import com.ai.osmos.tracking.events.Product

internal object ProductSkuIdSelector : (Product) -> String {
    override fun invoke(product: Product): String = product.skuId
    
}
