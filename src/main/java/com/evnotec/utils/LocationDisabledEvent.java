package com.evnotec.utils;

/**
 * Posted when scanning needs location services and they are off.
 */
public class LocationDisabledEvent {
}
