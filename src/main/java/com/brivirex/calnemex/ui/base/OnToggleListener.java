/*
 * Callback for a toggle event that carries a single string value.
 */
package com.brivirex.calnemex.ui.base;

public interface OnToggleListener
{
    void OnToggle(String string);
}
