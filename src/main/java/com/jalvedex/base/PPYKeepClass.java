package com.jalvedex.base;

/**
 * Marker interface for classes that are looked up by name, for example by reflection.
 */
public interface PPYKeepClass {

}
