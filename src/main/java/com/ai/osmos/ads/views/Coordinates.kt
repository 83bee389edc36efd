package com.ai.osmos.ads.views

// Pixel coordinates
data class Coordinates(val x: Int, val y: Int)
