package com.brivirex.skywatchutils;

// many a time we do not need a subject but publisher needs one
// for example when we need to send a simple notification
// this single enum serves as an empty subject
// with this class we avoid allocating anything unnecessary
public enum EmptySubject
{
    /**
     * The single constant carries no data and is compared by identity.
     */
    INSTANCE
}
