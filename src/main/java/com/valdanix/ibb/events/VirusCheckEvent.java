/*
 * Empty class with no fields or methods, so an instance carries only its type.
 */
package com.valdanix.ibb.events;

public class VirusCheckEvent {
}
