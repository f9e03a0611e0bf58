/*
 * Four compass directions, declared clockwise so ordinals run from north 0 to west 3.
 */
package com.alterex.sailinfo.model

enum class CourseDirection { NORTH, EAST, SOUTH, WEST }
