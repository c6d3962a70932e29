/*
 * Declares no members of its own and inherits the static Context holder in StaticResourceContext.
 */
package com.brivirex.galmevel_server_communication;

import com.brivirex.skywatchutils.StaticResourceContext;

public class CommunicatingApp extends StaticResourceContext
{
}
