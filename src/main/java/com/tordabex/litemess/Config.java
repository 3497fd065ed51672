/*
 * Declares an empty public class with no fields or methods.
 */
package com.tordabex.litemess;

public class Config {
}
