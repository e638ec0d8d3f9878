package com.renreria.inkingengine.sdk;

/**
 * Marks which property a parse pass fills: RADIUS first, then ALPHA.
 */
enum ToolSet$PropertyConfigType
{
    RADIUS,
    ALPHA
}
