package com.ai.osmos.internal

internal class ReportingCallback(
    private val function: (Map<String, Any?>, Any?, Any?) -> Unit,
    private val request: PdaAd
) : (Map<*, *>) -> Unit {

    /**
     * Ignores viewItem; always passes the mapped request, null, and its destination URL.
     */
    override fun invoke(viewItem: Map<*, *>) {
        function.invoke(
            AdMappers.productListAdToMap(request),
            null,
            request.elements.destinationUrl
        )
    }

}
