/*
 * Four time spans: DAY, WEEK, MONTH and YEAR.
 */
package com.fenberia.margin.data

enum class Span { DAY, WEEK, MONTH, YEAR }
