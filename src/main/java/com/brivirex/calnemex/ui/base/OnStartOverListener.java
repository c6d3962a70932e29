/*
 * Callback interface for a request to start the flow over.
 */
package com.brivirex.calnemex.ui.base;

public interface OnStartOverListener
{
    void OnStartOver();
}
