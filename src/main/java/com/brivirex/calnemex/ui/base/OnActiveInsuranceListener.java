/*
 * Callback fired when a response about active insurance arrives.
 */
package com.brivirex.calnemex.ui.base;

public interface OnActiveInsuranceListener
{
    void OnActiveInsuranceResponse();
}
