/*
 * Writes insurance timing, coverage limit and on-demand flag into a bundle under fixed keys,
 * overwriting any values already stored there.
 */
package com.brivirex.calnemex.utils

import android.os.Bundle

const val REMAINING_INSURANCE_SECONDS_KEY = "remaining_seconds"
const val TOTAL_INSURANCE_SECONDS_KEY = "total_seconds"
/**
 * The coverage limit is stored as a Double in millions of dollars, so 2.5 means 2.5 million.
 */
const val COVERAGE_LIMIT_MILLIONS_OF_DOLLARS_KEY = "coverage_limit_millions_of_dollars"
const val INSURANCE_IS_ON_DEMAND_KEY = "insurance_is_on_demand"

fun addInsuranceTo(bundle: Bundle, remainingInsuranceSeconds: Int, totalInsuranceSeconds: Int,
    coverageLimitMillionsOfDollars: Double, insuranceIsOnDemand: Boolean) {
    bundle.apply {
        putInt(REMAINING_INSURANCE_SECONDS_KEY, remainingInsuranceSeconds)
        putInt(TOTAL_INSURANCE_SECONDS_KEY, totalInsuranceSeconds)
        putDouble(COVERAGE_LIMIT_MILLIONS_OF_DOLLARS_KEY, coverageLimitMillionsOfDollars)
        putBoolean(INSURANCE_IS_ON_DEMAND_KEY, insuranceIsOnDemand)
    }
}
