package com.ai.osmos.models.enums

/**
 * Page types for PLA configuration.
 */
enum class PlaPageType(val pageTypeName: String) {
    /**
     * Each name is the same as its constant, so fromString accepts the names in any case.
     */
    PRODUCT("PRODUCT"),
    SEARCH("SEARCH"),
    HOME("HOME"),
    CATEGORY("CATEGORY"),
    PURCHASE("PURCHASE"),
    TPA("TPA");

    companion object {
        /**
         * Get PlaPageType from string value.
         *
         * @param value String value of the page type
         * @return PlaPageType enum or null if not found
         */
        fun fromString(value: String): PlaPageType? {
            // An unknown or empty string returns null, not an exception; "search" returns SEARCH.
            return values().find { it.pageTypeName.equals(value, ignoreCase = true) }
        }
    }
}
