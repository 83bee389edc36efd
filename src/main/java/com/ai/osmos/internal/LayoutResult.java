/*
 * Immutable value holding six int layout sizes: carousel width and height, card width and height,
 * view width and item view width. Equality compares all six in order. The hash folds the first
 * five through HashCombiner with multiplier 31 and then adds the sixth.
 */
package com.ai.osmos.internal;

public final class LayoutResult {
    public final int carouselWidth;
    public final int carouselHeight;
    public final int cardWidth;
    public final int cardHeight;
    public final int viewWidth;
    public final int itemViewWidth;

    public LayoutResult(int carouselWidth, int carouselHeight, int cardWidth, int cardHeight, int viewWidth,
            int itemViewWidth) {
        this.carouselWidth = carouselWidth;
        this.carouselHeight = carouselHeight;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
        this.viewWidth = viewWidth;
        this.itemViewWidth = itemViewWidth;
    }

    @Override
    public final String toString() {
        return new StringBuilder("LayoutResult(carouselWidth=").append(carouselWidth)
                .append(", carouselHeight=").append(carouselHeight)
                .append(", cardWidth=").append(cardWidth).append(", cardHeight=").append(cardHeight)
                .append(", viewWidth=").append(viewWidth)
                .append(", itemViewWidth=").append(itemViewWidth).append(')').toString();
    }

    /**
     * With all six values equal to 1, the hash goes 31, then (1 + 31) * 31 = 992, then 30783, then
     * 954304, then 29583455, and adding itemViewWidth gives 29583456. Large values overflow and
     * wrap silently in int arithmetic.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(carouselWidth) * 31;
        result = HashCombiner.combineHash(carouselHeight, result, 31);
        result = HashCombiner.combineHash(cardWidth, result, 31);
        result = HashCombiner.combineHash(cardHeight, result, 31);
        result = HashCombiner.combineHash(viewWidth, result, 31);
        // The last field is added, not multiplied, so it shifts the hash by exactly its own value.
        return Integer.hashCode(itemViewWidth) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LayoutResult)) {
            return false;
        }
        LayoutResult other = (LayoutResult) o;
        if (carouselWidth != other.carouselWidth) {
            return false;
        }
        if (carouselHeight != other.carouselHeight) {
            return false;
        }
        if (cardWidth != other.cardWidth) {
            return false;
        }
        if (cardHeight != other.cardHeight) {
            return false;
        }
        if (viewWidth != other.viewWidth) {
            return false;
        }
        if (itemViewWidth != other.itemViewWidth) {
            return false;
        }
        return true;
    }
}
