package com.valdanix.ibb.summary.events;

/**
 * Its type alone is the message, so it needs no fields.
 */
public class UpdateItems
{
    // Carries no data; only signals observers to update
}
